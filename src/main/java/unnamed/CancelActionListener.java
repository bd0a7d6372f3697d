package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public final class CancelActionListener implements ActionListener {

    private ShapeCollageGUI gui;

    public CancelActionListener(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    public final void actionPerformed(ActionEvent e) {
        // The preview button doubles as cancel. While its label equals cancelLabel, a yes on
        // the dialog cancels the worker; otherwise a collage starts.
        if (gui.previewButton.getText().equals(gui.cancelLabel)) {
            if (JOptionPane.showConfirmDialog(gui, "Are you sure you want to cancel?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                    == JOptionPane.YES_OPTION)
                if (gui.workerTask != null)
                    gui.workerTask.setCancelled(true);
        } else
            gui.startCollage(false);
    }
}
