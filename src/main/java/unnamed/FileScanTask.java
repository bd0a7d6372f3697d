package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The background task run when photos are added.
 * It checks whether each file is an image, and adds new images
 * to the list to be displayed. Folders are searched when
 * subfolders should be added.
 */
public final class FileScanTask implements Runnable
{
	/**
	 * Creates a new scan task.
	 * @param files The list of files that were added.
	 * @param recursive Whether subfolders should be added.
	 */
	public FileScanTask(ShapeCollageGUI gui, ArrayList files, boolean recursive) {
		this.gui = gui;
		this.files = files;
		this.recursive = recursive;
	}
	
	/** Invoked when this task is started. */
	public final void run() {
		// The list grows as folders are expanded, so size() is re-read on every pass. The caller's
		// list is modified. One folder holding three files makes it four long.
		for(int count = 0; count < files.size(); count++) {
			File file = (File) files.get(count);
			
			if(file == null || !file.exists()) continue;
			
			if(file.isDirectory()) {
				if(recursive) {
					File[] children = file.listFiles();
					if(children != null)
						files.addAll(Arrays.asList(children));
				}
			} else {
				String name = file.getName();
				
				// Check if file is an image
				boolean isImageFile = false;
				// The extension check ignores case, so "photo.JPG" qualifies. Names with no dot
				// are never added.
				int dot = name.lastIndexOf('.');
				if(dot != -1) {
					String ext = name.substring(dot + 1).toLowerCase();
					// Recognized image types
					if(ext.equals("bmp") || ext.equals("gif") || ext.equals("jpg") ||
					   ext.equals("jpeg") || ext.equals("jpe") || ext.equals("png") ||
					   ext.equals("tif") || ext.equals("tiff")) {
						isImageFile = true;
					}
				}
				
				if(isImageFile) {
					// imageList, photoFiles and pageList grow together under the imageList lock so
					// their indices stay aligned. A duplicate file skips the add and the
					// notifyAll.
					synchronized(gui.imageList) {
						if(!gui.imageList.contains(file)) {
							gui.imageList.add(file);
							gui.photoFiles.add(gui.placeholderIcon);
							gui.pageList.add(Integer.valueOf(0));
						} else {
							continue;
						}
						gui.imageList.notifyAll();
					}
					
					gui.photoListModel.addElement(new Integer(gui.photoListModel.size()));
					gui.photoList.repaint();
					gui.updatePhotoCount();
				}
			}
		}
		gui.updatePhotoCount();
		
		// If no photos remain, the back panel is shown in place of the list.
		if(!gui.photoListModel.isEmpty()) {
			gui.clearPhotosButton.setEnabled(true);
		} else {
			gui.backPanel.setVisible(true);
			gui.photoScrollPane.setVisible(false);
		}
	}
	
	private ArrayList files;
	private boolean recursive;
	
	private ShapeCollageGUI gui;
}
