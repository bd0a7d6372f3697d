package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class FirstFieldActionListener implements ActionListener {


  private ShapeCollageGUI gui;

  public FirstFieldActionListener(ShapeCollageGUI target) {
    gui = target;
  }

  /**
   * Ignores the event and hands the photo count toggle to onManualToggle.
   */
  public final void actionPerformed(ActionEvent e) 
    {gui.onManualToggle(gui.photoCountManualToggle);}
    
}
