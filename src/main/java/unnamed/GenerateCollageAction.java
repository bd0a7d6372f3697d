/*
 * Action listener whose only work on any event is to call closeCustomShapeDialog on the
 * ShapeCollageGUI passed to its constructor.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GenerateCollageAction implements ActionListener{
	private ShapeCollageGUI gui;
	public GenerateCollageAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void actionPerformed(ActionEvent e) {
		gui.closeCustomShapeDialog();
	}
}
