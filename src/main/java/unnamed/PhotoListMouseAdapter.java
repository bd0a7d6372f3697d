package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public final class PhotoListMouseAdapter extends MouseAdapter {
	/**
	 * Constructs a new mouse adapter for the glyph list.<br>
	 * <br>
	 * 
	 * @param s
	 *            the parent GUI for which this adapter is associated
	 */
	public PhotoListMouseAdapter(ShapeCollageGUI s) {
		this.gui = s;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void mouseClicked(MouseEvent e) {
		// a double click appends the selection
		if (e.getClickCount() == 2) {
			this.gui.insertSymbol();
		}
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		// a right click selects the item under the pointer
		if (SwingUtilities.isRightMouseButton(e)) {
			// locationToIndex gives the nearest cell, or -1 on an empty list.
			int i = gui.symbolList.locationToIndex(e.getPoint());
			// An unselected item becomes the only selection; clicking a selected one keeps a
			// multiple selection.
			if (!gui.symbolList.isSelectedIndex(i)) {
				gui.symbolList.setSelectedIndex(i);
			}
		}
	}
}
