/*
 * Handles typed keys for the photo list. Backspace or Delete removes the selected photos, Escape
 * clears the list's selection, and any other character is ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public final class KeyTypedListener extends KeyAdapter {

    private ShapeCollageGUI gui;

    public KeyTypedListener(ShapeCollageGUI gui) {
        super();
        this.gui = gui;
    }

    @Override
    public final void keyTyped(KeyEvent e) {
        // keyTyped reports characters, so these key codes are compared as their char values 8, 127
        // and 27.
        if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE ||
            e.getKeyChar() == KeyEvent.VK_DELETE)
            gui.removeSelectedPhotos();
        else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
            gui.photoList.clearSelection();
        }
    }
}
