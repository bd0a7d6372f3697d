/*
 * Button listener whose only action on any event is to call updateColor on the GUI's
 * customShapePanel; it keeps no state beyond the GUI reference.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ClearMaskAction implements ActionListener{
	private ShapeCollageGUI gui;
	public ClearMaskAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}	
	public final void actionPerformed(ActionEvent e) {
		gui.customShapePanel.updateColor();
	}
}
