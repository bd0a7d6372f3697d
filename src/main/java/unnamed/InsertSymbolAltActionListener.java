package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class InsertSymbolAltActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public InsertSymbolAltActionListener(ShapeCollageGUI g) {
        gui = g;
    }

    /**
     * Makes the same call as InsertSymbolActionListener; the event is not inspected, so both
     * behave identically.
     */
    public final void actionPerformed(ActionEvent e) {
        gui.insertSymbol();
    }
}
