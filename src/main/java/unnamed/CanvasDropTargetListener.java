package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

// DropTargetListener that tracks whether a drag is outside the target and clears the
//   photo list selection when a drag enters, exits or drops.
public final class CanvasDropTargetListener implements DropTargetListener {

  private ShapeCollageGUI gui;

  public CanvasDropTargetListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void dragOver(DropTargetDragEvent event) {
    // Any drag over the target marks it as inside again, even after an earlier exit.
    gui.showSelection = false;
  }
  public final void dragEnter(DropTargetDragEvent event) {
    gui.showSelection = false;
    gui.photoList.clearSelection();
  }
  public final void dragExit(DropTargetEvent event) {
    gui.showSelection = true;
    gui.photoList.clearSelection();
  }
  public final void drop(DropTargetDropEvent event) {
    // A drop counts as leaving the target, so the flag reads outside once the drag has ended.
    gui.showSelection = true;
    gui.photoList.clearSelection();
  }
  public final void dropActionChanged(DropTargetDragEvent event) { }
}
