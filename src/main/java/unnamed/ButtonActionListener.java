/*
 * Forwards every action event it receives to ShapeCollageGUI.onButton for the frame it was created
 * with; the event object is not passed on.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ButtonActionListener implements ActionListener
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public ButtonActionListener(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e)
    {
      ShapeCollageGUI.onButton(gui);
    }
}
