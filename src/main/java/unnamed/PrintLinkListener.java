/*
 * Action handler that opens a fixed web page through the static ShapeCollageGUI.openBrowser; the
 * GUI passed to its constructor is ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class PrintLinkListener implements ActionListener
{
	public PrintLinkListener(final ShapeCollageGUI shapeCollageGui)
	{
	}

	public final void actionPerformed(ActionEvent evt)
	{
		ShapeCollageGUI.openBrowser("http://www.collage-app.example/print/");
	}
}
