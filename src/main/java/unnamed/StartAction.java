/*
 * Forwards each action event to the GUI's handleCreateOrCancel method without inspecting the
 * event.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action that starts the collage creation process.
public final class StartAction implements ActionListener
{
	/**
	 * The GUI whose handler is called; it is set once.
	 */
	private ShapeCollageGUI gui;
	
	public StartAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		gui.handleCreateOrCancel();
	}
}
