/*
 * Asks for a file to save the custom shape mask as a PNG, starting from gui.lastDirectory and
 * gui.maskFile, and writes gui.customShapePanel.createScaledCopy() there with ImageIO. The dialog
 * loops: a missing or unlisted extension is appended, and if the resulting file exists the user
 * must confirm the overwrite or is asked again. On a save, maskFile and lastDirectory are updated
 * before writing, and a write failure shows an error box.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class SaveMaskAction implements ActionListener{
	private ShapeCollageGUI gui;
	public SaveMaskAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void actionPerformed(ActionEvent e) {
		//open a file chooser dialog
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(gui.lastDirectory);
		fc.setSelectedFile(gui.maskFile);
		fc.setDialogTitle("Save Mask As...");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAccessory(null);
		fc.resetChoosableFileFilters();
		fc.addChoosableFileFilter(gui.pngFilter);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(gui.pngFilter);
		boolean askAgain = true;
		while (askAgain) {
			askAgain = false;
			if (fc.showSaveDialog(gui) == JFileChooser.APPROVE_OPTION) {
				//a valid file was selected
				File f = fc.getSelectedFile();
				ExtensionFileFilter filter = (ExtensionFileFilter) fc.getFileFilter();
				String ext = null;
				String[] fileExts = filter.extensions;
				String s = f.getAbsolutePath();
				int i = s.lastIndexOf('.');  
				// i>0 ignores a dot at the very start; the extension is compared in lower case
				// against the filter's list.
				if (i>0) {  
					ext = s.substring(i+1).toLowerCase();  
				}
				if (ext == null) ext = "";
				boolean extOk = false;
				for (int j=0; j<fileExts.length; j++) {
					if (ext.equals(fileExts[j])) {
						extOk = true;
						break;
					}
				}
				if (!extOk) {
					// Example with png first in the list: 'mask' becomes 'mask.png', 'mask.jpg'
					// becomes 'mask.jpg.png', and 'mask.PNG' is kept as it is.
					s = s + "." + fileExts[0];
				}
				f = new File(s);
				// Putting the corrected file back into the chooser makes a reopened dialog show
				// that name.
				fc.setSelectedFile(f);
				if (f.exists()) {
					//confirm if overwrite
					int result = JOptionPane.showConfirmDialog(gui,
							f.toString() + " already exists.\nAre you sure you want to replace it?",
							"Save As",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Anything but Yes, closing the confirm box included, reopens the dialog.
					if (result != JOptionPane.YES_OPTION) askAgain = true;
				}
				if (!askAgain) {
					gui.maskFile = fc.getSelectedFile();
					gui.lastDirectory = fc.getCurrentDirectory();	
					//save the mask as a png
					try{
						ImageIO.write(gui.customShapePanel.createScaledCopy(), "png", gui.maskFile);					
					}
					catch (IOException ex) {
						JOptionPane.showMessageDialog(gui,
								"Error occurred while saving the mask.",
								"Mask saving error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
}
