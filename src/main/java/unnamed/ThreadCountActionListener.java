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
			// Multithreading uses gapY workers, and waiters on imageList are woken after the count
			// changes.
			gui.copies = gui.gapY;
			synchronized (gui.imageList) {
				gui.imageList.notifyAll();
			}
		} else {
			gui.copies = 1;
		}

		if (gui.collageModel != null) {
			// An existing collage model takes the new count as its workerCount.
			gui.collageModel.workerCount = gui.copies;
		}
	}
}
