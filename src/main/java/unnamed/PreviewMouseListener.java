package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A class for handling mouse events, which passes the component
 * under the mouse to the GUI and clears it when the mouse leaves.
 */
public final class PreviewMouseListener extends MouseAdapter
{
	/** 
	 * Sets the GUI that this class is for.
	 * @param gui The GUI that this listener belongs to.
	 */
	public PreviewMouseListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Shows the message for a component when the mouse enters.
	 * @param e The event that describes the component which the
	 * mouse just entered.
	 */
	@Override
	public final void mouseEntered(MouseEvent e) {
		// The hovered component itself is passed, and the GUI picks the message for it.
		gui.setStatusTooltip(e.getSource());
	}
	
	/**
	 * Clears the message when the mouse no longer hovers over the component.
	 * @param e The event that describes the component which the
	 * mouse just exited.
	 */
	@Override
	public final void mouseExited(MouseEvent e) {
		// Null clears the message, so leaving any component with this listener empties the shown
		// text.
		gui.setStatusTooltip(null);
	}
	
	private ShapeCollageGUI gui;
}
