package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// KeyAdapter that tells GUI to select the fixed count radio when the user types a key
public final class KeyTypedAdapter extends KeyAdapter {
    
    private ShapeCollageGUI gui;
    
    public KeyTypedAdapter(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void keyTyped(KeyEvent event) {
        // keyTyped fires only for character input, so arrow or modifier keys do not switch the
        // radio.
        gui.fixedCountRadio.setSelected(true);
    }
}
