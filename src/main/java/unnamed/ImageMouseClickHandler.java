/*
 * Forwards each mouse click on the component it is attached to, along with the event, to
 * ShapeCollageGUI.onImageClick for its frame.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles image mouse click.
 */
public final class ImageMouseClickHandler extends MouseAdapter
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public ImageMouseClickHandler(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    @Override
    public final void mouseClicked(MouseEvent e)
    {
        ShapeCollageGUI.onImageClick(gui, e);
    }
}
