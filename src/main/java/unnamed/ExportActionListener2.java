package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to select the small size on button click
 */
public final class ExportActionListener2 implements ActionListener {

	private ShapeCollageGUI gui;

	/**Creates listener with pointer to GUI object*/
	public ExportActionListener2(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Selects the small size when button clicked*/
    public final void actionPerformed(ActionEvent e) {
    	// This only selects the small size; the event contents are not used and nothing else is
    	// triggered here.
    	gui.selectSizeSmall();
    }
	
}
