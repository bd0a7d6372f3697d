/*
 * Refreshes the GUI's text preview whenever characters are inserted into or removed from the
 * watched document.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class DocumentChangeListener implements DocumentListener
{
	private ShapeCollageGUI gui;
	
	public DocumentChangeListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	/**
	 * Attribute-only changes leave the text as it was, so no preview refresh is needed.
	 */
	public final void changedUpdate(DocumentEvent evt)
	{}

	public final void removeUpdate(DocumentEvent evt)
	{
		gui.updateTextPreview();
	}

	public final void insertUpdate(DocumentEvent evt)
	{
		gui.updateTextPreview();
	}
}
