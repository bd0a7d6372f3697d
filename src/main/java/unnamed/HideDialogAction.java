/*
 * Action listener that hides the GUI's helpDialog by making it invisible on every event, without
 * disposing of the dialog.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class HideDialogAction implements ActionListener{
	private ShapeCollageGUI gui;
	public HideDialogAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void actionPerformed(ActionEvent e) {
		gui.helpDialog.setVisible(false);
	}
}
