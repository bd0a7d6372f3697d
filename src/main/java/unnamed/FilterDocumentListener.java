/*
 * Refreshes the text preview by calling updateTextPreview on the GUI whenever characters are
 * inserted into or removed from the watched document. Attribute changes are ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class FilterDocumentListener implements DocumentListener {
	private ShapeCollageGUI gui;

	public FilterDocumentListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void changedUpdate(DocumentEvent documentEvent) {
		// Plain text elements don't get changed; do nothing
	}

	@Override
	public final void removeUpdate(DocumentEvent e) {
		// Document listeners are told after the edit is applied, so the preview reads the
		// shortened text.
		this.gui.updateTextPreview();
	}

	@Override
	public final void insertUpdate(DocumentEvent e) {
		this.gui.updateTextPreview();
	}
}
