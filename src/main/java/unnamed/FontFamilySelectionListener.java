package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Font;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A selection listener that updates the text font when a font family is selected and keeps
 * the font family combo box in step with the list.<br>
 * <br>
 */
public final class FontFamilySelectionListener implements ListSelectionListener {
	private ShapeCollageGUI gui;

	public FontFamilySelectionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void valueChanged(ListSelectionEvent e) {
		synchronized (this.gui) {
			// The selected index of fontFamilyList picks the family from fontFamilies; -1 means no
			// selection.
			int index = this.gui.fontFamilyList.getSelectedIndex();
			// Only a selected index updates the font
			if (index >= 0 && index <= this.gui.fontFamilies.length) {
				// Update the font
				this.gui.textFont = new Font(this.gui.fontFamilies[index],
						this.gui.textFont.getStyle(),
						this.gui.textFont.getSize());
				this.gui.textInputField.setFont(this.gui.textFont);
				this.gui.updateTextPreview();
			}
			// Set only on a difference, so the combo is not re-selected to the index it already
			// shows; -1 clears it.
			if (this.gui.fontFamilyCombo.getSelectedIndex() != index) {
				this.gui.fontFamilyCombo.setSelectedIndex(index);
			}
		}
	}
}
