package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action handler that calls updateSymbolList on the GUI for every event.
 */
public final class PhotoActionListenerP implements ActionListener {
	private ShapeCollageGUI gui;

	public PhotoActionListenerP(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.updateSymbolList();
	}
}
