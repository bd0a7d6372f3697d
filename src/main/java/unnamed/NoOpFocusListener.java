package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

// FocusAdapter that does nothing when focus is gained
public final class NoOpFocusListener extends FocusAdapter {

  /**
   * Focus gain has no effect, the same as NoOpFocusAdapter.
   */
  @Override
  public final void focusGained(FocusEvent event) { }
}
