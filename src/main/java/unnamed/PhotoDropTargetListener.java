package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/**
 * A drop target listener that clears the photo list selection and switches the grid flag off
 * while something is dragged over the list.<br>
 * <br>
 */
public final class PhotoDropTargetListener implements DropTargetListener {
	private ShapeCollageGUI gui;

	public PhotoDropTargetListener(ShapeCollageGUI s) {
		this.gui = s;
	}

	@Override
	public final void dragEnter(DropTargetDragEvent dtde) {
		// showSelection stays off for the whole drag; dragOver sets it again on each move.
		this.gui.showSelection = false;
		this.gui.photoList.clearSelection();
	}

	@Override
	public final void dragExit(DropTargetEvent dte) {
		// Leaving or dropping turns the grid back on and clears the selection, ending the drag
		// state.
		this.gui.showSelection = true;
		this.gui.photoList.clearSelection();
	}

	@Override
	public final void dragOver(DropTargetDragEvent dtde) {
		this.gui.showSelection = false;
	}

	@Override
	public final void drop(DropTargetDropEvent dtde) {
		this.gui.showSelection = true;
		this.gui.photoList.clearSelection();
	}

	@Override
	public final void dropActionChanged(DropTargetDragEvent dtde) {
		// Do nothing.
	}
}
