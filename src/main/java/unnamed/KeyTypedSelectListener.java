package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public final class KeyTypedSelectListener extends KeyAdapter {

    private ShapeCollageGUI gui;


    public KeyTypedSelectListener(final ShapeCollageGUI theGUI) {
        super();
        gui = theGUI;
    }


    @Override
    public final void keyTyped(final KeyEvent e) {
        // Any typed key selects the text shape before the unit options refresh to match.
        gui.textShapeRadio.setSelected(true);
        gui.updateUnitOptions(true);
    }

}
