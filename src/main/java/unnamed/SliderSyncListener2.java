package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ChangeListener, syncs value of borderSizeSpinner with borderSizeSlider and updates the preview
public final class SliderSyncListener2 implements ChangeListener {

  private ShapeCollageGUI gui;

  public SliderSyncListener2(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void stateChanged(ChangeEvent event) {
    // Slider 25 shows as 2.5 in the spinner.
    gui.borderSizeSpinner.setValue(new Double(((double) (gui.borderSizeSlider.getValue())) / 10));
    // The preview is refreshed on every slider change.
    gui.updatePreview();
  }
}
