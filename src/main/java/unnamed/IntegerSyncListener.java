/*
 * Copies the spacing slider's value into the spacing spinner on each slider change, so both
 * controls show the same integer.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// ChangeListener, syncs value of spacingSpinner with spacingSlider
public final class IntegerSyncListener implements ChangeListener {

  private ShapeCollageGUI gui;
  
  public IntegerSyncListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void stateChanged(ChangeEvent event) {
    gui.spacingSpinner.setValue(new Integer(gui.spacingSlider.getValue()));
  }
}
