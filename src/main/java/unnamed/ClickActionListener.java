package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener to call background choice dialog on button click 
 */
public final class ClickActionListener extends MouseAdapter {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public ClickActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Responds to click by calling background choice dialog*/
    @Override
    public final void mouseClicked(MouseEvent e) {
    	// Any click on the registered component, whatever the button or click count, opens the
    	// background dialog.
    	gui.chooseBackgroundPhoto();
    }
	
}
