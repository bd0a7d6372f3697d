/*
 * Forwards each action event to the GUI's exit method without looking at the event.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action that calls the GUI's exit method.
public final class ResetAction implements ActionListener
{
	/**
	 * The GUI whose exit method is called.
	 */
	private ShapeCollageGUI gui;
	
	public ResetAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		gui.exit();
	}
}
