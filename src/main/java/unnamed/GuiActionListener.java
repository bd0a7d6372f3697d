/*
 * Passes each action event on to addPhotosFromWeb of the GUI instance given to the constructor;
 * the event itself is ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GuiActionListener implements ActionListener
{
	public GuiActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e) {
		gui.addPhotosFromWeb();
	}
	
	private ShapeCollageGUI gui;
}
