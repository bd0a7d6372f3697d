/*
 * Forwards each mouse press on the component it is attached to ShapeCollageGUI.onImagePressed for
 * its frame, without passing the event.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles image mouse press.
 */
public final class ImageMousePressHandler extends MouseAdapter
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public ImageMousePressHandler(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    @Override
    public final void mousePressed(MouseEvent e)
    {
        ShapeCollageGUI.onImagePressed(gui);
    }
}
