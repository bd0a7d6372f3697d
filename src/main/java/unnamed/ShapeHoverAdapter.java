package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// MouseAdapter that tells the GUI which component the mouse is over, so it can show
//   the corresponding tooltip
public final class ShapeHoverAdapter extends MouseAdapter {

  private ShapeCollageGUI gui;

  public ShapeHoverAdapter(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  // Show tooltip corresponding to the component under the mouse
  @Override
  public final void mouseEntered(MouseEvent event) {
    // The source is passed as is, so the GUI must recognize each component this adapter is
    // registered on.
    gui.setStatusTooltip(event.getSource());
  }
  // Clear tooltip when mouse exits
  @Override
  public final void mouseExited(MouseEvent event) {
    // Null clears the status tooltip.
    gui.setStatusTooltip(null);
  }
}
