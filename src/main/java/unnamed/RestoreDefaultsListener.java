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
      gui.defaultModeButton.setSelected(true);
      /*to default photo count*/
      gui.photoCountSlider.setMaximum(gui.maxPhotoCount);
      // The maximum, which the spinner may have raised, is reset before the default value is set.
      gui.photoCountSlider.setValue(gui.defaultPhotoCount);
      /*default spacing*/
      gui.spacingSlider.setMaximum(gui.maxSpacing);
      gui.spacingSlider.setValue(gui.defaultSpacing);
      /*To default border checkbox*/
      gui.borderCheckBox.setSelected(false);

      gui.defaultShapeButton.setSelected(true);
      gui.shapeTextField.setText(gui.photoCountText);

      /*default background and border colors*/
      gui.colorBackgroundButton.setSelected(true);
      gui.backgroundSwatch.setBackground(gui.defaultBackground);
      gui.borderSwatch.setBackground(gui.borderColor);
      // Setting a slider to the value it already holds fires no change, so the preview is
      // refreshed here when the scale is already at its default.
      if (gui.scaleSlider.getValue() == gui.defaultScale)
        gui.updatePreview();
      /*scale */
      gui.scaleSlider.setMaximum(gui.maxScale);
      gui.scaleSlider.setValue(gui.defaultScale);

      /*collage (paper) size*/
      //default
      gui.paperSizeIndex = 0;
      // copy the default sizes into the current sizes
      for (int i = 0; i < gui.paperSizes.length; i++) {
        // Copied row by row, so later edits to the current sizes never reach the defaults in
        // paperSizes.
        System.arraycopy(gui.paperSizes[i], 0, gui.paperSizesCurrent[i], 0, gui.paperSizes[i].length);
      }
      // Index 0 is the default paper size, matching paperSizeIndex above.
      gui.paperWidthField.setText(gui.paperSizesCurrent[0][0]);
      gui.paperHeightField.setText(gui.paperSizesCurrent[0][1]);
      gui.paperSizeCombo.setSelectedIndex(0);
      
      /*default photo size*/
      gui.photoSizeIndex = 0;
      System.arraycopy(gui.photoSizeDefaults, 0, gui.photoSizesCurrent, 0, gui.photoSizeDefaults.length);
      gui.photoSizeField.setText(gui.photoSizesCurrent[0]);
      gui.photoSizeCombo.setSelectedIndex(0);

      /* default manual size radio */
      if (!gui.manualCollageRadio.isSelected()) {
        gui.manualCollageRadio.setSelected(true);
        gui.selectManualCollageSize();
      }

      gui.updateUnitOptions(false);

      /*default Not Manual checkbox*/
      gui.manualCheckBox.setSelected(false);
      /*default auto checkbox*/
      gui.autoCheckBox.setSelected(true);
      /*default text font*/
      gui.uiFont = gui.textFont;
      gui.textPreview.setFont(gui.uiFont);
      gui.textAlignCombo.setSelectedIndex(0);      
    }
  }
}
