package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that calls customShapePanel.updateColor()
public final class ActionRedrawListener implements ActionListener {

  private ShapeCollageGUI gui;

  public ActionRedrawListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void actionPerformed(ActionEvent event) {
    // The event is ignored; every action source reapplies the drawing colour.
    gui.customShapePanel.updateColor();
  }
}
