/*
 * Forwards each action, without reading the event, to the GUI's toggleTextManualSize, which alone
 * carries out any change to the text size setting.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class TextManualToggleListener implements ActionListener {

    private ShapeCollageGUI gui;

    public TextManualToggleListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        gui.toggleTextManualSize();
    }
}
