/*
 * Action handler that refreshes the GUI's text preview through updateTextPreview, the same call
 * DocumentChangeListener makes on text edits.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class UpdateListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public UpdateListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.updateTextPreview();
	}
}
