/*
 * Focus listener that ignores gained focus and inherits an empty focus-lost handler.
 */
package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public final class NoOpFocusAdapter2 extends FocusAdapter {

    @Override
    public final void focusGained(final FocusEvent e) {
        // intentionally does nothing
    }

}
