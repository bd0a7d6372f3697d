package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to choose a background photo (if unset) and update preview when button pushed
 */
public final class ConditionalRefreshListener implements ActionListener {

	private ShapeCollageGUI gui;

	/**Creates listener with pointer to GUI object*/
	public ConditionalRefreshListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Calls background photo choice dialog when button clicked (if photo unset) and update preview*/
    public final void actionPerformed(ActionEvent e) {
    	// The dialog only appears while no file is set; the preview renders even if backgroundFile
    	// is still null afterwards.
    	if (gui.backgroundFile == null) gui.chooseBackgroundPhoto();
    	gui.updatePreview();
    }
	
}
