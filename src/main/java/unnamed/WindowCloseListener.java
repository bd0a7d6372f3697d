/*
 * Routes a window-closing request to the GUI's exit method; that method, not this adapter, decides
 * what closing does.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowCloseListener extends WindowAdapter {

    private ShapeCollageGUI gui;

    public WindowCloseListener(ShapeCollageGUI g) {
        super();
        gui = g;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        gui.exit();
    }
}
