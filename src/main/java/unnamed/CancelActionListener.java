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
        ShapeCollageGUI o;
        // The create button doubles as cancel. While its label equals cancelButtonText, a yes on
        // the dialog cancels the worker; otherwise a collage starts.
        if ((o = gui).previewButton.getText().equals(o.cancelLabel)) {
            // 0 is YES_NO_OPTION and 3 is QUESTION_MESSAGE.
            if (JOptionPane.showConfirmDialog(o, "Are you sure you want to cancel?", "Cancel", 0, 3)
                    == JOptionPane.YES_OPTION)
                if (o.workerTask != null)
                    o.workerTask.setCancelled(true);
        } else
            o.startCollage(false);
    }
}
