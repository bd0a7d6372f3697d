/*
 * Prepares the photo list's context menu each time it is about to appear. It first makes sure the
 * row under a right-click is selected, then shows or hides items by whether any photos exist and
 * whether any are selected. It reads the GUI's list and menu items directly and keeps no state of
 * its own.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class PopupMenuStateListener implements PopupMenuListener
{
	private ShapeCollageGUI gui;
	
	public PopupMenuStateListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void popupMenuCanceled(PopupMenuEvent evt)
	{}
	
	public final void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
	{}
	
	public final void popupMenuWillBecomeVisible(PopupMenuEvent evt)
	{
		// Where the popup opens during the right-button press, RightClickSelectListener never sees
		// that press: it selects the row under the pointer here, before the items are chosen.
		final AWTEvent press = EventQueue.getCurrentEvent();
		if (press instanceof MouseEvent && press.getSource() == gui.photoList)
			new RightClickSelectListener(gui).mousePressed((MouseEvent)press);
		
		// Clear and its separator appear only when photoFileList holds at least one photo.
		final boolean addedPhotos = !gui.photoFileList.isEmpty();
		final boolean selectedPhotos= !gui.photoList.isSelectionEmpty();
		gui.rotateLeftItem.setVisible(selectedPhotos);
		gui.rotateRightItem.setVisible(selectedPhotos);
		gui.popupSeparator2.setVisible(selectedPhotos);
		gui.clearListItem.setVisible(addedPhotos);
		gui.popupSeparator1.setVisible(addedPhotos);
		
		// dynamically change 'Remove' menu item
		final boolean selected = !gui.photoList.isSelectionEmpty();
		gui.removePhotosItem.setVisible(selected);
		if (selected)
		{
			final int[] selectionIndices= gui.photoList.getSelectedIndices();
			// One selected row, or a null result, takes the singular label; two or more take the
			// plural.
			if (selectionIndices == null ||
				selectionIndices.length <= 1)
			{
				gui.removePhotosItem.setText("Remove Photo");
			}
			else
			{
				gui.removePhotosItem.setText("Remove Photos");
			}
		}
	}
}
