package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action handler that calls runOrCancel on the GUI for every event.
 */
public final class ClearActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public ClearActionListener(ShapeCollageGUI s5) {
		this.gui = s5;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.runOrCancel();
	}
}
