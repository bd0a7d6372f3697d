package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;

/**
 * Listener to call color picker when background color panel is clicked
 */
public final class BackgroundColorListener extends MouseAdapter {

	private ShapeCollageGUI gui;
	
	/**Creates listener with pointer to GUI object*/
	public BackgroundColorListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	/**Responds to mouse click event by calling color picker dialog*/
  @Override
  public final void mouseClicked(MouseEvent e) {
		// The dialog starts at the panel's current colour. Null means cancelled, so the panel,
		// radio button and preview stay untouched.
		final Color color = JColorChooser.showDialog(gui, ShapeCollageGUI.messages.getString("Choose_Background_Color"), gui.backgroundColorPanel.getBackground());
		if (color != null) {
			gui.backgroundColorPanel.setBackground(color);
			// Picking a colour also selects solidBackgroundRadio before updatePreview runs.
			gui.solidBackgroundRadio.setSelected(true);
			gui.updatePreview();
		}
  }
	
}
