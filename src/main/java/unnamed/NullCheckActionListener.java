package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that asks for a background photo if none has been chosen yet
public final class NullCheckActionListener implements ActionListener {

  private ShapeCollageGUI gui;

  public NullCheckActionListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void actionPerformed(ActionEvent event) {
    // Once a background file is set the action does nothing, so it never replaces an existing
    // choice.
    if (gui.backgroundFile == null) {
      gui.chooseBackgroundPhoto();
    }
  }
}
