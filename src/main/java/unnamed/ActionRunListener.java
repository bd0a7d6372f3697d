/*
 * Any action event this is registered on triggers the GUI's addPhotos; the event's source and
 * details are not read.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that calls addPhotos()
public final class ActionRunListener implements ActionListener {

  private ShapeCollageGUI gui;

  public ActionRunListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void actionPerformed(ActionEvent event) {
    gui.addPhotos();
  }
}
