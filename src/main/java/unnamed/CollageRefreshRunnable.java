/*
 * Each run of this runnable calls checkForUpdates on the GUI it was built with.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

public final class CollageRefreshRunnable implements Runnable {
	private ShapeCollageGUI gui;

	public CollageRefreshRunnable(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	@Override
	public final void run() {
		this.gui.checkForUpdates();
	}
}
