package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

// MouseAdapter that lets the user choose the border color
public final class BorderColorMouseAdapter extends MouseAdapter {

  private ShapeCollageGUI gui;

  public BorderColorMouseAdapter(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  @Override
  public final void mouseClicked(MouseEvent event) {

    //get color from color chooser dialog
    Color color = JColorChooser.showDialog(gui,
            "Choose Border Color",  //title
            gui.borderColorPanel.getBackground());   //initial color
    //'color' is null if user pressed cancel
    if (color != null) {
      // The swatch background holds the border color; the next dialog opens with it.
      gui.borderColorPanel.setBackground(color);
      // The preview is refreshed only after a real choice, so cancel costs nothing.
      gui.updatePreview();
    }
  }
}
