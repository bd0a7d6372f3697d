package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Every action event goes straight to exit on the GUI.
 */
public final class ShowDialogActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public ShowDialogActionListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.exit();
	}
}
