package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The change listener for the text spacing slider.
 * When this is triggered, the text spacing spinner is set
 * to align with the slider.
 */
public final class SliderToSpinnerListener implements ChangeListener
{
	/** Creates a change listener for the text spacing slider. */
	public SliderToSpinnerListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Updates the text spacing spinner and the font preview when the number changes.
	 * @param e The change event.
	 */
	public final void stateChanged(ChangeEvent e) {
		// If SpinnerToSliderListener is on the spinner, it sets the slider back to the same value.
		// That fires no further event, so the loop stops.
		gui.textSpacingSpinner.setValue(new Integer(gui.textSpacingSlider.getValue()));
		gui.updateTextPreview();
	}
	
	private ShapeCollageGUI gui;
}
