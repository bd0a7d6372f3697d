/*
 * Accepts files dropped or pasted onto the GUI's components, either as a Java file list or as a
 * text/uri-list string parsed into File objects. The target component picks the use: the
 * background label goes to loadBackgroundFromList, the custom shape icon or panel to
 * loadMaskFromList, and anything else to addFiles. A file list that fails to read falls through to
 * the URI-list attempt.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public final class PhotoTransferHandler extends TransferHandler {
	/**
	 * @param shapeCollageGUI
	 *            the GUI that receives the dropped files
	 */
	public PhotoTransferHandler(ShapeCollageGUI shapeCollageGUI) {
		this.gui = shapeCollageGUI;
	}

	private ShapeCollageGUI gui;

	@Override
	public final boolean canImport(JComponent comp, DataFlavor[] flavors) {

		// Importable when either flavour is offered; the double negation reduces to file list OR
		// URI list.
		return !(!hasFileListFlavor(flavors) && !hasUriListFlavor(flavors));
	}

	@Override
	public final boolean importData(JComponent comp, Transferable t) {
		if (hasFileListFlavor(t.getTransferDataFlavors())) {
			try {
				List<File> files = (List<File>) t
						.getTransferData(DataFlavor.javaFileListFlavor);
				// The background label loads the first image; the custom shape label and canvas
				// load it as the mask; other components add all files.
				if (comp == this.gui.backgroundPhotoLabel) {
					ShapeCollageGUI.loadBackgroundFromList(this.gui, files);
				} else if (comp == this.gui.customShapeIcon
						|| comp == this.gui.customShapePanel) {
					ShapeCollageGUI.loadMaskFromList(this.gui, files);
				} else {
					this.gui.addFiles(files);
				}
				return true;
			} catch (UnsupportedFlavorException e) {
			} catch (IOException e) {
			}
		}
		// Reached when no file list is offered or reading it threw, so the URI list serves as a
		// fallback.
		if (hasUriListFlavor(t.getTransferDataFlavors())) {
			try {
				// The URI-list flavour is built from its MIME string; if its representation class
				// can't be resolved, the catch below returns false.
				DataFlavor uriFlavor = new DataFlavor(
						"text/uri-list;class=java.lang.String");
				String data = (String) t.getTransferData(uriFlavor);
				List<File> files = parseUriList(data);
				if (comp == this.gui.backgroundPhotoLabel) {
					ShapeCollageGUI.loadBackgroundFromList(this.gui, files);
				} else if (comp == this.gui.customShapeIcon
						|| comp == this.gui.customShapePanel) {
					ShapeCollageGUI.loadMaskFromList(this.gui, files);
				} else {
					this.gui.addFiles(files);
				}
				return true;
			} catch (UnsupportedFlavorException e) {

				return false;
			} catch (IOException e) {

				return false;
			} catch (ClassNotFoundException e) {

				return false;
			}
		}
		return false;
	}

	private static boolean hasFileListFlavor(DataFlavor[] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasUriListFlavor(DataFlavor[] flavors) {
		DataFlavor uriListFlavor = null;
		try {
			// Built on each call; if the String representation class can't be resolved, the
			// flavour is treated as absent.
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			return false;
		}
		for (int i = 0; i < flavors.length; i++) {
			if (uriListFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	private static List<File> parseUriList(String data) {
		List<File> files = new ArrayList<File>(1);
		// Using both CR and LF as delimiters turns CRLF endings into a single break, because
		// StringTokenizer skips empty tokens. For example "file:/a.png\r\nfile:/b.png" yields two
		// lines.
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			// lines starting with '#' are comments
			if (!line.startsWith("#")) {
				// A line that is not a valid URI, or a URI that File rejects (not the file scheme,
				// relative, or carrying a query or fragment), is skipped. One bad entry does not
				// lose the rest.
				try {
					URI uri = new URI(line);
					files.add(new File(uri));
				} catch (URISyntaxException e) {

				} catch (IllegalArgumentException e) {

				}
			}
		}
		return files;
	}
}
