/*
 * Applies the multithreading menu item's state. It sets the GUI's thread count to processorCount
 * when the item is selected and to 1 otherwise, wakes every thread waiting on photoFileList's
 * monitor when selected, and copies the new count to any current renderer.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action that toggles multithreading.
public final class ThreadingToggleAction implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public ThreadingToggleAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		gui.threadCount = gui.multithreadedItem.isSelected() ? gui.processorCount : 1;
		
		if (gui.multithreadedItem.isSelected())
		{
			// notifyAll must be called while holding the monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (gui.photoFileList)
			{
				gui.photoFileList.notifyAll();  // Wake the threads waiting on the lock.
			}
		}
		
		if (gui.workerTask != null)
			gui.workerTask.workerCount = gui.threadCount;
	}
}
