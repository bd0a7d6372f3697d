/*
 * Adjusts the photo list's context menu just before it shows. The rotate items and their separator
 * need a selection, and the clear item and its separator need a non-empty list. The remove item
 * needs a selection and gets a singular or plural label.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class PhotoPopupMenuListener implements PopupMenuListener {
	public PhotoPopupMenuListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void popupMenuCanceled(PopupMenuEvent e) {

	}

	@Override
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

	}

	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		boolean empty = this.gui.photoListModel.isEmpty();
		boolean noSelection = this.gui.photoList.isSelectionEmpty();
		this.gui.popupSeparator1.setVisible(!noSelection);
		this.gui.rotateLeftItem.setVisible(!noSelection);
		this.gui.rotateRightItem.setVisible(!noSelection);
		this.gui.popupSeparator2.setVisible(!empty);
		this.gui.clearListItem.setVisible(!empty);
		noSelection = this.gui.photoList.isSelectionEmpty();
		this.gui.removePhotosItem.setVisible(!noSelection);
		if (!noSelection) {
			int[] selectionIndices = this.gui.photoList.getSelectedIndices();
			// One selected row, or a null index array, gives the singular label; two or more rows
			// give the plural.
			if (selectionIndices == null || selectionIndices.length <= 1) {
				this.gui.removePhotosItem.setText(ShapeCollageGUI.messages
						.getString("Remove_Photo"));
			} else {
				this.gui.removePhotosItem.setText(ShapeCollageGUI.messages
						.getString("Remove_Photos"));
			}
		}
	}
}
