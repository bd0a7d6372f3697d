package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListSelectionStateListener implements ListSelectionListener {
    private ShapeCollageGUI gui;

    public ListSelectionStateListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void valueChanged(ListSelectionEvent e) {
        ShapeCollageGUI o;
        // Remove is enabled and the preview refreshed only while something is selected and
        // statusVisible is set; otherwise remove is disabled and the list regains focus.
        if (!(o = gui).photoList.isSelectionEmpty() && o.statusVisible) {
            o.removePhotoButton.setEnabled(true);
            o.updatePreview();
        } else {
            o.removePhotoButton.setEnabled(false);
            o.photoList.requestFocus();
        }
    }
}
