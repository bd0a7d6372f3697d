package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// ActionListener that resets all options in the UI to their defaults
public final class RestoreDefaultsListener implements ActionListener {

  private ShapeCollageGUI gui;
  
  public RestoreDefaultsListener(ShapeCollageGUI gui) {
    this.gui = gui;
  }

  public final void actionPerformed(ActionEvent event) {

    /*ask for confirmation*/
    int answer = JOptionPane.showConfirmDialog(
            gui, "Are you sure you want to restore all the default options?",
            "Restore to default options", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);

    // Any answer but yes, including closing the dialog, leaves every option unchanged.
    if (answer == JOptionPane.YES_OPTION) {

      /*default mode*/
      gui.allPhotosRadio.setSelected(true);
      /*to default spacing*/
      gui.spacingSlider.setMaximum(gui.photoSpacingMax);
      // The maximum, which the spinner may have raised, is reset before the default value is set.
      gui.spacingSlider.setValue(gui.spacingValue);
      /*default text spacing*/
      gui.textSpacingSlider.setMaximum(gui.textSpacingMax);
      gui.textSpacingSlider.setValue(gui.textSpacingValue);
      /*To default border checkbox*/
      gui.jaggedCheckBox.setSelected(false);

      gui.rectangleRadio.setSelected(true);
      gui.photoCountField.setText(gui.photoCountText);

      /*default background and border colors*/
      gui.solidBackgroundRadio.setSelected(true);
      gui.backgroundColorPanel.setBackground(gui.defaultBackground);
      gui.borderColorPanel.setBackground(gui.defaultBorderColor);
      // Setting a slider to the value it already holds fires no change, so the preview is
      // refreshed here when the scale is already at its default.
      if (gui.borderSizeSlider.getValue() == gui.borderSizeValue)
        gui.updatePreview();
      /*scale */
      gui.borderSizeSlider.setMaximum(gui.borderSizeMax);
      gui.borderSizeSlider.setValue(gui.borderSizeValue);

      /*collage (paper) size*/
      //default
      gui.unitIndex = 0;
      // copy the default sizes into the current sizes
      for (int i = 0; i < gui.paperSizes.length; i++) {
        // Copied row by row, so later edits to the current sizes never reach the defaults in
        // paperSizes.
        System.arraycopy(gui.paperSizes[i], 0, gui.paperSizesCurrent[i], 0, gui.paperSizes[i].length);
      }
      // Index 0 is the default paper size, matching unitIndex above.
      gui.widthField.setText(gui.paperSizesCurrent[0][0]);
      gui.heightField.setText(gui.paperSizesCurrent[0][1]);
      gui.sizeUnitCombo.setSelectedIndex(0);
      
      /*default photo size*/
      gui.sizeIndex = 0;
      System.arraycopy(gui.photoSizeDefaults, 0, gui.photoSizeCurrent, 0, gui.photoSizeDefaults.length);
      gui.photoSizeField.setText(gui.photoSizeCurrent[0]);
      gui.photoSizeUnitCombo.setSelectedIndex(0);

      /* default auto collage size */
      if (!gui.collageSizeManualToggle.isSelected()) {
        gui.collageSizeManualToggle.setSelected(true);
        gui.selectManualCollageSize();
      }

      gui.updateUnitOptions(false);

      /*default horizontal text*/
      gui.verticalTextCheck.setSelected(false);
      /*default same size checkbox*/
      gui.sameSizeCheckBox.setSelected(true);
      /*default text font*/
      gui.textFont = gui.defaultTextFont;
      gui.textShapeField.setFont(gui.textFont);
      gui.fontStyleList.setSelectedIndex(0);      
    }
  }
}
