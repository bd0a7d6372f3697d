package unnamed;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

// FocusAdapter that does nothing when focus is gained
public final class NoOpFocusAdapter extends FocusAdapter {

  /**
   * The default body is overridden with another empty one; focus gain is ignored.
   */
  @Override
  public final void focusGained(FocusEvent event) { }
}
