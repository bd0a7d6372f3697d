package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action listener for the "Help" button.
 * Opens the online help page.
 */
public final class HelpActionListener implements ActionListener
{
	/** Creates an action listener for the help button. */
	public HelpActionListener(ShapeCollageGUI gui) {
	}
	
	/**
	 * Opens the online help page when the help button is clicked.
	 * @param e The button clicked event.
	 */
	public final void actionPerformed(ActionEvent e) {
		// The page opens through the static browser helper, so the gui argument passed to the
		// constructor is never stored.
		ShapeCollageGUI.openBrowser("http://www.collage-app.example/shapecollage/help.html");
	}
}
