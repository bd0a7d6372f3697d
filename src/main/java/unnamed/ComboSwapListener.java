package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ComboSwapListener implements ActionListener {

    private ShapeCollageGUI gui;


    public ComboSwapListener(final ShapeCollageGUI theGUI) {
        super();
        gui = theGUI;
    }


    public final void actionPerformed(final ActionEvent e) {

        int target = gui.photoSizeUnitCombo.getSelectedIndex();

        // stash old text
        String currentText = gui.photoSizeField.getText();
        // Save the edited text under the old index before the field is overwritten, or edits are
        // lost.
        gui.photoSizeCurrent[gui.sizeIndex] = currentText;

        // replace with new text
        gui.photoSizeField
                .setText(gui.photoSizeCurrent[target]);

        // register the tooltip for the selected size
        gui.tooltips.put(gui.photoSizeField, gui.photoSizeTooltips[target]);

        // set current size
        gui.sizeIndex = target;

    }
}
