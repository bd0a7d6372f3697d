package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Cursor;
import java.io.File;
import java.util.Iterator;
import java.util.List;

// Opens the first image file of a list of files.
public final class ImageFileLoader implements Runnable
{
  /** Parent frame. */
  private ShapeCollageGUI gui;

  /** List of files to look through. */
  private List files;

  public ImageFileLoader(ShapeCollageGUI gui, List files)
  {
    this.gui = gui;
    this.files = files;
  }

  /**
   * Open the first image file in the list.
   */
  public final void run()
  {
    // Opens only the first file whose lower-cased extension is in the list below. Null entries and
    // names without a dot are skipped. The cursor is reset even when nothing matched.
    for (Iterator iter = files.iterator(); iter.hasNext(); )
    {
      File file = (File)iter.next();
      if (file != null)
      {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index != -1)
        {
          String extension = name.substring(index + 1).toLowerCase();
          if (extension.equals("bmp")
            || extension.equals("gif")
            || extension.equals("jpg")
            || extension.equals("jpeg")
            || extension.equals("jpe")
            || extension.equals("png")
            || extension.equals("tif")
            || extension.equals("tiff"))
          {
            ShapeCollageGUI.openImageFile(gui, file);
            break;
          }
        }
      }
    }

    // Reset the cursor.
    gui.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
