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
   * Ignores the event and only refreshes the tooltip for the second field.
   */
  public final void actionPerformed(ActionEvent e) 
    {gui.setStatusTooltip(gui.secondField);}
    
}
