/*
 * Action handler whose only effect is to call applyTextShapeOptions on the GUI passed in, once per
 * action event.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class QuitListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public QuitListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		gui.applyTextShapeOptions();
	}
}
