package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action handler that calls appendSelectedGlyphs on the GUI for every event.
 */
public final class PhotoActionListenerQ2 implements ActionListener {
	public PhotoActionListenerQ2(ShapeCollageGUI s2) {
		this.gui = s2;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void actionPerformed(ActionEvent e) {
		this.gui.insertSymbol();
	}
}
