package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class PhotoPopupMenuListener implements PopupMenuListener {
	public PhotoPopupMenuListener(ShapeCollageGUI s6) {
		this.gui = s6;
	}

	private ShapeCollageGUI gui;

	@Override
	public final void popupMenuCanceled(PopupMenuEvent arg0) {

	}

	@Override
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {

	}

	@Override
	public final void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
		// Items are shown or hidden each time the popup opens, from the current list state.
		boolean empty = this.gui.photoListModel.isEmpty();
		boolean noSelection = this.gui.photoList.isSelectionEmpty();
		// Selection-dependent items hide when nothing is selected; the clear entries hide only on
		// an empty list.
		this.gui.popupSeparator.setVisible(!noSelection);
		this.gui.recentMenuItem.setVisible(!noSelection);
		this.gui.preferencesMenuItem.setVisible(!noSelection);
		this.gui.contextSeparator.setVisible(!empty);
		this.gui.clearListItem.setVisible(!empty);
		noSelection = this.gui.photoList.isSelectionEmpty();
		this.gui.importMenuItem.setVisible(!noSelection);
		if (!noSelection) {
			int[] selectionIndices = this.gui.photoList.getSelectedIndices();
			// One selected photo, or no indices reported, gets the singular removal label.
			if (selectionIndices == null || selectionIndices.length <= 1) {
				this.gui.importMenuItem.setText(ShapeCollageGUI.messages
						.getString("Remove_Photo"));
			} else {
				this.gui.importMenuItem.setText(ShapeCollageGUI.messages
						.getString("Remove_Photos"));
			}
		}
	}
}
