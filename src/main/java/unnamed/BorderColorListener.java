package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

/**
 * Listener to call color picker when border color panel is clicked
 */
public final class BorderColorListener extends MouseAdapter {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public BorderColorListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Responds to mouse click event by calling color picker dialog*/
  @Override
  public final void mouseClicked(MouseEvent e) {
		// The dialog starts at the panel's current colour. Null means cancelled, so the panel and
		// preview are left unchanged.
		final Color color = JColorChooser.showDialog(gui, ShapeCollageGUI.messages.getString("Choose_Border_Color"), gui.borderColorPanel.getBackground());
		if (color != null) {
			gui.borderColorPanel.setBackground(color);
			gui.updatePreview();
		}
  }
	
}
