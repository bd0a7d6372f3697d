/*
 * Ignores focus events: its focus-gained override is empty, as is the inherited focus-lost
 * handler.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public final class NoOpFocusListener2 extends FocusAdapter {
    @Override
    public final void focusGained(final FocusEvent e) {
        // intentionally does nothing
    }
}
