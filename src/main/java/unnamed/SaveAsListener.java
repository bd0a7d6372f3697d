package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action handler that calls handleCreateOrCancel on the GUI for every event, with the layout of
 * the last Create kept, so the same collage goes to the newly chosen file. A Save As that starts
 * no run leaves the layout flag as it was.
 */
public final class SaveAsListener implements ActionListener {
	private ShapeCollageGUI gui;

	public SaveAsListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		boolean reuse = gui.canReuseLayout;
		gui.canReuseLayout = true;
		gui.handleCreateOrCancel();
		// No run started (the save was cancelled or refused), so the next Create lays out as before.
		if (gui.idle)
			gui.canReuseLayout = reuse;
	}
}
