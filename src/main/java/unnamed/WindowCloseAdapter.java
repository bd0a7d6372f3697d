package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowCloseAdapter extends WindowAdapter {
	public WindowCloseAdapter(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void windowClosing(WindowEvent e) {
		// A window-closing request is handed to closeCustomShapeDialog on the GUI.
		this.gui.closeCustomShapeDialog();
	}
}
