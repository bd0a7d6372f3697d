package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to select the large size on button click
 */
public final class GenerateActionListener implements ActionListener {

	private ShapeCollageGUI gui;

	/**Creates listener with pointer to GUI object*/
	public GenerateActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Selects the large size when button clicked*/
    public final void actionPerformed(ActionEvent e) {
    	// This only selects the large size; the event contents are not used and nothing else is
    	// triggered here.
    	gui.selectSizeLarge();
    }
	
}
