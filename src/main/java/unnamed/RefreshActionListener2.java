package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action listener for the "Remove Selected Photos" button.
 * When the button is clicked, it removes the selected images
 * from the file list.
 */
public final class RefreshActionListener2 implements ActionListener
{
	/** Creates an action listener for the remove selected button. */
	public RefreshActionListener2(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Removes the selected files when the "remove selected photos" button is clicked.
	 * @param e The button clicked event.
	 */
	public final void actionPerformed(ActionEvent e) {
		// This listener only forwards the click. The GUI decides which entries are removed and
		// from which lists.
		gui.removeSelectedPhotos();
	}
	
	private ShapeCollageGUI gui;
}
