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
        ShapeCollageGUI o;
        (o = gui).updateUnitOptions(false);
        // Reset is enabled after the unit options update; ToggleOffActionListener makes the same
        // update without this step.
        o.resetButton.setEnabled(true);
    }
}
