package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class ListMouseListener extends MouseAdapter {
    private ShapeCollageGUI gui;

    public ListMouseListener(ShapeCollageGUI gui) {
        super();
        this.gui = gui;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // A double click inserts the symbol; single clicks are left to the list's own selection
        // handling.
        if (e.getClickCount() == 2) {
            gui.insertSymbol();
        }
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // A right click selects the row under the pointer unless it is already selected, so an
        // existing multi-selection is kept.
        if (SwingUtilities.isRightMouseButton(e)) {
            int i = gui.symbolList.locationToIndex(e.getPoint());
            if (!gui.symbolList.isSelectedIndex(i))
                gui.symbolList.setSelectedIndex(i);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        // Where the popup opens on the press, the press never arrives here; the release selects
        // the row before an item of the popup can act.
        mousePressed(e);
    }
}
