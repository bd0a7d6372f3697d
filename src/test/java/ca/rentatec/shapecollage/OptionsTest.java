/*
 * Checks the option controls of the window: size units with their per-unit values and tooltips,
 * which of the four size settings is Auto, and validation of typed sizes. It also covers colours
 * and borders in the photo preview, the advanced checkboxes as the renderer sees them, and Restore
 * to Default. Controls without a gui member are fetched by name with field before each test.
 * Values are read on the event thread through onEdt or after settle, and options() snapshots every
 * setting as text so whole states can be compared.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest extends WindowTestSupport
{
	private JToggleButton photoSizeManualToggle;
	private AbstractButton createButton, transparentRadio, photoBackgroundRadio, restoreDefaultsButton;

	@Before
	public void privateControls() throws Exception
	{
		// field fetches these by name so the tests can use them like the gui members read
		// directly.
		photoSizeManualToggle = field("photoSizeManualToggle");
		createButton = field("createButton");
		transparentRadio = field("transparentRadio");
		photoBackgroundRadio = field("photoBackgroundRadio");
		restoreDefaultsButton = field("restoreDefaultsButton");
	}

	@Test
	public void sizeUnitsKeepTheirOwnValuesAndHintsAndTypingACountSelectsIt() throws Exception
	{
		// collage size starts on Auto: photo size makes it manual
		click(photoSizeManualToggle);
		settle();
		// In pixels the collage size starts at the screen size.
		String screen = Toolkit.getDefaultToolkit().getScreenSize().width + " x " + Toolkit.getDefaultToolkit().getScreenSize().height;
		assertEquals(screen, sizeShown());
		onEdt(() -> { gui.sizeUnitCombo.setSelectedIndex(1); return null; });
		// Each unit keeps its own width and height, and inches start at 8.5 x 11.
		assertEquals("8.5 x 11", sizeShown());
		assertEquals("The width of the collage in inches (300 pixels/inch)", gui.tooltips.get(gui.widthField));
		onEdt(() -> { gui.widthField.setText("9.5"); gui.sizeUnitCombo.setSelectedIndex(2); return null; });
		// After 9.5 inches is typed, centimetres shows its own 21 x 29.7 rather than a conversion.
		// The tooltips name the unit and its pixels per unit.
		assertEquals("21 x 29.7", sizeShown());
		assertEquals("The height of the collage in centimetres (120 pixels/cm)", gui.tooltips.get(gui.heightField));
		onEdt(() -> { gui.sizeUnitCombo.setSelectedIndex(1); return null; });
		// Going back to inches shows the typed 9.5 again beside the untouched 11.
		assertEquals("9.5 x 11", sizeShown());
		// the text shape offers "point", which shows the font size alone
		click(gui.textShapeRadio);
		settle();
		// Index 3 exists only with the text shape; it shows a single font size of 1000 and hides
		// the height field.
		onEdt(() -> { gui.sizeUnitCombo.setSelectedIndex(3); return null; });
		assertEquals("1000", gui.widthField.getText());
		assertFalse(gui.heightField.isVisible());
		assertEquals("The font size of the text shape", gui.tooltips.get(gui.widthField));
		click(gui.rectangleRadio);
		settle();
		// Back on the rectangle the list shrinks to three units, and the pixel size is shown
		// again.
		assertEquals(3, gui.sizeUnitCombo.getItemCount());
		assertEquals(screen, sizeShown());
		assertTrue(gui.heightField.isVisible());

		// photo size units: back to manual photo size first
		click(gui.collageSizeManualToggle);
		settle();
		onEdt(() -> { gui.photoSizeUnitCombo.setSelectedIndex(1); return null; });
		// As with collage size, each photo unit keeps its own value. Inches start at 0.75 and
		// centimetres at 1.5, and the 2 typed under inches returns when inches is chosen again.
		assertEquals("0.75", gui.photoSizeField.getText());
		assertEquals("The maximum size of each photo in the collage in inches (300 pixels/inch)", gui.tooltips.get(gui.photoSizeField));
		onEdt(() -> { gui.photoSizeField.setText("2"); gui.photoSizeUnitCombo.setSelectedIndex(2); return null; });
		assertEquals("1.5", gui.photoSizeField.getText());
		onEdt(() -> { gui.photoSizeUnitCombo.setSelectedIndex(1); return null; });
		assertEquals("2", gui.photoSizeField.getText());

		// typing a count selects "exactly N"
		assertTrue(gui.allPhotosRadio.isSelected());
		onEdt(() -> {
			gui.photoCountField.setText("");
			// A real KEY_TYPED event, not setText, is what selects the fixed count; the field also
			// takes the character, so its text becomes 7.
			gui.photoCountField.dispatchEvent(new KeyEvent(gui.photoCountField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '7'));
			return null;
		});
		assertTrue(gui.fixedCountRadio.isSelected());
		assertEquals("7", gui.photoCountField.getText());

		// spacing slider and spinner in step; a larger spinner value raises the slider's maximum
		JSlider slider = field("spacingSlider");
		JSpinner spinner = field("spacingSpinner");
		// Slider and spinner mirror each other in both directions.
		onEdt(() -> { slider.setValue(120); return null; });
		assertEquals(120, spinner.getValue());
		onEdt(() -> { spinner.setValue(350); return null; });
		// 350 is above the slider's range, so the slider's maximum grows to 350 to hold it.
		assertEquals(350, slider.getMaximum());
		assertEquals(350, slider.getValue());
	}

	@Test
	public void exactlyOneSizeOptionIsAutoWithItsControlsDisabled() throws Exception
	{
		JToggleButton[] toggles = { gui.collageSizeManualToggle, photoSizeManualToggle, gui.photoCountManualToggle, gui.spacingManualToggle };
		JComponent[] controls = { gui.widthField, gui.photoSizeField, gui.photoCountField, field("spacingSlider") };
		// Collage size starts as the Auto option.
		assertAuto(toggles, controls, 0);
		// a Manual button takes Auto, and the previous one is given back
		for (int i : new int[] { 2, 3, 1, 0 })
		{
			click(toggles[i]);
			settle();
			assertAuto(toggles, controls, i);
		}
		// the Auto button moves Auto to collage size, or to photo size from collage size
		click(toggles[0]);
		settle();
		assertAuto(toggles, controls, 1);
		click(toggles[1]);
		settle();
		assertAuto(toggles, controls, 0);
		click(toggles[3]);
		settle();
		// The first click made spacing Auto. This second click lands on its Auto button and sends
		// Auto back to collage size, not to photo size. The count toggle below behaves the same
		// way.
		click(toggles[3]);
		settle();
		assertAuto(toggles, controls, 0);
		click(toggles[2]);
		settle();
		click(toggles[2]);
		settle();
		assertAuto(toggles, controls, 0);
	}

	@Test
	public void aBadSizeStartedAsPreviewGivesItsErrorAndTheRunEnds() throws Exception
	{
		addPhotos(photo("a.png", 64, 48, Color.RED));
		click(photoSizeManualToggle);
		settle();
		// Each row holds the width, the height and the expected message. In the second row width
		// passes and height fails. In the third row "abc" is refused like 0.
		String[][] cases = {
			{ "0", "1000", "The width must be a positive integer" },
			{ "100", "-3", "The height must be a positive integer" },
			{ "abc", "100", "The width must be a positive integer" },
		};
		for (String[] c : cases)
		{
			onEdt(() -> { gui.widthField.setText(c[0]); gui.heightField.setText(c[1]); return null; });
			Future<String> error = answer("OK");
			click(gui.previewButton);
			// After each refusal the run ends at once: status Error, Preview label restored and
			// Create enabled again.
			assertTrue(get(error).contains(c[2]));
			settle();
			assertEquals("Error", gui.statusLabel.getText());
			assertEquals("Preview", gui.previewButton.getText());
			assertTrue(createButton.isEnabled());
		}
		// inches are refused the same way
		onEdt(() -> { gui.sizeUnitCombo.setSelectedIndex(1); gui.heightField.setText("0"); return null; });
		Future<String> error = answer("OK");
		click(gui.previewButton);
		// In inches the message asks for a positive number rather than an integer, matching the
		// 9.5 inches accepted earlier.
		assertTrue(get(error).contains("The height must be a positive number"));
		settle();
		assertEquals("Error", gui.statusLabel.getText());
	}

	@Test
	public void appearanceColoursBorderAndPhotoBackgroundShowInThePreview() throws Exception
	{
		JLabel preview = field("photoPreviewLabel");
		onEdt(() -> { transparentRadio.doClick(); return null; });
		// Picking a colour while Transparent is selected switches the background to Solid, and
		// pixel (1, 1) of the preview takes that colour.
		chooseColour(gui.backgroundColorPanel, Color.BLUE);
		assertEquals(Color.BLUE, gui.backgroundColorPanel.getBackground());
		assertTrue(gui.solidBackgroundRadio.isSelected());
		assertEquals(Color.BLUE.getRGB(), pixel(preview, 1, 1));
		chooseColour(gui.borderColorPanel, Color.GREEN);
		assertEquals(Color.GREEN, gui.borderColorPanel.getBackground());
		// The count of exact green pixels measures the border's drawn area; a larger border must
		// give more.
		int thin = count(preview, Color.GREEN.getRGB());
		assertTrue(thin > 0);

		// border size: tenths of a percent, spinner and slider in step
		JSlider slider = field("borderSizeSlider");
		JSpinner spinner = field("borderSizeSpinner");
		onEdt(() -> { slider.setValue(50); return null; });
		// The slider counts tenths of the spinner value: 50 shows as 5.0, and 15.0 sets the slider
		// to 150, raising its maximum to fit.
		assertEquals(5.0, (Double)spinner.getValue(), 1e-9);
		onEdt(() -> { spinner.setValue(15.0); return null; });
		assertEquals(150, slider.getMaximum());
		assertEquals(150, slider.getValue());
		assertTrue(count(preview, Color.GREEN.getRGB()) > thin);

		// Photo with no photo set opens the chooser; the photo becomes the background and the
		// collage size, and auto moves off collage size
		File bg = photo("bg.png", 40, 60, Color.YELLOW);
		// choose(bg) is set up before the radio is clicked, and the file chooser that the click
		// opens is given bg.
		Future<String> chooser = choose(bg);
		click(photoBackgroundRadio);
		get(chooser);
		Future<String> question = answer("Yes");
		// Yes to this question makes the collage take the photo's size, 40 x 60 here.
		assertTrue(get(question).contains("same size as the background photo"));
		settle();
		assertTrue(photoBackgroundRadio.isSelected());
		assertEquals(bg, gui.backgroundFile);
		assertNotNull(gui.backgroundPhotoLabel.getIcon());
		assertEquals("40 x 60", sizeShown());
		// The toggle texts show that collage size became Manual and Auto passed to photo size.
		assertEquals("Manual", gui.collageSizeManualToggle.getText());
		assertEquals("Auto", photoSizeManualToggle.getText());
	}

	@Test
	public void advancedOptionsReachTheCollage() throws Exception
	{
		addPhotos(photo("a.png", 64, 48, Color.RED), photo("b.png", 30, 50, Color.BLUE));
		onEdt(() -> {
			gui.watchLayoutCheck.doClick();
			gui.jaggedCheckBox.doClick();
			gui.sameSizeCheckBox.doClick();
			return null;
		});
		preview();
		// The first clicks turn Jagged on and Same size off, which read back as randomStart true
		// and uniformScale false. The second clicks swap both values, so each box drives one
		// renderer field.
		assertEquals(true, rendererField("randomStart"));
		assertEquals(false, rendererField("uniformScale"));
		onEdt(() -> {
			gui.jaggedCheckBox.doClick();
			gui.sameSizeCheckBox.doClick();
			return null;
		});
		preview();
		assertEquals(false, rendererField("randomStart"));
		assertEquals(true, rendererField("uniformScale"));
	}

	@Test
	public void restoreToDefaultPutsEveryOptionBack() throws Exception
	{
		// A snapshot of the untouched defaults, for comparison after the restore.
		String start = options();
		JSlider spacing = field("spacingSlider");
		JSpinner borderSpinner = field("borderSizeSpinner");
		JSlider textSpacing = field("textSpacingSlider");
		JSpinner textSpacingSpinner = field("textSpacingSpinner");
		click(gui.textShapeRadio);
		settle();
		onEdt(() -> {
			gui.photoCountManualToggle.doClick();
			gui.sizeUnitCombo.setSelectedIndex(1);
			gui.widthField.setText("9");
			gui.sizeUnitCombo.setSelectedIndex(3);
			gui.photoSizeUnitCombo.setSelectedIndex(2);
			gui.photoSizeField.setText("4");
			gui.fixedCountRadio.doClick();
			gui.photoCountField.setText("12");
			((JSpinner)field("spacingSpinner")).setValue(400);
			borderSpinner.setValue(20.0);
			textSpacingSpinner.setValue(300);
			transparentRadio.doClick();
			gui.backgroundColorPanel.setBackground(Color.BLACK);
			gui.borderColorPanel.setBackground(Color.RED);
			gui.jaggedCheckBox.doClick();
			gui.sameSizeCheckBox.doClick();
			gui.verticalTextCheck.doClick();
			gui.fontStyleList.setSelectedIndex(3);
			return null;
		});
		String changed = options();
		// Spinner values beyond the slider ranges raised these maxima, and the restore must bring
		// them back too.
		assertEquals(400, spacing.getMaximum());
		assertEquals(300, textSpacing.getMaximum());

		// No leaves every option as it is
		Future<String> no = answer("No");
		click(restoreDefaultsButton);
		get(no);
		settle();
		assertEquals(changed, options());

		Future<String> yes = answer("Yes");
		click(restoreDefaultsButton);
		assertTrue(get(yes).contains("restore all the default options"));
		settle();
		assertEquals(start, options());
		// Every line differs between the two snapshots, so the equality with start above shows
		// each option was restored, not merely left alone.
		String[] startLines = start.split("\n"), changedLines = changed.split("\n");
		for (int i = 0; i < startLines.length; i++)
			assertNotEquals(startLines[i], changedLines[i]);
		// each unit has its starting values again
		onEdt(() -> { photoSizeManualToggle.doClick(); gui.sizeUnitCombo.setSelectedIndex(1); gui.photoSizeUnitCombo.setSelectedIndex(2); return null; });
		assertEquals("8.5 x 11", sizeShown());
		assertEquals("1.5", gui.photoSizeField.getText());
	}

	/** Every option of the three tabs and the shape, one a line. */
	private String options() throws Exception
	{
		// Built on the event thread so that all controls are read in one state.
		return onEdt(() -> {
			JSlider spacing = field("spacingSlider");
			JSlider border = field("borderSizeSlider");
			JSlider textSpacing = field("textSpacingSlider");
			StringBuilder sb = new StringBuilder();
			sb.append("size ").append(sizeShown()).append(' ').append(gui.heightField.isVisible()).append('\n');
			sb.append("unit ").append(gui.sizeUnitCombo.getSelectedItem()).append(' ').append(gui.sizeUnitCombo.getItemCount()).append('\n');
			sb.append("photo size ").append(gui.photoSizeField.getText()).append(' ').append(gui.photoSizeUnitCombo.getSelectedItem()).append('\n');
			// The four toggle texts are joined, so the line shows which one reads Auto, along with
			// whether the width and count fields are enabled.
			sb.append("auto ").append(gui.collageSizeManualToggle.getText()).append(photoSizeManualToggle.getText()).append(gui.photoCountManualToggle.getText()).append(gui.spacingManualToggle.getText()).append(gui.widthField.isEnabled()).append(gui.photoCountField.isEnabled()).append('\n');
			sb.append("count ").append(gui.allPhotosRadio.isSelected()).append(' ').append(gui.photoCountField.getText()).append('\n');
			sb.append("spacing ").append(spacing.getValue()).append('/').append(spacing.getMaximum()).append(' ').append(((JSpinner)field("spacingSpinner")).getValue()).append('\n');
			sb.append("text spacing ").append(textSpacing.getValue()).append('/').append(textSpacing.getMaximum()).append(' ').append(((JSpinner)field("textSpacingSpinner")).getValue()).append('\n');
			sb.append("border ").append(border.getValue()).append('/').append(border.getMaximum()).append(' ').append(((JSpinner)field("borderSizeSpinner")).getValue()).append('\n');
			sb.append("background ").append(gui.solidBackgroundRadio.isSelected()).append(' ').append(gui.backgroundColorPanel.getBackground()).append('\n');
			sb.append("border colour ").append(gui.borderColorPanel.getBackground()).append('\n');
			sb.append("advanced ").append(gui.jaggedCheckBox.isSelected()).append(' ').append(gui.sameSizeCheckBox.isSelected()).append('\n');
			sb.append("shape ").append(gui.rectangleRadio.isSelected()).append(' ').append(gui.verticalTextCheck.isSelected()).append('\n');
			sb.append("font ").append(gui.textFont).append(' ').append(gui.fontStyleList.getSelectedIndex()).append('\n');
			return sb.toString();
		});
	}

	private String sizeShown()
	{
		// Joined as in the unit defaults, for example 8.5 x 11.
		return gui.widthField.getText() + " x " + gui.heightField.getText();
	}

	/**
	 * The toggle at index auto must read Auto, be selected and have its control disabled. Every
	 * other toggle must read Manual, be unselected and have its control enabled.
	 */
	private void assertAuto(JToggleButton[] toggles, JComponent[] controls, int auto)
	{
		for (int i = 0; i < toggles.length; i++)
		{
			assertEquals("toggle " + i, i == auto ? "Auto" : "Manual", toggles[i].getText());
			assertEquals("toggle " + i, i == auto, toggles[i].isSelected());
			assertEquals("controls " + i, i != auto, controls[i].isEnabled());
		}
	}

	private void preview() throws Exception
	{
		// Blanking the status first keeps the wait below from matching the Done of an earlier
		// preview.
		onEdt(() -> { gui.statusLabel.setText(" "); return null; });
		click(gui.previewButton);
		// Both conditions are read together on the event thread.
		waitFor(() -> onEdt(() -> "Done".equals(gui.statusLabel.getText()) && "Preview".equals(gui.previewButton.getText())));
	}

	/** Clicks the colour box and picks the colour in the chooser it opens. */
	private void chooseColour(JComponent box, Color colour) throws Exception
	{
		// The click is only queued, so this thread stays free to find and answer the colour dialog
		// it opens.
		SwingUtilities.invokeLater(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
		JDialog d = showingDialog();
		onEdt(() -> {
			// The colour is set in the chooser, then its OK button, found by its text, confirms
			// it.
			find(d.getContentPane(), JColorChooser.class, null).setColor(colour);
			find(d.getContentPane(), AbstractButton.class, "OK").doClick();
			return null;
		});
		settle();
	}

	private static int count(JLabel label, int rgb)
	{
		// The preview icon's image is cast to BufferedImage, and pixels are compared as exact ARGB
		// ints, so pixels of a near colour are not counted.
		BufferedImage image = (BufferedImage)((ImageIcon)label.getIcon()).getImage();
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (image.getRGB(x, y) == rgb)
					n++;
		return n;
	}

	private static int pixel(JLabel label, int x, int y)
	{
		return ((BufferedImage)((ImageIcon)label.getIcon()).getImage()).getRGB(x, y);
	}
}
