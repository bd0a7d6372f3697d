/*
 * Maps the selected row of the style list to an AWT style constant. It then rebuilds the shared
 * text font with that style, keeping family and size, and pushes it to the input field and
 * preview.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Font;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A selection listener that updates the sample text when the user selects a different font
 * style.<br>
 * <br>
 */
public final class FontStyleSelectionListener implements ListSelectionListener {
	private ShapeCollageGUI gui;

	public FontStyleSelectionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void valueChanged(ListSelectionEvent e) {
		// Locking the GUI keeps this read-and-replace of textFont from interleaving with the
		// family listener, which locks the same object.
		synchronized (this.gui) {
			int style = Font.PLAIN;
			switch (this.gui.fontStyleList.getSelectedIndex()) {
			case 0:
				style = Font.PLAIN;
				break;
			case 1:
				style = Font.ITALIC;
				break;
			case 2:
				style = Font.BOLD;
				break;
			case 3:
				style = Font.BOLD | Font.ITALIC;
				break;
			// No selection (index -1) falls back to plain, so clearing the list resets the style
			// to regular.
			default:
				break;
			}
			// Update the font
			this.gui.textFont = new Font(this.gui.textFont.getFamily(), style,
					this.gui.textFont.getSize());
			this.gui.textInputField.setFont(this.gui.textFont);
			this.gui.updateTextPreview();
		}
	}
}
