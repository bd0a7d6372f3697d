package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to repaint collage preview
 */
public final class RepaintListener implements ActionListener {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public RepaintListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Repaints collage preview when evoked*/
    public final void actionPerformed(ActionEvent e) {
    	// The event contents are ignored; any action from a registered source re-renders the whole
    	// preview.
    	gui.updatePreview();
    }
	
}
