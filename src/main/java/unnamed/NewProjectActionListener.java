/*
 * Starts a new project: if photos are listed it asks first, then clears the photos, preview icon,
 * state and status text.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public final class NewProjectActionListener implements ActionListener {
	private ShapeCollageGUI gui;

	public NewProjectActionListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// An empty list skips the dialog by short-circuit. Otherwise only a yes answer proceeds,
		// since OK_OPTION and YES_OPTION share one value.
		if (gui.photoFileList.size() <= 0
				|| JOptionPane.showConfirmDialog(this.gui,
						ShapeCollageGUI.messages
								.getString("New_project_message"),
						ShapeCollageGUI.messages.getString("New_Project"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
			// Clear the photo list
			gui.clearAllPhotos();
			// Cleans the preview panel
			this.gui.dropHintLabel.setIcon(null);
			this.gui.resetState(" ");
			this.gui.statusLabel.setText(" ");
		}
	}
}
