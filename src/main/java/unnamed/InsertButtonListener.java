package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class InsertButtonListener implements ActionListener {

    private ShapeCollageGUI gui;

    public InsertButtonListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    /**
     * Action that forwards to insertSymbol; InsertMenuItemListener makes the identical
     * call.
     */
    public final void actionPerformed(ActionEvent e) {
        gui.insertSymbol();
    }
}
