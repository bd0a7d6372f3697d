/*
 * Refreshes the GUI's unit options with true whenever its action fires, leaving the selected shape
 * unchanged, unlike the font dialog listener.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class UpdateActionListener implements ActionListener {

    private ShapeCollageGUI gui;


    public UpdateActionListener(final ShapeCollageGUI theGUI) {
        super();
        gui = theGUI;
    }


    public final void actionPerformed(final ActionEvent e) {
        gui.updateUnitOptions(true);
    }

}
