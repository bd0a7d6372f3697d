/*
 * Forwards every action event to the GUI's updateUnitOptions with false; the event itself is
 * ignored and the GUI is fixed at construction.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ToggleActionListener implements ActionListener {


  private ShapeCollageGUI gui;

  public ToggleActionListener(ShapeCollageGUI target) {
    gui = target;
  }

  public final void actionPerformed(ActionEvent e) 
    {gui.updateUnitOptions(false);}
    
}
