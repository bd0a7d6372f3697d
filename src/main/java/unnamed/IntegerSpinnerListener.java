package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ChangeListener, syncs value of spacingSlider with spacingSpinner
public final class IntegerSpinnerListener implements ChangeListener {

  private ShapeCollageGUI gui;
  
  public IntegerSpinnerListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  /**
   * The spinner value must be an Integer; the cast below fails for any other type.
   */
  public final void stateChanged(ChangeEvent event) {

    //copy spinner value back to slider
    int spinnerValue = ((Integer) gui.spacingSpinner.getValue()).intValue();

    // Make sure slider maximum >= spinner value, or setValue below will truncate the value to the slider max
    if (spinnerValue > gui.spacingSlider.getMaximum()) {
      // The raised maximum stays; restoring defaults sets it back to photoSpacingMax.
      gui.spacingSlider.setMaximum(spinnerValue);
    }

    gui.spacingSlider.setValue(spinnerValue);
  }
}
