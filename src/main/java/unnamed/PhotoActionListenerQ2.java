package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action handler that calls insertSymbol on the GUI for every event.
 */
public final class PhotoActionListenerQ2 implements ActionListener {
	public PhotoActionListenerQ2(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void actionPerformed(ActionEvent e) {
		this.gui.insertSymbol();
	}
}
