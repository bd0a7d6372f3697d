/*
 * Action handler that behaves the same as GenerateListener: each action event calls
 * ShapeCollageGUI.addPhotos on the GUI passed to the constructor.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class GenerateListener2 implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public GenerateListener2(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.addPhotos();
	}
}
