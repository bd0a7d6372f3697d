/*
 * Opens a single-file chooser titled Load Mask, starting in gui.lastDirectory, with an
 * ImagePreview accessory and image-type filters, and hands the approved file to gui.loadMaskFile.
 * A wait cursor on the drawing panel covers the load, and the directory the user ended in is
 * stored for the next dialog.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

public final class LoadMaskAction implements ActionListener {
		
	private ShapeCollageGUI gui;

	public LoadMaskAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	public final void actionPerformed(ActionEvent e) {
		//open a file chooser dialog
		final JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(gui.lastDirectory);
		fc.setDialogTitle("Load Mask...");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAccessory(new ImagePreview(fc));
		fc.resetChoosableFileFilters();
		ExtensionFileFilter[] filters = {
				gui.bmpFilter,
				gui.gifFilter,
				gui.jpegFilter,
				gui.pngFilter,
				gui.tiffFilter,
				gui.allPicturesFilter
		};
		for (int i = 0; i < filters.length; i++) {
			fc.addChoosableFileFilter(filters[i]);
		}
		// Only the six image filters are offered, with PNG preselected, because the accept-all
		// filter is turned off.
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(gui.pngFilter);
		if (fc.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION) {
			//a valid file was selected, try to load it as the mask
			gui.customShapePanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			gui.loadMaskFile(fc.getSelectedFile());					
			gui.customShapePanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// lastDirectory changes only on approval; cancelling leaves it as it was.
			gui.lastDirectory = fc.getCurrentDirectory();
		}
	}

}
