package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to update preview when button pushed
 */
public final class RefreshListener implements ActionListener {

	private ShapeCollageGUI gui;

	/**Creates listener with pointer to GUI object*/
	public RefreshListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Updates preview when button clicked*/
    public final void actionPerformed(ActionEvent e) {
    	// The event contents are ignored; every action from the registered source re-renders the
    	// preview.
    	gui.updateSizeFields();
    }
	
}
