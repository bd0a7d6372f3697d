package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Empty ActionListener - when an ActionListener is needed but nothing needs to happen
public final class NoOpActionListener implements ActionListener {

  /**
   * Every action event is dropped here with no effect.
   */
  public final void actionPerformed(ActionEvent event) { }
}
