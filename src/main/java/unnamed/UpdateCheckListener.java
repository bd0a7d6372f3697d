package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action listener that checks for updates
 * in a background thread.
 */
public final class UpdateCheckListener implements ActionListener
{
	/** Creates an action listener for the update check. */
	public UpdateCheckListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Starts the update check when clicked.
	 * @param e The button clicked event.
	 */
	public final void actionPerformed(ActionEvent e) {
		// Each click starts a separate thread, so the update check does not block the Swing event
		// thread.
		new Thread(new UpdateCheckTask(gui)).start();
	}
	
	private ShapeCollageGUI gui;
}
