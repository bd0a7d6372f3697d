package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

// MouseAdapter that lets the user choose the background color
public final class BackgroundColorMouseAdapter extends MouseAdapter {

  private ShapeCollageGUI gui;

  public BackgroundColorMouseAdapter(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  @Override
  public final void mouseClicked(MouseEvent event) {

    //get color from color chooser dialog
    Color color = JColorChooser.showDialog(gui,
            "Choose Background Color",  //title
            gui.backgroundColorPanel.getBackground());   //initial color
    //'color' is null if user pressed cancel
    if (color != null) {
      gui.backgroundColorPanel.setBackground(color);
      // Choosing a color also selects the color background option, so the new color takes effect
      // in the preview.
      gui.solidBackgroundRadio.setSelected(true);
      gui.updatePreview();
    }
  }
}
