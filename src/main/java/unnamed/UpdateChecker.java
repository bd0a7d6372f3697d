/*
 * Fetches the latest version string through the frame and reports the result in a dialog that uses
 * a bundled 48-pixel icon. A null result shows a connection-error message. A result equal to the
 * fixed version string it compares against shows the current-version message, with %0 replaced by
 * that version. Any other result produces no dialog here.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

// Reports the result of the update check.
public final class UpdateChecker implements Runnable
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public UpdateChecker(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    public final void run()
    {
        String version = ShapeCollageGUI.fetchVersion(gui);
        ImageIcon icon = new ImageIcon(getClass().getResource("/ca/example/shapecollage/ShapeCollageIcon48.png"));
        if (version == null)
        {
            Object[] options = { ShapeCollageGUI.getMessages().getString("OK") };
            JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                ShapeCollageGUI.getMessages().getString("Error_connecting_to_server"),
                ShapeCollageGUI.getMessages().getString("Update") + "Shape Collage",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                icon, options, options[0]);
        }
        // The two checks are separate ifs, but a null version never equals the fixed string, so at
        // most one dialog appears.
        if ("2.5".equals(version))
        {
            Object[] options = { ShapeCollageGUI.getMessages().getString("OK") };
            JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                ShapeCollageGUI.getMessages().getString("Current_version").replaceAll("%0", "2.5"),
                ShapeCollageGUI.getMessages().getString("Update") + "Shape Collage",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                icon, options, options[0]);
        }
    }
}
