/*
 * Forwards every create-button action to the GUI's handleCreateOrCancel without reading the event,
 * so that method alone decides what the click does.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CreateButtonListener implements ActionListener {

    private ShapeCollageGUI gui;

    public CreateButtonListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        gui.handleCreateOrCancel();
    }
}
