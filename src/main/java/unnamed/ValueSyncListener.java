package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener to sync spinner and slider component GUI 
 */
public final class ValueSyncListener implements ChangeListener {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public ValueSyncListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Responds to change event by setting spinner value to slider value*/
    public final void stateChanged(ChangeEvent e) {
    	// The slider position goes straight into the spinner, so the spinner model must accept
    	// this Integer value.
    	gui.maxAngleSpinner.setValue(new Integer(gui.maxAngleSlider.getValue()));
    }
	
}
