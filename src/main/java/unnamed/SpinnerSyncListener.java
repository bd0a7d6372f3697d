/*
 * Change listener that sets gui.qualitySlider from gui.qualitySpinner's value on every spinner
 * change; that value must be an Integer or the cast fails.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SpinnerSyncListener implements ChangeListener{
	private ShapeCollageGUI gui;
	public SpinnerSyncListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void stateChanged(ChangeEvent e) {
		gui.qualitySlider.setValue((Integer)gui.qualitySpinner.getValue());
	}
}
