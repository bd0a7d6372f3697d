/*
 * Sets the GUI's thread count from the multithreading menu item, either one or processorCount. It
 * then copies the count into the current worker task if one exists.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ThreadCountActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public ThreadCountActionListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {

		if (gui.multithreadedItem.isSelected()) {
			// Multithreading uses processorCount workers, and waiters on photoFileList are woken after the
			// count changes.
			gui.threadCount = gui.processorCount;
			synchronized (gui.photoFileList) {
				gui.photoFileList.notifyAll();
			}
		} else {
			gui.threadCount = 1;
		}

		// The null check lets the count change before any worker task exists.
		if (gui.workerTask != null) {
			gui.workerTask.workerCount = gui.threadCount;
		}
	}
}
