/*
 * Action handler that forwards every action event to ShapeCollageGUI.addPhotos, keeping no state
 * beyond the GUI reference given at construction.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GenerateListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public GenerateListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.addPhotos();
	}
}
