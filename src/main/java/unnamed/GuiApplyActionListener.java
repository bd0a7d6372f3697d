/*
 * Forwards any action it receives to the GUI's addPhotos. The event is never inspected, so every
 * source bound to it behaves the same.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GuiApplyActionListener implements ActionListener {
    private ShapeCollageGUI gui;

    public GuiApplyActionListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        gui.addPhotos();
    }
}
