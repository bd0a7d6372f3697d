package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Action that runs an UpdateCheckTask on a new thread.
public final class GenerateAction implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public GenerateAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		// Each click starts a separate thread, so the event thread is not held up while it runs.
		Thread t = new Thread(new UpdateCheckTask(gui));
		t.start();
	}
}
