/*
 * Opens the donation web page in the browser through ShapeCollageGUI.openBrowser whenever the
 * action fires; the GUI argument is ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class DonateActionListener implements ActionListener
{
	public DonateActionListener(ShapeCollageGUI gui) {}
	
	public final void actionPerformed(ActionEvent e) {
		ShapeCollageGUI.openBrowser("http://www.collage-app.example/donate.html");
	}
}
