/*
 * Forwards each mouse click on the component it is attached to, along with the event, to
 * ShapeCollageGUI.onListClick for its frame.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles list mouse click.
 */
public final class ListMouseClickHandler extends MouseAdapter
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public ListMouseClickHandler(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    @Override
    public final void mouseClicked(MouseEvent e)
    {
        ShapeCollageGUI.onListClick(gui, e);
    }
}
