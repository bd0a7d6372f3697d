/*
 * File-chooser accessory that shows a preview of the file the user picks, loaded on a new thread
 * as a ThumbnailLoader2 given this label and the file. The constructor registers the label as a
 * property listener on the chooser. propertyChange clears the preview on a directory change and,
 * depending on whether multi-selection is on, reacts to single-file or multi-file selection
 * events. previewFile and selectedFiles carry state between events so the newly added file can be
 * found.
 */
package unnamed;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

public final class ImagePreview extends JLabel implements PropertyChangeListener{
	File previewFile = null;
	private JFileChooser chooser;
	private File[] selectedFiles = null;
	
	public ImagePreview(JFileChooser fc) {
		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
		setPreferredSize(new Dimension(110, 125));
		chooser = fc;
		chooser.addPropertyChangeListener(this);
		setText(" ");
		setIcon(null);
	}

	public final void propertyChange(PropertyChangeEvent e) {
		String propertyName = e.getPropertyName();

		if ("directoryChanged".equals(propertyName)) {
			previewFile = null;
			setText(" ");
			setIcon(null);
		}
		else if (!chooser.isMultiSelectionEnabled() && JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName)){
			previewFile = (File)e.getNewValue();
			loadPreview(previewFile);
		}
		else if (chooser.isMultiSelectionEnabled() && JFileChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(propertyName)){
			File[] newFiles = (File[])e.getNewValue();
			if (newFiles == null || newFiles.length <= 0) return;
			// This local shadows the field, so the comparison below checks the pick against the
			// file currently shown.
			File previewFile = null;
			if (selectedFiles == null || selectedFiles.length == 0) {
				previewFile = newFiles[0];
			}
			else {
				//preview the first file that was not selected before
				for (int i=0; i<newFiles.length; i++) {
					boolean newFile = true;
					for (int j=0; j<selectedFiles.length; j++) {
						if(selectedFiles[j].equals(newFiles[i])) {
							newFile=false;
							break;
						}
					}
					if (newFile) {
						previewFile = newFiles[i];
						break;
					}
				}
			}
			selectedFiles = newFiles;
			// Reloads only when the pick differs by reference from the shown file. Example: going
			// from {a,b} to {a,b,c} previews c, while going from {a,b,c} to {a,b} finds no new
			// file, so null is loaded and the preview clears.
			if (previewFile != this.previewFile) {
				this.previewFile = previewFile;
				loadPreview(previewFile);
			}
		}
	}

	private void loadPreview(File f) {
		setText(" ");
		setIcon(null);

		if (f != null) {
			// The loader thread starts only while the label is on screen; otherwise the preview
			// stays blank.
			if (isShowing()) {				
				(new Thread(new ThumbnailLoader2(this, f))).start();
			}
		}
	}
}
