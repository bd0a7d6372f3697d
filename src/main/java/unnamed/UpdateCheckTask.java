package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Asks the server for the current version, and tells the user if
 * the server could not be reached or this version is the current one.
 */
final class UpdateCheckTask implements Runnable
{

	UpdateCheckTask(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	public final void run() {
		// This runs off the event thread. A null result means the server could not be reached.
		String version = gui.checkForUpdates();
		
		ImageIcon dialogIcon = new ImageIcon(getClass().getResource("/ca/rentatec/shapecollage/ShapeCollageIcon48.png"));
		if(version == null) {
			JOptionPane.showMessageDialog(gui.statusPanel.getParent(), ShapeCollageGUI.messages.getString("Error_connecting_to_server"),
										  ShapeCollageGUI.messages.getString("Update") + "Shape Collage", JOptionPane.INFORMATION_MESSAGE,
										  dialogIcon);
		}
		
		// Only an exact "2.0" reply shows a message, and any other version shows nothing here. It
		// must match the version in the about text.
		if("2.0".equals(version)) {
			JOptionPane.showMessageDialog(gui.statusPanel.getParent(), "This version of Shape Collage (2.0) is the current version.",
										  ShapeCollageGUI.messages.getString("Update") + "Shape Collage", JOptionPane.INFORMATION_MESSAGE,
										  dialogIcon);
		}
	}
	
	private ShapeCollageGUI gui;
}
