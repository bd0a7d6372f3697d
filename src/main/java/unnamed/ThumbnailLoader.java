package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * One of several background workers sharing gui.currentIndex. Each takes the next unloaded file,
 * loads it with maxSize 100 by 100, and stores the thumbnail at the file's current list position.
 */
final class ThumbnailLoader implements Runnable {
	private int workerIndex;
	private ThreadStartTask owner;


	ThumbnailLoader(ThreadStartTask owner, int index) {
		this.owner = owner;
		workerIndex = index;
	}

	public final void run() {
		//preload the thumbnails in the background
		ImageIcon icon = null;
		File f = null;
		int[] maxSize = {100, 100};
		while (true) {
			//get the next unloaded thumbnail
			synchronized (owner.gui.photoFileList) {
				// if idle, and there are indices remaining to load, and this thread needs to do work, continue loading,
				// otherwise wait for the list of image files to be updated
				if (owner.gui.idle && owner.gui.photoFileList.size() > owner.gui.currentIndex && workerIndex < owner.gui.threadCount) {
					// Read and advanced under the photoFileList lock so no two workers take the same
					// file.
					f = (File) owner.gui.photoFileList.get(owner.gui.currentIndex++);
				}
				else {
					try {
						synchronized (owner.gui.photoFileList) {
							owner.gui.photoFileList.wait();
						}
					}
					catch (InterruptedException ex) {
					}
					continue;
				}
			}
			
			// get the image
			try {
				// Loading runs outside the lock; any exception leaves the file without a
				// thumbnail.
				icon = new ImageIcon(ImageUtils.applyExifRotation(ImageUtils.loadImageToSize(f, maxSize), f));
			}
			catch (Exception ex) {
				//just ignore the file
				icon = null;
			}
			//cache the thumbnail
			if (icon != null) {
				synchronized (owner.gui.photoFileList) {
					// Looked up again by file, because the list may shift while the image loads.
					int index = owner.gui.photoFileList.indexOf(f);
					//a  file may have been manually removed from the list
					if (index != -1) {
						
						// if this one is already rotated...
						Integer degreeClockwise;
						int clockwise;
						// A stored non-zero rotation in degrees is applied to the new thumbnail,
						// e.g. 90 becomes pi/2 radians.
						if (owner.gui.photoRotations.get(index) != null  // check for null before unboxing
								&& 0 != (degreeClockwise = (Integer)owner.gui.photoRotations.get(index)) ) {
							// turn it
							clockwise = degreeClockwise.intValue();
							icon = new ImageIcon(ImageUtils.rotateImage((BufferedImage)icon.getImage(), ((double)clockwise)*Math.PI/180.0));
						}
						
						//cache the thumbnail and preview it if the first image
						owner.gui.photoIcons.set(index, icon);
						// Also refreshes the preview when this file is the one selected in the
						// list.
						if (index == 0 || index == owner.gui.photoList.getSelectedIndex()) owner.gui.updatePreview();
					}
				}
				owner.gui.photoList.repaint();
			}
		}
	}
}
