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
        ShapeCollageGUI o = gui;
        // A right click on an unselected row makes it the only selection; right-clicking inside an
        // existing selection leaves the selection unchanged.
        if (SwingUtilities.isRightMouseButton(e)) {
            int i = o.photoList.locationToIndex(e.getPoint());
            if (!o.photoList.isSelectedIndex(i))
                o.photoList.setSelectedIndex(i);
        }
    }
}
