package unnamed;

import java.io.File;

import javax.swing.ImageIcon;

final class ThumbnailLoadTask implements Runnable
{
	ThumbnailLoadTask(ImagePreview label, File file) {
		this.label = label;
		this.file = file;
	}
	
	public final void run() {
		// The file is compared by identity, so a thumbnail finished after another file was picked
		// is dropped. Load errors leave the label unchanged.
		try {
			// Load it at a small size
			ImageIcon icon = new ImageIcon(ImageTools.applyOrientation(ImageTools.loadFitted(file, new int[] {100, 100}), file));
			
			// If this was still the selected file, then show the thumbnail
			if(file == label.previewFile) {
				String fileName = label.previewFile.getName();
				// Names longer than 15 characters are cut to 12 plus "...", which is 15 in total.
				if(fileName.length() > 15)
					fileName = fileName.substring(0, 12) + "...";
				
				label.setText(fileName);
				label.setIcon(icon);
			} else {
				System.out.println(file + " " + label.previewFile);
			}
		} catch(Exception e) {
		}
	}

	private ImagePreview label;
	private File file;
}
