/*
 * Calls the GUI's clearAllPhotos on every action, without checking the event or the current photo
 * list.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GuiUpdateActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public GuiUpdateActionListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        gui.clearAllPhotos();
    }
}
