/*
 * Opens the custom shape dialog through the shared GUI each time the component it is registered on
 * is clicked.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class MouseClickRefreshListener extends MouseAdapter {

    private ShapeCollageGUI gui;


    public MouseClickRefreshListener(final ShapeCollageGUI theGUI) {
        super();
        gui = theGUI;
    }


    @Override
    public final void mouseClicked(final MouseEvent e) {
        gui.showCustomShapeDialog();
    }

}
