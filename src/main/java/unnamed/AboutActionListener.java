package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * The action listener that shows the about dialog.
 */
public final class AboutActionListener implements ActionListener
{
	/** Creates an action listener for the about button. */
	public AboutActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	/**
	 * Opens the about dialog when the button is clicked.
	 * @param e The button clicked event.
	 */
	public final void actionPerformed(ActionEvent e) {
		// The about text is rebuilt as HTML on every click. Its version must match the one
		// UpdateCheckTask compares against.
		gui.titleEditor.setText("<html><body style='font-family:Tahoma;'><center>"
							 + "<p style='margin:0;font-size:24pt;font-weight:bold;color:#5174a1'>Shape Collage</p>"
							 + "<p style='margin-top:0;font-size:14pt;font-weight:bold;color:#5174a1'>Version 2.1</p>"
							 + "</center>"
							 + "<div style='font-size:12pt'><p style='margin:18pt 0 3pt 0'>Author: Sam Example</p>"
							 + "<p style='margin:0 0 3pt 0'>E-mail: <a href='mailto:contact@collage-app.example'>contact@collage-app.example</a></p>"
							 + "<p style='margin:0 0 18pt 0'>Web: <a href='http://www.collage-app.example/shapecollage'>www.collage-app.example/shapecollage</a>&nbsp;&nbsp;&nbsp;</p>"
							 + "Copyright (c) 2009</div></body>");
		
		Object[] options = new Object[] {ShapeCollageGUI.messages.getString("Close")};
		
		// aboutPanel is the dialog body. There is a single Close button, so the returned choice is
		// not used.
		JOptionPane.showOptionDialog(gui, gui.aboutPanel, ShapeCollageGUI.messages.getString("About")+"Shape Collage",
									 JOptionPane.YES_OPTION, JOptionPane.PLAIN_MESSAGE, null,
									 options, options[0]);
	}
	
	private ShapeCollageGUI gui;
}
