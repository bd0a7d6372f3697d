/*
 * Forwards every action event to the GUI's manual collage size selection; the event itself is
 * ignored and the GUI is fixed at construction.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CommandActionListener implements ActionListener {


  private ShapeCollageGUI gui;

  public CommandActionListener(ShapeCollageGUI target) {
    gui = target;
  }

  public final void actionPerformed(ActionEvent e) 
    {gui.selectManualCollageSize();}
    
}
