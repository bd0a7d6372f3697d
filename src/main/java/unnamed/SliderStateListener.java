package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ChangeListener for changes in brushSizeSlider, passes its value to customShapePanel.setBrushSize()
public final class SliderStateListener implements ChangeListener {

  private ShapeCollageGUI gui;

  public SliderStateListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void stateChanged(ChangeEvent event) {
    // Fires on every value change, including intermediate ones while dragging, so the brush size
    // follows each step.
    gui.customShapePanel.setBrushSize(gui.brushSizeSlider.getValue());
  }
}
