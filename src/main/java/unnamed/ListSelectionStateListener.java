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
        // Remove is enabled and the preview refreshed only while something is selected and
        // showSelection is set; otherwise remove is disabled and the list regains focus.
        if (!gui.photoList.isSelectionEmpty() && gui.showSelection) {
            gui.removePhotoButton.setEnabled(true);
            gui.updatePreview();
        } else {
            gui.removePhotoButton.setEnabled(false);
            gui.photoList.requestFocus();
        }
    }
}
