/*
 * Wraps the GUI's update check as a Runnable, so it can be handed to a thread.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

public final class ServerConnectTask implements Runnable {

  private ShapeCollageGUI gui;
  
  public ServerConnectTask(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void run() {
    gui.checkForUpdates();
  }
}
