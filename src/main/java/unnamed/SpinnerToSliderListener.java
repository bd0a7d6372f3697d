package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The change listener for the text spacing spinner.
 * When this is triggered, the text spacing slider is set
 * to align with the spinbox, and will adjust the maximum value as necessary.
 */
public final class SpinnerToSliderListener implements ChangeListener
{
	/** Creates a change listener for the text spacing spinner. */
	public SpinnerToSliderListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Updates the text spacing slider when the number changes.
	 * @param e The change event.
	 */
	public final void stateChanged(ChangeEvent e) {
		int value = ((Integer) gui.textSpacingSpinner.getValue()).intValue();
		// Raise the maximum first, since setValue clamps to the current maximum. A spacing value of
		// 40 with a maximum of 30 would otherwise land on 30.
		if(value > gui.textSpacingSlider.getMaximum())
			gui.textSpacingSlider.setMaximum(value);
		
		gui.textSpacingSlider.setValue(value);
	}
	
	private ShapeCollageGUI gui;
}
