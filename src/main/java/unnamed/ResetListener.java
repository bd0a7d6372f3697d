/*
 * Action handler that calls removeSelectedPhotos on the GUI given to its constructor, once per
 * action event, holding no other state.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ResetListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public ResetListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.removeSelectedPhotos();
	}
}
