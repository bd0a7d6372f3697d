/*
 * Button handler that, on each action event, asks the shared ShapeCollageGUI to clear all of its
 * photos.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ClearListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public ClearListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.clearAllPhotos();
	}
}
