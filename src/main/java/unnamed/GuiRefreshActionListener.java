/*
 * Answers each action, unexamined, by calling the GUI's removeSelectedPhotos, so the bound control
 * acts on the current photo selection.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GuiRefreshActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public GuiRefreshActionListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        gui.removeSelectedPhotos();
    }
}
