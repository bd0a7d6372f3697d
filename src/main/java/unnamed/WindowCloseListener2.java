/*
 * Window listener that calls applyTextShapeOptions when a close of the window is requested; other
 * window events fall to WindowAdapter's empty defaults.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public final class WindowCloseListener2 extends WindowAdapter
{
	private ShapeCollageGUI gui;
	
	public WindowCloseListener2(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}

	@Override
	public final void windowClosing(final WindowEvent evt)
	{
		gui.applyTextShapeOptions();
	}
}
