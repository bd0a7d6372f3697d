package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener to sync spinner and slider component GUI 
 */
public final class ScaledSyncListener implements ChangeListener {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public ScaledSyncListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Responds to change event by setting spinner value to a tenth of the slider value and updating the preview*/
    public final void stateChanged(ChangeEvent e) {
    	// The slider holds tenths: position 25 sets the spinner to 2.5. The preview then
    	// re-renders.
    	gui.borderSizeSpinner.setValue(new Double(gui.borderSizeSlider.getValue() / 10d));
    	gui.updatePreview();
    }
	
}
