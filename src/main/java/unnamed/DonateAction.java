package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action for opening the donation page in a web browser.
public final class DonateAction implements ActionListener
{
	/**
	 * The GUI argument is not stored; this action only needs the static openBrowser.
	 */
	public DonateAction(ShapeCollageGUI gui) { }
	
	public final void actionPerformed(ActionEvent e)
	{
		ShapeCollageGUI.openBrowser("http://www.collage-maker.example/donate.html");
	}
}
