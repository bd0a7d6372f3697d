package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// TextChangeListener - listens for text field changes and refreshes the text preview
//   when text is inserted or removed.
public final class TextChangeListener implements DocumentListener {

  private ShapeCollageGUI gui;

  public TextChangeListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }
  /**
   * Attribute-only changes leave the text as it was, so the preview is not refreshed.
   */
  public final void changedUpdate(DocumentEvent event) { }
  /**
   * Both removal and insertion rebuild the whole preview, not only the changed range.
   */
  public final void removeUpdate(DocumentEvent event) {
    gui.updateTextPreview();
  }
  public final void insertUpdate(DocumentEvent event) {
    gui.updateTextPreview();
  }
}
