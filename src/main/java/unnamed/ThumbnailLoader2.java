package unnamed;

import java.io.File;

import javax.swing.ImageIcon;

// Runnable that loads a thumbnail of a file and shows it, with the file name, on an
//   ImagePreview
final class ThumbnailLoader2 implements Runnable {
  
  private File file;
  private ImagePreview panel;  

  ThumbnailLoader2(ImagePreview panel, File file) {
    this.panel = panel;
    this.file = file;
  }

  public final void run() {
    // Loading may outlast the request, since a newer preview file can be set before it ends.
    try {
      //load a 100x100 thumbnail and apply its exif orientation
      ImageIcon icon = new ImageIcon(ImageUtils.applyExifRotation(
              ImageUtils.loadImageToSize(file, new int[]{100, 100}), file));
      // Already changed with another preview file and this one is not wanted anymore
      if (file != panel.previewFile) {
        // Logs both files when a finished thumbnail is discarded.
        System.out.println(file + " " + panel.previewFile);
        return;
      }

      String filename = panel.previewFile.getName();
      // Names over 15 characters become the first 12 plus "...", 15 in total; a 20-character name
      // shows as 12 characters and an ellipsis.
      if (filename.length() > 15) {
        filename = filename.substring(0, 12) + "...";
      }
      panel.setText(filename);
      panel.setIcon(icon);
    } catch (Exception e) {
      //ignore images that cannot be loaded
    }
  }
}
