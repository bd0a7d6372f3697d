/*
 * Adds photos to the frame's shared list from a mixed list of File and String items. Directories
 * are expanded when recursion is on, files are kept only if they exist and have one of eight image
 * extensions, and strings are kept as given. Each new item is appended under the pendingItems lock
 * together with a default icon and a zero count, waiting threads are woken, and the list model and
 * count are refreshed. At the end, the go button or the drop hint is updated.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// Adds image files and strings to the list of photos.
public final class FileListLoader implements Runnable
{
    /** Whether to recursively traverse directories. **/
    private boolean recurseDirectories;

    /** List of items to add. */
    private ArrayList items;

    /** Parent frame. */
    private ShapeCollageGUI gui;

    /**
     * The given list is stored as is, and run appends directory contents to that same list.
     */
    public FileListLoader(ShapeCollageGUI gui, ArrayList items, boolean recurse)
    {
        this.gui = gui;
        this.items = items;
        this.recurseDirectories = recurse;
    }

    // Add the items in the list.
    public final void run()
    {
        // items.size() is read on every pass, so children appended below are visited later in this
        // loop, which walks nested folders breadth-first.
        for (int i = 0; i < items.size(); i++)
        {
            Object item = items.get(i);
            // Whether this item was actually added.
            boolean added = false;
            if (item instanceof File)
            {
                // Read the file.
                File file = (File)item;
                if (file == null)
                {
                    continue;
                }
                else if (file.exists() == false)
                {
                    continue;
                }
                else if (file.isDirectory())
                {
                  if (recurseDirectories)
                  {
                      File[] children = file.listFiles();
                      if (children != null)
                      {
                          items.addAll(Arrays.asList(children));
                      }
                  }
                  continue;
                }

                // Files without a dot in the name are skipped, and the extension check ignores
                // case, e.g. "IMG.JPG" matches jpg.
                String name = file.getName();
                int index = name.lastIndexOf('.');
                if (index == -1)
                {
                    continue;
                }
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
                    // pendingItems, icons and counts grow together under one lock, so equal
                    // indexes describe the same photo; notifyAll wakes any thread waiting on
                    // pendingItems.
                    synchronized (gui.pendingItems)
                    {
                        // Avoid duplicates.
                        if (gui.pendingItems.contains(file))
                        {
                            continue;
                        }
                        gui.pendingItems.add(file);
                        gui.icons.add(gui.defaultIcon);
                        gui.counts.add(Integer.valueOf(0));
                        gui.pendingItems.notifyAll();
                        added = true;
                    }
                }
            }
            else if (item instanceof String)
            {
                // Read the string.
                String string = (String)item;
                // Strings are checked for duplicates with equals against existing entries but are
                // not filtered by extension.
                synchronized (gui.pendingItems)
                {
                    // Avoid duplicates.
                    if (string == null || gui.pendingItems.contains(string))
                    {
                        continue;
                    }
                    gui.pendingItems.add(string);
                    gui.icons.add(gui.defaultIcon);
                    gui.counts.add(Integer.valueOf(0));
                    gui.pendingItems.notifyAll();
                    added = true;
                }
            }

            if (added)
            {
                // Each list row stores the model's size before the add, that is its own position;
                // e.g. the third row holds 2.
                gui.listModel.addElement(Integer.valueOf(gui.listModel.size()));
                ShapeCollageGUI.getFileList(gui).repaint();
                ShapeCollageGUI.updateCount(gui);
            }
        }

        ShapeCollageGUI.updateCount(gui);

        // An empty list after loading shows the drop hint and hides the drop panel; this method
        // only ever enables the go button, never disables it.
        if (!gui.listModel.isEmpty())
        {
            ShapeCollageGUI.getGoButton(gui).setEnabled(true);
        }
        else
        {
            ShapeCollageGUI.getDropHint(gui).setVisible(true);
            ShapeCollageGUI.getDropPanel(gui).setVisible(false);
        }
    }
}
