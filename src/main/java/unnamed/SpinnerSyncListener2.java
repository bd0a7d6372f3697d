/*
 * Mirrors the border size spinner into the slider, which counts in tenths.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ChangeListener, syncs value of borderSizeSlider (in tenths) with borderSizeSpinner
public final class SpinnerSyncListener2 implements ChangeListener {

  private ShapeCollageGUI gui;

  public SpinnerSyncListener2(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void stateChanged(ChangeEvent event) {
    // A spinner value of 0.75 becomes round(7.5) = 8 tenths.
    int value = (int) Math.round(((Double) (gui.borderSizeSpinner.getValue())).doubleValue() * 10);
    // Raises the slider maximum first so setValue does not clamp the value; the raised maximum is
    // not lowered here.
    if (value > gui.borderSizeSlider.getMaximum()) {
      gui.borderSizeSlider.setMaximum(value);
    }
    gui.borderSizeSlider.setValue(value);
  }
}
