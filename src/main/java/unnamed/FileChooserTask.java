package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Cursor;

import javax.swing.JFileChooser;

// Takes the file selected in a file chooser.
public final class FileChooserTask implements Runnable
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    /** The file chooser to get the selected file from. */
    private JFileChooser chooser;

    public FileChooserTask(ShapeCollageGUI gui, JFileChooser chooser)
    {
        this.gui = gui;
        this.chooser = chooser;
    }

    /**
     * Adds the chosen file, clears the pending selection and selects the first row. It then
     * restores the default cursor and records the chooser's current directory in
     * gui.currentDirectory.
     */
    public final void run()
    {
        ShapeCollageGUI.addItem(gui, (Object) chooser.getSelectedFile());
        gui.pendingSelection = null;
        ShapeCollageGUI.getList(gui).setSelectedIndex(0);
        ShapeCollageGUI.getFrame(gui).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        gui.currentDirectory = chooser.getCurrentDirectory();
    }
}
