/*
 * On a right-button press over the photo list, selects the row under the pointer only if it is not
 * already selected. A multi-row selection that includes the clicked row therefore survives for a
 * following context action.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class RightClickSelectListener extends MouseAdapter {

    private ShapeCollageGUI gui;

    public RightClickSelectListener(ShapeCollageGUI gui) {
        super();
        this.gui = gui;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            // locationToIndex returns the nearest row, so a press below the last row selects that
            // last row; an empty list gives -1.
            int i = gui.photoList.locationToIndex(e.getPoint());
            if (!gui.photoList.isSelectedIndex(i))
                gui.photoList.setSelectedIndex(i);
        }
    }
}
