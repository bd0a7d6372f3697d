/*
 * Each action event calls the static openBrowser of ShapeCollageGUI with a fixed collages page
 * address, so no GUI instance is needed.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CollagesLinkActionListener implements ActionListener {
	public CollagesLinkActionListener(ShapeCollageGUI gui) {
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		ShapeCollageGUI
				.openBrowser("http://www.photo-collage.example/shapecollage/collages.html");
	}
}
