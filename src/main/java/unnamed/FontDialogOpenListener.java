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

        // turn sizes to manual
        gui.manualToggle.setSelected(true);
        // Select manual sizing first so the unit options refresh for manual mode.
        gui.updateUnitOptions(true);

        // transfer the settings to the dialog
        gui.textPreview.setText(gui.textInput.getText());

        // load the font families the first time the dialog is opened
        if (gui.fontFamilies == null) {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            gui.fontFamilies = ge.getAvailableFontFamilyNames();
            // Sorted so the binary search on the current family below is valid.
            Arrays.sort(gui.fontFamilies);
            gui.fontList.setListData(gui.fontFamilies);
            gui.fontCombo.setModel(new DefaultComboBoxModel<String>(gui.fontFamilies));

            // Pin minimum sizes to preferred so the layout cannot squeeze these fields.
            gui.fontNameField.setMinimumSize(gui.fontNameField.getPreferredSize());
            gui.fontSizeField.setMinimumSize(gui.fontSizeField.getPreferredSize());
            gui.fontSizeSpinner.setMinimumSize(gui.fontSizeSpinner.getPreferredSize());
            gui.fontSizeSpinner.setMaximumSize(gui.fontSizeSpinner.getPreferredSize());
            // Cap the width at the combo's maximum so a long family name cannot widen the dialog.
            int maxFontWidth = Math.min(gui.fontCombo.getPreferredSize().width,
                    gui.fontCombo.getMaximumSize().width);
            Dimension maxFontSize = new Dimension(maxFontWidth, gui.fontCombo.getPreferredSize().height);
            gui.fontCombo.setPreferredSize(maxFontSize);
            gui.fontCombo.setMinimumSize(maxFontSize);
            // Repack once so the dialog takes on the new sizes.
            gui.fontDialog.pack();
        }

        gui.paperSizeField.setText(gui.paperSizesCurrent[3][0]);
        if (!gui.autoSizeToggle.isSelected() && (gui.unitCombo.getSelectedIndex() == 3)) {
            gui.textManualSizeToggle.setSelected(false);
            gui.toggleTextManualSize();
        } else {
            gui.textManualSizeToggle.setSelected(true);
            gui.toggleTextManualSize();
        }

        int fontIndex = Arrays.binarySearch(gui.fontFamilies, gui.uiFont.getFamily());
        // A negative result means the family is absent; that and index 0 both select the first
        // entry.
        if (fontIndex > 0) {
            gui.fontList.setSelectedIndex(fontIndex);
        } else {
            gui.fontList.setSelectedIndex(0);
        }

        // Filled only while empty, so later openings keep the existing list.
        if (gui.fontSelector.getModel().getSize() == 0) {
            gui.updateFontList();
        }
        gui.fontList.ensureIndexIsVisible(gui.fontList.getSelectedIndex());
        gui.textPreview.setFont(gui.uiFont);
        gui.updateTextPreview();

        // pop up the interface at the center of the main window
        gui.fontDialog.setLocationRelativeTo(gui);
        gui.fontDialog.setVisible(true);

    }

}
