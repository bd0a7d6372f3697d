/*
 * Opens the GUI's help dialog, first scrolling its help pane back to the top and centring the
 * dialog over the main window.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action for displaying a dialog.
public final class ShowDialogAction implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public ShowDialogAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		// Scroll back to the top.
		gui.helpScroll.getVerticalScrollBar().setValue(0);
		// The dialog is re-centred on each opening, so it follows the main window if that has
		// moved.
		gui.helpDialog.setLocationRelativeTo(gui);
		gui.helpDialog.setVisible(true);
	}
}
