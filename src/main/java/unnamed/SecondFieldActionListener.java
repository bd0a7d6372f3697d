package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class SecondFieldActionListener implements ActionListener {


  private ShapeCollageGUI gui;

  public SecondFieldActionListener(ShapeCollageGUI target) {
    gui = target;
  }

  /**
   * Ignores the event and hands the spacing toggle to onManualToggle.
   */
  public final void actionPerformed(ActionEvent e) 
    {gui.onManualToggle(gui.spacingManualToggle);}
    
}
