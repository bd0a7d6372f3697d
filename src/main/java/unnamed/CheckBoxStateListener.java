/*
 * Copies the watch-layout checkbox state into the running worker task's livePreview flag whenever
 * the checkbox fires. When there is no worker task, the click changes nothing here.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class CheckBoxStateListener implements ActionListener {

    private ShapeCollageGUI gui;

    public CheckBoxStateListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        if (gui.workerTask != null)
            gui.workerTask.livePreview = gui.watchLayoutCheck.isSelected();
    }
}
