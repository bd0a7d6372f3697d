/*
 * Forwards each change event it receives, along with the event, to
 * ShapeCollageGUI.onPreviewChanged for the frame it was created with.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class PreviewChangeListener implements ChangeListener
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    public PreviewChangeListener(ShapeCollageGUI gui)
    {
        this.gui = gui;
    }

    public final void stateChanged(ChangeEvent e)
    {
        ShapeCollageGUI.onPreviewChanged(gui, e);
    }
}
