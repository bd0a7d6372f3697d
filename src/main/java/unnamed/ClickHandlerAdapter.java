package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// MouseAdapter that tells GUI to handle user clicking to select a photo
public final class ClickHandlerAdapter extends MouseAdapter {
    private ShapeCollageGUI gui;
    
    public ClickHandlerAdapter(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        // Any click, of any button or count, opens the background photo chooser.
        gui.chooseBackgroundPhoto();
    }
}
