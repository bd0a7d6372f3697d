/*
 * Calls the GUI's updateUnitOptions with false on each action. ToggleOffActionListener makes the
 * identical call, so the two behave the same.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ResetEnableActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public ResetEnableActionListener(ShapeCollageGUI g) {
        gui = g;
    }

    public final void actionPerformed(ActionEvent event) {
        gui.updateUnitOptions(false);
    }
}
