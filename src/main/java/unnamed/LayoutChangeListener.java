package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Layout change listener.
 */
public final class LayoutChangeListener implements ChangeListener
{
  /** Parent frame. */
  private ShapeCollageGUI gui;

  public LayoutChangeListener(ShapeCollageGUI gui)
  {
      this.gui = gui;
  }

  /**
   * Handle layout changes.
   *
   * @param e  The event.
   */
  public final void stateChanged(ChangeEvent e)
  {
      // Forwards every change event to onLayoutChanged. The event itself is not passed on.
      ShapeCollageGUI.onLayoutChanged(gui);
  }
}
