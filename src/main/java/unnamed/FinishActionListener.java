package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to select the medium size on button click
 */
public final class FinishActionListener implements ActionListener {

	private ShapeCollageGUI gui;

	/**Creates listener with pointer to GUI object*/
	public FinishActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Selects the medium size when button clicked*/
    public final void actionPerformed(ActionEvent e) {
    	// This only selects the medium size; the event contents are not used and nothing else is
    	// triggered here.
    	gui.selectSizeMedium();
    }
	
}
