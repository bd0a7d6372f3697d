/*
 * Prepares and shows the text-shape font dialog when its action fires, reading and writing state
 * on the shared GUI object. It selects the text shape and copies its text into the dialog. On the
 * first opening only, it loads the font families and fixes component sizes. Each time, it then
 * sets the size fields, selects the current family, refreshes the preview and centers the dialog
 * over the main window.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;

public final class FontDialogOpenListener implements ActionListener {

    private ShapeCollageGUI gui;

    /**
     * Creates the listener.
     * @param theGui the GUI
     */
    public FontDialogOpenListener(final ShapeCollageGUI theGui) {
        super();
        gui = theGui;
    }


    public final void actionPerformed(final ActionEvent e) {

        // select the text shape
        gui.textShapeRadio.setSelected(true);
        // Select the text shape first so the unit options refresh for it.
        gui.updateUnitOptions(true);

        // transfer the settings to the dialog
        gui.textInputField.setText(gui.textShapeField.getText());

        // load the font families the first time the dialog is opened
        if (gui.fontFamilies == null) {
            // A null fontFamilies marks the first opening; once the array is set, this block is
            // skipped on every later opening.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            gui.fontFamilies = ge.getAvailableFontFamilyNames();
            // Sorting is required because the current font's family is later located with a binary
            // search over this same array.
            Arrays.sort(gui.fontFamilies);
            gui.fontFamilyList.setListData(gui.fontFamilies);
            gui.fontFamilyCombo.setModel(new DefaultComboBoxModel<String>(gui.fontFamilies));

            gui.fontFamilyScroll.setMinimumSize(gui.fontFamilyScroll.getPreferredSize());
            gui.fontSizeField.setMinimumSize(gui.fontSizeField.getPreferredSize());
            gui.fontStyleScroll.setMinimumSize(gui.fontStyleScroll.getPreferredSize());
            gui.fontStyleScroll.setMaximumSize(gui.fontStyleScroll.getPreferredSize());
            // The combo width is capped at its maximum width, so long family names cannot widen it
            // past that limit, while the height stays at its preferred value.
            int comboWidth = Math.min(gui.fontFamilyCombo.getPreferredSize().width,
                    gui.fontFamilyCombo.getMaximumSize().width);
            Dimension comboSize = new Dimension(comboWidth, gui.fontFamilyCombo.getPreferredSize().height);
            gui.fontFamilyCombo.setPreferredSize(comboSize);
            gui.fontFamilyCombo.setMinimumSize(comboSize);
            // Repacking makes the dialog lay out again using the size limits just set.
            gui.textShapeDialog.pack();
        }

        gui.fontSizeField.setText(gui.paperSizesCurrent[3][0]);
        // The text size is left automatic only when the collage size is not manual and the size
        // unit combo is at index 3; toggleTextManualSize runs in both branches so the new toggle
        // state takes effect.
        if (!gui.collageSizeManualToggle.isSelected() && (gui.sizeUnitCombo.getSelectedIndex() == 3)) {
            gui.textManualToggle.setSelected(false);
            gui.toggleTextManualSize();
        } else {
            gui.textManualToggle.setSelected(true);
            gui.toggleTextManualSize();
        }

        // A family not found in the array gives a negative result, so the list falls back to the
        // first family.
        int fontIndex = Arrays.binarySearch(gui.fontFamilies, gui.textFont.getFamily());
        if (fontIndex > 0) {
            gui.fontFamilyList.setSelectedIndex(fontIndex);
        } else {
            gui.fontFamilyList.setSelectedIndex(0);
        }

        // The symbol list is filled lazily, only while its model is empty.
        if (gui.symbolList.getModel().getSize() == 0) {
            gui.updateSymbolList();
        }
        // Scrolls the chosen family into view and shows the input text in the current font before
        // the preview is redrawn.
        gui.fontFamilyList.ensureIndexIsVisible(gui.fontFamilyList.getSelectedIndex());
        gui.textInputField.setFont(gui.textFont);
        gui.updateTextPreview();

        // pop up the interface at the center of the main window
        gui.textShapeDialog.setLocationRelativeTo(gui);
        gui.textShapeDialog.setVisible(true);

    }

}
