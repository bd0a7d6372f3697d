/*
 * Calls the GUI's updateUnitOptions with false on each action. ResetEnableActionListener makes the
 * identical call, so the two behave the same.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ToggleOffActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public ToggleOffActionListener(ShapeCollageGUI g) {
        gui = g;
    }

    public final void actionPerformed(ActionEvent event) {
        gui.updateUnitOptions(false);
    }
}
