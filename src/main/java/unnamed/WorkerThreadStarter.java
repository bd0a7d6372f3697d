/*
 * Launches gapY ThumbnailWorker threads, numbered from zero, each built with this starter and its
 * number. The loop returns without waiting for them.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

public final class WorkerThreadStarter implements Runnable {
	final ShapeCollageGUI gui;

	public WorkerThreadStarter(ShapeCollageGUI gui3) {
		this.gui = gui3;
	}

	@Override
	public final void run() {
		// Start one worker thread per index
		for (int i = 0; i < gui.gapY; i++) {
			new Thread(new ThumbnailWorker(this, i)).start();
		}
	}
}
