/*
 * Appends the system clipboard's text and a newline to the end of the GUI's log area when an
 * action fires. Clipboard content with no string flavour is left alone.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

public final class PasteTextActionListener implements ActionListener {
	public PasteTextActionListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void actionPerformed(ActionEvent e) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		Transferable contents = clipboard.getContents(null);
		try {
			if (contents != null
					&& contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String bufferedText = (String) contents
						.getTransferData(DataFlavor.stringFlavor);
				// append the text from the clipboard to our text area
				gui.logArea.setText(gui.logArea.getText() + bufferedText + '\n');
			}
		} catch (UnsupportedFlavorException ufe) {
			// If the flavour vanishes or reading fails between the check and the read, the paste
			// is dropped silently and the log is unchanged.
			return;
		} catch (IOException ioe) {
			return;
		}
	}
}
