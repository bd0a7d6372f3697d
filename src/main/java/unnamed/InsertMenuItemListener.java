package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class InsertMenuItemListener implements ActionListener {

    private ShapeCollageGUI gui;

    public InsertMenuItemListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    /**
     * Makes the same call as InsertButtonListener; the event is not inspected, so both
     * behave identically.
     */
    public final void actionPerformed(ActionEvent e) {
        gui.insertSymbol();
    }
}
