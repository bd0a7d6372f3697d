/*
 * Shows the About dialog. On each action it loads fixed HTML into the GUI's title editor, then
 * opens a modal option dialog over the GUI whose message is the GUI's about panel.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// Action that shows the About dialog.
public final class AboutAction implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public AboutAction(ShapeCollageGUI gui)
	{
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e)
	{
		gui.titleEditor.setText("<html><body style='font-family:Tahoma;'><center><p style='margin:0;font-size:24pt;font-weight:bold;color:#5174a1'>Shape Collage</p><p style='margin-top:0;font-size:14pt;font-weight:bold;color:#5174a1'>Version 2.0</p></center><div style='font-size:12pt'><p style='margin:18pt 0 3pt 0'>Author: Sam Sample</p><p style='margin:0 0 3pt 0'>E-mail: <a href='mailto:shapecollage@collage-maker.example'>shapecollage@collage-maker.example</a></p><p style='margin:0 0 18pt 0'>Web: <a href='http://www.collage-maker.example/shapecollage'>www.collage-maker.example/shapecollage</a>&nbsp;&nbsp;&nbsp;</p>Copyright (c) 2008</div></body>");
		
		// Display the dialog.
		Object[] choices = {"Close"};
		// The one-entry choices array replaces the standard buttons, so the dialog shows a single
		// Close button. The call blocks until the dialog closes, and its return value is ignored.
		JOptionPane.showOptionDialog(gui, gui.aboutPanel, "About Shape Collage", JOptionPane.OK_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
	}
}
