/*
 * Focus adapter whose focus-gained handler takes no action, so focus changes have no effect here.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public final class WidthFieldFocusListener extends FocusAdapter {
    @Override
    public final void focusGained(FocusEvent e) {
    }
}
