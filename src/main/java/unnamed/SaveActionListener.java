/*
 * Every action event, whatever its source, is forwarded to addPhotos on the GUI handed to the
 * constructor.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class SaveActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public SaveActionListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.addPhotos();
	}
}
