/*
 * Switches the GUI's language to Spanish on each action by calling setLanguage with the code "es"
 * and a null second argument.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class SpanishLanguageActionListener implements ActionListener {
	public SpanishLanguageActionListener(ShapeCollageGUI s2) {
		this.gui = s2;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void actionPerformed(ActionEvent arg0) {
		this.gui.setLanguage("es", null);
	}
}
