package unnamed;

import javax.swing.AbstractListModel;

/**
 * An abstract list model for font styles.<br>
 * <br>
 */
public final class FontStyleListModel extends AbstractListModel {
	/**
	 * Order matches the switch in FontStyleSelectionListener: index 0 is plain through 3 bold
	 * italic.
	 */
	private String[] styles = { "Regular", "Italic", "Bold", "Bold Italic" };

	@Override
	public final int getSize() {
		return styles.length;
	}

	@Override
	public final Object getElementAt(int index) {
		return styles[index];
	}
}
