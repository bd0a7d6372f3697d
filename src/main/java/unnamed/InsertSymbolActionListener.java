package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class InsertSymbolActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public InsertSymbolActionListener(ShapeCollageGUI g) {
        gui = g;
    }

    /**
     * Action that forwards to insertSymbol; InsertSymbolAltActionListener makes the identical
     * call.
     */
    public final void actionPerformed(ActionEvent e) {
        gui.insertSymbol();
    }
}
