/*
 * Builds the main window and makes it visible when the runnable is run.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

public final class GuiLauncher implements Runnable {
	@Override
	public final void run() {

		ShapeCollageGUI frame = new ShapeCollageGUI();
		frame.setVisible(true);
	}
}
