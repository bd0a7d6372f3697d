/*
 * Each action event opens a fixed print page through the static openBrowser of ShapeCollageGUI,
 * needing no GUI instance.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class PrintLinkActionListener implements ActionListener {
	public PrintLinkActionListener(ShapeCollageGUI s) {
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		ShapeCollageGUI
				.openBrowser("http://www.photo-collage.example/shapecollage/print/");
	}
}
