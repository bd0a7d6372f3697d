/*
 * Hyperlink listener that passes the URL of an activated link, as external-form text, to the
 * static ShapeCollageGUI.openBrowser; other event types are ignored.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HyperlinkOpener implements HyperlinkListener {
	public HyperlinkOpener(ShapeCollageGUI gui) {}
	public final void hyperlinkUpdate(HyperlinkEvent e) {
		if(e.getEventType()== HyperlinkEvent.EventType.ACTIVATED){
			ShapeCollageGUI.openBrowser(e.getURL().toExternalForm());
		}
	}
}
