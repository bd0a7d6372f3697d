/*
 * Forwards every action event, whatever its source, to addPhotos on the GUI given to the
 * constructor.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CollageActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public CollageActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.addPhotos();
	}
}
