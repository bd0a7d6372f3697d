/*
 * Starts one ThumbnailLoader thread per processorCount, each given this task and its index t from
 * 0; a count of zero starts none.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

// Runnable that spawns loader threads
public final class ThreadStartTask implements Runnable {

  final ShapeCollageGUI gui;
  
  public ThreadStartTask(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void run() {
    for (int t = 0; t < gui.processorCount; t++) {
      new Thread(new ThumbnailLoader(this, t)).start();
    }
  }
}
