/*
 * Every action event is forwarded to addPhotosFromWeb on the GUI given to the constructor,
 * ignoring the event details.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class RefreshActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public RefreshActionListener(ShapeCollageGUI s4) {
		this.gui = s4;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		gui.addPhotosFromWeb();
	}
}
