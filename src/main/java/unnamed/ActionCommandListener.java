/*
 * Forwards every action event it receives to ShapeCollageGUI.onActionCommand for the frame it was
 * created with, ignoring the event itself.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ActionCommandListener implements ActionListener
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public ActionCommandListener(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e)
    {
        ShapeCollageGUI.onActionCommand(gui);
    }
}
