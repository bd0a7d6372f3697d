package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class SymbolFontComboListener implements ActionListener {

    private ShapeCollageGUI gui;

    public SymbolFontComboListener(ShapeCollageGUI g) {
        gui = g;
    }

    /**
     * Action that forwards to updateSymbolList on the GUI; the event is ignored.
     */
    public final void actionPerformed(ActionEvent e) {
        gui.updateSymbolList();
    }
}
