/*
 * Exercises the shape controls of the collage window. These are the shape radios and the size
 * units each one allows, the text options dialog and how Close or closing its window carries
 * settings back, the custom shape dialog with brush, eraser, save, reset and load, and a full
 * preview whose layout must follow the drawn mask. Swing state is touched inside onEdt. Each
 * dialog is opened and then waited for, and a chooser or question opened over it is answered with
 * choose or answer only after awaitNestedDialog sees it. Drawing is done by dispatching press and
 * drag events straight to the ImagePanel.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import unnamed.ImagePanel;

public class ShapeTest extends WindowTestSupport
{

	/** Each radio picks its shape; point is offered only with Text and left for pixels. */
	@Test
	public void shapeRadiosOfferThePointUnitOnlyWithText() throws Exception
	{
		JComboBox<?> units = gui.sizeUnitCombo;
		JLabel widthLabel = field("widthLabel");
		// Each pass selects Text and the point unit at index 3, then another shape. The combo must
		// drop to three items and fall back to pixels, and the label must go from Font back to
		// Width.
		for (String other : new String[] { "heartRadio", "circleRadio", "rectangleRadio", "customShapeRadio" })
		{
			AbstractButton radio = field(other);
			onEdt(() -> {
				gui.textShapeRadio.doClick();
				assertEquals(4, units.getItemCount());
				units.setSelectedIndex(3);
				assertEquals("Font", widthLabel.getText());
				radio.doClick();
				assertTrue(radio.isSelected());
				assertEquals(other, 3, units.getItemCount());
				assertEquals(other, "pixels", units.getSelectedItem());
				assertEquals("Width", widthLabel.getText());
				return null;
			});
		}
		// Typing a letter into the text field selects the Text radio again and restores the fourth
		// unit.
		onEdt(() -> {
			gui.textShapeField.dispatchEvent(new KeyEvent(gui.textShapeField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'B'));
			assertTrue(gui.textShapeRadio.isSelected());
			assertEquals(4, units.getItemCount());
			return null;
		});
	}

	/** The text options dialog edits text, font, size, spacing and symbols; Close applies. */
	@Test
	public void textOptionsDialogEditsTheTextShapeAndCloseAppliesIt() throws Exception
	{
		onEdt(() -> { gui.textShapeField.setText("Hi"); return null; });
		openTextDialog();
		JLabel info = field("previewInfoLabel");
		JLabel preview = field("shapePreviewLabel");
		onEdt(() -> {
			assertEquals("Hi", gui.textInputField.getText());
			assertEquals(gui.textFont.getFamily(), gui.fontFamilyList.getSelectedValue());
			// Style index 3 gives bold italic. The font updates at once and is also applied to the
			// input field.
			gui.fontFamilyList.setSelectedValue("Serif", true);
			gui.fontStyleList.setSelectedIndex(3);
			assertEquals("Serif", gui.textFont.getFamily());
			assertEquals(Font.BOLD | Font.ITALIC, gui.textFont.getStyle());
			assertEquals(gui.textFont, gui.textInputField.getFont());

			// In manual mode the size field drives the estimate. A size of 0 is rejected and 200
			// gives an estimated size line.
			gui.textManualToggle.doClick();
			assertEquals("Manual", gui.textManualToggle.getText());
			gui.fontSizeField.setText("0");
			assertEquals("Invalid font size", info.getText());
			gui.fontSizeField.setText("200");
			assertTrue(info.getText(), info.getText().matches("Estimated dimensions: \\d+ x \\d+"));

			// A spinner value above the slider's range raises the slider maximum to 450 instead of
			// being clipped. Slider and spinner follow each other both ways.
			gui.textSpacingSpinner.setValue(450);
			assertEquals(450, gui.textSpacingSlider.getMaximum());
			assertEquals(450, gui.textSpacingSlider.getValue());
			gui.textSpacingSlider.setValue(100);
			assertEquals(100, gui.textSpacingSpinner.getValue());
			// Horizontal text previews wider than tall, and the vertical check turns the preview
			// taller than wide.
			assertTrue(preview.getIcon().getIconWidth() > preview.getIcon().getIconHeight());
			gui.verticalTextCheck.doClick();
			assertTrue(preview.getIcon().getIconWidth() < preview.getIcon().getIconHeight());

			// The family combo and the family list stay in step, and the symbol list takes the
			// chosen family.
			gui.fontFamilyCombo.setSelectedItem("Monospaced");
			assertEquals("Monospaced", gui.fontFamilyList.getSelectedValue());
			assertEquals("Monospaced", gui.symbolList.getFont().getFamily());
			return null;
		});
		JList<?> symbols = gui.symbolList;
		int a = indexOf(symbols, "A"), b = indexOf(symbols, "B");
		onEdt(() -> {
			this.<JTabbedPane>field("textTabs").setSelectedIndex(1);
			symbols.setSelectedIndex(a);
			// The button inserts A, the popup's Insert adds B, and the double click on B adds B
			// again, which gives HiABB. B is scrolled into view so that the clicks land on its
			// cell.
			symbols.ensureIndexIsVisible(b);
			gui.insertButton.doClick();
			return null;
		});
		// a right click on B selects it before the popup's Insert acts
		rightClick(symbols, b);
		onEdt(() -> {
			this.<AbstractButton>field("symbolInsertItem").doClick();
			Rectangle cell = symbols.getCellBounds(b, b);
			// A click count of 2 makes this a double click, which inserts the symbol.
			symbols.dispatchEvent(new MouseEvent(symbols, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
			assertEquals("HiABB", gui.textInputField.getText());

			this.<AbstractButton>field("textDialogCloseButton").doClick();
			return null;
		});
		waitFor(() -> !gui.textShapeDialog.isShowing());
		onEdt(() -> {
			assertEquals("HiABB", gui.textShapeField.getText());
			// Close copies the text and font to the shape field, switches the unit to point with
			// the font size 200 as the width, and leaves the collage size toggle off.
			assertEquals(new Font("Monospaced", Font.BOLD | Font.ITALIC, gui.textFont.getSize()), gui.textShapeField.getFont());
			assertEquals("point", gui.sizeUnitCombo.getSelectedItem());
			assertEquals("200", gui.widthField.getText());
			assertFalse(gui.collageSizeManualToggle.isSelected());
			return null;
		});
	}

	/** The font size mode follows the collage size on opening; closing the window applies it too. */
	@Test
	public void textDialogTakesManualSizeFromPointsAndClosingWithAutoFreesTheCollageSize() throws Exception
	{
		// Sets manual photo size, the Text shape and a width of 300 points, so that the dialog
		// opens in the other font size mode with 300 in its field.
		onEdt(() -> {
			this.<AbstractButton>field("photoSizeManualToggle").doClick();
			gui.textShapeRadio.doClick();
			gui.sizeUnitCombo.setSelectedIndex(3);
			gui.widthField.setText("300");
			return null;
		});
		openTextDialog();
		onEdt(() -> {
			assertFalse(gui.textManualToggle.isSelected());
			assertEquals("300", gui.fontSizeField.getText());
			gui.textManualToggle.doClick();
			assertEquals("Auto", gui.textManualToggle.getText());
			gui.textInputField.setText("Yo");
			// Closing the window works like Close: the text is applied, and the collage size
			// toggle ends up selected and labelled Auto.
			gui.textShapeDialog.dispatchEvent(new WindowEvent(gui.textShapeDialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor(() -> !gui.textShapeDialog.isShowing());
		onEdt(() -> {
			assertEquals("Yo", gui.textShapeField.getText());
			assertTrue(gui.collageSizeManualToggle.isSelected());
			assertEquals("Auto", gui.collageSizeManualToggle.getText());
			return null;
		});
	}

	/** Draw, erase, brush size, Save, Reset, Load and Done in the custom shape dialog. */
	@Test
	public void customShapeDialogDrawsSavesResetsLoadsAndShowsTheThumbnail() throws Exception
	{
		openCustomDialog();
		ImagePanel canvas = gui.customShapePanel;
		onEdt(() -> {
			assertTrue(this.<AbstractButton>field("customShapeRadio").isSelected());
			// The brush size sets the diameter of the round cursor. The canvas reads 0 for ink and
			// 255 for paper.
			gui.brushSizeSlider.setValue(20);
			assertEquals(20, cursorDiameter(canvas));
			press(canvas, 60, 60);
			// A 20-wide stroke along y 60 inks 130,60 but not 130,75. That point is 15 below the
			// stroke, beyond the radius of 10.
			drag(canvas, 60, 60, 200, 60);
			assertEquals(0, gray(canvas.image, 130, 60));
			assertEquals(255, gray(canvas.image, 130, 75));
			gui.brushSizeSlider.setValue(40);
			assertEquals(40, cursorDiameter(canvas));
			// A press with the 40 brush at 130,150 reaches 130,165, which is within its radius of
			// 20.
			press(canvas, 130, 150);
			assertEquals(0, gray(canvas.image, 130, 165));
			// The eraser paints white back over 130,60, and the brush is then selected again.
			gui.eraserButton.doClick();
			press(canvas, 130, 60);
			assertEquals(255, gray(canvas.image, 130, 60));
			gui.brushButton.doClick();
			return null;
		});

		// The name is chosen without an extension, yet the file is written as drawn.png in gray.
		File saved = new File(tmp.getRoot(), "drawn.png");
		click(field("saveMaskButton"));
		awaitNestedDialog();
		get(choose(new File(tmp.getRoot(), "drawn")));
		waitFor(() -> onEdt(() -> saved.equals(field("maskFile"))));
		BufferedImage written = ImageIO.read(saved);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, written.getType());
		assertEquals(0, gray(written, 60, 60));
		assertEquals(255, gray(written, 130, 60));

		// Reset asks first. After Yes both the stroke and the dot are white again.
		click(field("resetDrawingButton"));
		awaitNestedDialog();
		assertTrue(get(answer("Yes")).contains("reset the drawing area"));
		onEdt(() -> {
			assertEquals(255, gray(canvas.image, 60, 60));
			assertEquals(255, gray(canvas.image, 130, 165));
			return null;
		});
		// closing the question whether to replace the file keeps it: the chooser comes back
		click(field("saveMaskButton"));
		awaitNestedDialog();
		get(choose(saved));
		closeQuestion("already exists");
		awaitNestedDialog();
		get(choose());

		// Loading the saved file brings back the stroke without the erased part, and a press made
		// after loading still draws.
		click(field("loadMaskButton"));
		awaitNestedDialog();
		get(choose(saved));
		onEdt(() -> {
			assertEquals(0, gray(canvas.image, 60, 60));
			assertEquals(255, gray(canvas.image, 130, 60));
			press(canvas, 230, 230);
			assertEquals(0, gray(canvas.image, 230, 230));
			this.<AbstractButton>field("doneButton").doClick();
			return null;
		});
		waitFor(() -> !gui.customShapeDialog.isShowing());
		// The thumbnail is a scaled copy, so points are given as fractions of 256. The dot near
		// 130,150 is dark, and a spot a quarter in from the left and three quarters down is white.
		BufferedImage thumbnail = toImage((ImageIcon)gui.customShapeIcon.getIcon());
		assertTrue(gray(thumbnail, thumbnail.getWidth() * 130 / 256, thumbnail.getHeight() * 150 / 256) < 128);
		assertEquals(255, gray(thumbnail, thumbnail.getWidth() / 4, thumbnail.getHeight() * 3 / 4));
	}

	/** A loaded colour mask of 800 or more is made gray and scaled to fit 800. */
	@Test
	public void loadedMaskIsScaledWithin800AndGray() throws Exception
	{
		// A 1000 x 500 picture, blue on the left half and white on the right.
		File big = tmp.newFile("big.png");
		BufferedImage colour = new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = colour.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1000, 500);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 500, 500);
		ImageIO.write(colour, "png", big);
		openCustomDialog();
		click(field("loadMaskButton"));
		awaitNestedDialog();
		get(choose(big));
		ImagePanel canvas = gui.customShapePanel;
		// Fitting within 800 keeps the 2:1 shape, which gives 800 x 400. Blue turns to a dark gray
		// and white stays at 255.
		waitFor(() -> onEdt(() -> canvas.image.getWidth() == 800));
		onEdt(() -> {
			assertEquals(400, canvas.image.getHeight());
			assertEquals(BufferedImage.TYPE_BYTE_GRAY, canvas.image.getType());
			assertTrue(gray(canvas.image, 100, 200) < 100);
			assertEquals(255, gray(canvas.image, 700, 200));
			// Closing the dialog window instead of pressing Done still sets the shape icon.
			gui.customShapeDialog.dispatchEvent(new WindowEvent(gui.customShapeDialog, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		waitFor(() -> !gui.customShapeDialog.isShowing());
		assertNotNull(gui.customShapeIcon.getIcon());
	}

	/** A collage with the Custom shape lays its photos out only where the drawing is black. */
	@Test
	public void customShapeCollageFollowsTheDrawing() throws Exception
	{
		File[] photos = new File[6];
		for (int i = 0; i < photos.length; i++)
			photos[i] = photo("p" + i + ".png", 80, 60, Color.RED);
		addPhotos(photos);
		openCustomDialog();
		ImagePanel canvas = gui.customShapePanel;
		onEdt(() -> {
			// A 60 brush stroked down x 40 from y 30 to 226 inks a strip at the left only.
			// Watching the layout is switched off before the preview.
			gui.brushSizeSlider.setValue(60);
			press(canvas, 40, 30);
			drag(canvas, 40, 30, 40, 226);
			this.<AbstractButton>field("doneButton").doClick();
			gui.watchLayoutCheck.setSelected(false);
			return null;
		});
		waitFor(() -> !gui.customShapeDialog.isShowing());
		click(gui.previewButton);
		// Waits for the preview to finish: the info label reports dimensions, the button reads
		// Preview again, and the result is shown.
		waitFor(() -> onEdt(() -> gui.infoLabel.getText().startsWith("Dimensions") && gui.previewButton.getText().equals("Preview") && gui.dropHintLabel.getIcon() != null));
		BufferedImage image = toImage((ImageIcon)gui.dropHintLabel.getIcon());
		int w = image.getWidth(), left = 0;
		// The pixel at the right edge and mid height gives the background colour. Every other
		// pixel must lie in the left half, where the strip was drawn, and at least one must exist.
		int background = image.getRGB(w - 1, image.getHeight() / 2);
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (image.getRGB(x, y) == background)
					continue;
				assertTrue("photo at " + x + "," + y + " of " + w, x < w / 2);
				left++;
			}
		}
		assertTrue(left > 0);
	}

	private void openTextDialog() throws Exception
	{
		click(field("textShapeOptionsButton"));
		waitFor(() -> gui.textShapeDialog.isShowing());
		settle();
	}

	private void openCustomDialog() throws Exception
	{
		JLabel box = gui.customShapeIcon;
		// The click is queued rather than sent directly, because the modal dialog would block the
		// calling thread until it closes.
		SwingUtilities.invokeLater(() -> box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		waitFor(() -> gui.customShapeDialog.isShowing());
		settle();
	}

	/** Waits for a modal dialog opened over the one already showing. */
	private static void awaitNestedDialog() throws Exception
	{
		// Counts the modal dialogs that are showing. Two or more means a chooser or question is up
		// over the shape dialog.
		waitFor(() -> onEdt(() -> {
			int n = 0;
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal())
					n++;
			return n >= 2;
		}));
	}

	private static int indexOf(JList<?> list, Object value)
	{
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (value.equals(list.getModel().getElementAt(i)))
				return i;
		// Fails the test when the value is missing, instead of returning -1.
		throw new AssertionError(value + " not in the list");
	}

	private static void press(Component c, int x, int y)
	{
		// A left-button press, sent with button 1 held down.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static void drag(Component c, int x0, int y0, int x1, int y1)
	{
		// Ten evenly spaced points from start to end, the first one tenth of the way along. For 60
		// to 200 the first is at 60 + 140 * 1 / 10 = 74.
		for (int i = 1; i <= 10; i++)
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0, false, MouseEvent.NOBUTTON));
	}

	private static int gray(BufferedImage image, int x, int y)
	{
		// Takes the low byte, which is blue. Gray images give equal red, green and blue, so this
		// reads the gray level from 0 to 255.
		return image.getRGB(x, y) & 0xff;
	}

	private static BufferedImage toImage(ImageIcon icon)
	{
		// Paints the icon onto a new RGB image, so its pixels can be read whatever kind of image
		// the icon holds.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		return image;
	}

	/** The diameter of the round brush cursor drawn over the canvas. */
	private static int cursorDiameter(ImagePanel canvas) throws Exception
	{
		// Reaches the panel's private cursorOverlay field by reflection, then reads the diameter
		// field of that object.
		Field overlay = ImagePanel.class.getDeclaredField("cursorOverlay");
		overlay.setAccessible(true);
		Object cursor = overlay.get(canvas);
		Field diameter = cursor.getClass().getDeclaredField("diameter");
		diameter.setAccessible(true);
		return diameter.getInt(cursor);
	}
}
