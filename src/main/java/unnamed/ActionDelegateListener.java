/*
 * Forwards every action event to the GUI's addPhotos call without reading the event; the GUI
 * reference is fixed at construction.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that delegates to ShapeCollageGUI's addPhotos()
public final class ActionDelegateListener implements ActionListener {

  private ShapeCollageGUI gui;

  public ActionDelegateListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }
  public final void actionPerformed(ActionEvent event) {
    gui.addPhotos();
  }
}
