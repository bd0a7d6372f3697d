/*
 * Change listener that copies gui.qualitySlider's current value into gui.qualitySpinner, boxed as
 * an Integer, whenever the slider reports a change.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class SliderSyncListener implements ChangeListener{
	private ShapeCollageGUI gui;
	public SliderSyncListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void stateChanged(ChangeEvent e) {
		gui.qualitySpinner.setValue(new Integer(gui.qualitySlider.getValue()));
	}
}
