package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ActionListener that tells GUI to select the manual photo size
public final class ActionUpdateListener implements ActionListener {

  private ShapeCollageGUI gui;

  public ActionUpdateListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void actionPerformed(ActionEvent event) {
    // Any action from the bound source switches to manual photo size, whatever the event.
    gui.selectManualPhotoSize();
  }
}
