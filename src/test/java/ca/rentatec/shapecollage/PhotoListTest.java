/*
 * Drives the photo list of the collage window through its real controls, drops, keys and popup
 * menu, and checks the listed files, the count label, the thumbnails and the stored rotations.
 * Every test acts on the inherited gui. A control that opens a modal dialog is pressed with click,
 * and the dialog is then answered through choose or answer. Swing state is read inside onEdt,
 * while photos and waitForThumbnails read the list state under the lock of gui.photoFileList. The
 * helpers at the end write pictures to disk and wrap files in Transferable objects for the drops.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.Test;

public class PhotoListTest extends WindowTestSupport
{

	/**
	 * Uses all five add controls. A folder is added only with the subfolder question answered, and
	 * a file already in the list is not added twice.
	 */
	@Test
	public void addPhotosFromEveryControlTakesPicturesOnceAndAsksForSubfolders() throws Exception
	{
		// The folder holds two photos at its top level, a text file that must be skipped, and two
		// photos in nested subfolders.
		File dir = tmp.newFolder("photos");
		File exif = exifJpeg(new File(dir, "turned.jpg"));
		File png = photo(new File(dir, "b.png"), 60, 60);
		Files.write(new File(dir, "notes.txt").toPath(), "no photo".getBytes());
		File gif = photo(new File(dir, "sub/c.gif"), 40, 40);
		File bmp = photo(new File(dir, "sub/deeper/d.bmp"), 40, 40);
		File single = photo(tmp.newFile("e.png"), 30, 30);

		// Choosing a plain file from the folder item adds only that photo, and no question is
		// asked.
		click(field("addFolderPopupItem"));
		get(choose(single));
		waitFor(() -> onEdt(() -> "1 Photo".equals(countLabel().getText())));

		click(field("addPhotoButton"));
		get(choose(dir));
		// No keeps to the top level: turned.jpg and b.png join e.png and notes.txt is skipped,
		// which gives 3.
		assertTrue(get(answer("No")).contains("add all the photos in the subdirectories"));
		waitFor(() -> onEdt(() -> "3 Photos".equals(countLabel().getText())));
		assertEquals(Arrays.asList(single, exif, png), photos());

		click(field("addFolderMenuItem"));
		get(choose(dir));
		get(answer("Cancel"));
		// Cancel on the subfolder question adds nothing, so the count stays at 3.
		settle();
		assertEquals(3, photos().size());

		click(field("addPhotosPopupItem"));
		get(choose(dir));
		get(answer("Yes"));
		// Yes also walks the subfolders, which adds c.gif and d.bmp for a total of 5.
		waitFor(() -> onEdt(() -> "5 Photos".equals(countLabel().getText())));
		assertTrue(photos().containsAll(Arrays.asList(gif, bmp)));

		click(field("addPhotosMenuItem"));
		get(choose(exif, png));
		// Both chosen files are already listed, so no duplicates appear and the count stays at 5.
		settle();
		assertEquals(5, photos().size());

		// the thumbnail threads load each photo; turned.jpg is 200 x 100 stored, turned upright
		waitForThumbnails();
		// Index 1 holds turned.jpg. Its thumbnail is taller than wide, which shows that the Exif
		// turn was applied to a stored picture that is wider than tall.
		ImageIcon thumb = (ImageIcon)gui.photoIcons.get(1);
		assertEquals(50, thumb.getIconWidth());
		assertEquals(100, thumb.getIconHeight());
		// The renderer labels the cell with the bare file name and uses the very icon object kept
		// in photoIcons, as the identity check below requires.
		JLabel cell = onEdt(() -> (JLabel)gui.photoList.getCellRenderer().getListCellRendererComponent(gui.photoList, 1, 1, false, false));
		assertEquals("turned.jpg", cell.getText());
		assertTrue(cell.getIcon() == thumb);
	}

	/**
	 * Drops with a file list or a URI list take only the photo files, so the text file is always
	 * left out.
	 */
	@Test
	public void dropAddsPhotosOrTakesTheBackgroundPhotoOrTheMask() throws Exception
	{
		File a = photo(tmp.newFile("a.jpg"), 80, 40);
		File b = photo(tmp.newFile("b.png"), 40, 80);
		File txt = tmp.newFile("c.txt");
		File mask = photo(tmp.newFile("mask.png"), 120, 90);
		JComponent main = field("mainPanel");

		// The mainPanel drop and the list drop both add to the same list, which gives a then b.
		drop(main, fileList(a, txt));
		drop(gui.photoList, uriList(b, txt));
		settle();
		assertEquals(Arrays.asList(a, b), photos());

		// On the background label the text file is passed over and b becomes the background. This
		// holds even after No is answered to the question about matching sizes, and the photo
		// background radio is selected.
		drop(field("backgroundPhotoLabel"), fileList(txt, b));
		assertTrue(get(answer("No")).contains("same size as the background photo"));
		settle();
		assertEquals(b, gui.backgroundFile);
		assertTrue(this.<AbstractButton>field("photoBackgroundRadio").isSelected());

		// Dropping on the custom shape icon loads the mask as the drawing, 120 wide, and selects
		// the Custom radio.
		drop(field("customShapeIcon"), fileList(mask));
		settle();
		assertTrue(this.<AbstractButton>field("customShapeRadio").isSelected());
		assertEquals(120, gui.customShapePanel.image.getWidth());

		// Another shape is selected first. A URI drop on the drawing panel still switches back to
		// Custom and loads b, 40 wide, and the photo list stays at two.
		onEdt(() -> { gui.rectangleRadio.doClick(); return null; });
		drop(gui.customShapePanel, uriList(b));
		settle();
		assertTrue(this.<AbstractButton>field("customShapeRadio").isSelected());
		assertEquals(40, gui.customShapePanel.image.getWidth());
		assertEquals(2, photos().size());
	}

	@Test
	public void dragOverTheListHidesTheSelectionUntilItLeavesOrDrops() throws Exception
	{
		drop(gui.photoList, fileList(photo(tmp.newFile("a.png"), 40, 40)));
		settle();
		DropTarget target = gui.photoList.getDropTarget();
		// Runs on the event thread, so that dragEnter, dragOver and drop reach the list's drop
		// target as a real drag would.
		onEdt(() -> {
			gui.photoList.setSelectedIndex(0);
			assertEquals(gui.photoList.getSelectionBackground(), cellBackground());
			DropTargetDragEvent drag = new DropTargetDragEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			target.dragEnter(drag);
			assertFalse(gui.showSelection);
			// Setting the flag back to true checks that dragOver turns it off again, not only
			// dragEnter.
			gui.showSelection = true;
			target.dragOver(drag);
			assertFalse(gui.showSelection);
			assertTrue(gui.photoList.isSelectionEmpty());
			// While the flag is off, a selected cell paints with the plain list background and the
			// remove button stays disabled.
			gui.photoList.setSelectedIndex(0);
			assertEquals(gui.photoList.getBackground(), cellBackground());
			assertFalse(gui.removePhotoButton.isEnabled());
			// The drop ends the drag and brings back the selection colour.
			target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
			assertTrue(gui.showSelection);
			gui.photoList.setSelectedIndex(0);
			assertEquals(gui.photoList.getSelectionBackground(), cellBackground());
			return null;
		});
	}

	@Test
	public void removeWithTheButtonThePopupAndTheKeysEscapeClearsTheSelection() throws Exception
	{
		File[] f = new File[5];
		for (int i = 0; i < f.length; i++)
			f[i] = photo(tmp.newFile(i + ".png"), 20, 20);
		JPopupMenu popup = field("photoPopupMenu");
		// Shows the visibility of the eight entries. With an empty list only the first two are
		// shown.
		assertEquals(Arrays.asList(true, true, false, false, false, false, false, false), popupShows(popup));

		drop(gui.photoList, fileList(f));
		settle();
		// With photos but no selection, entries 2 and 7 are also shown.
		assertEquals(Arrays.asList(true, true, true, false, false, false, false, true), popupShows(popup));
		// a right click on an unselected photo selects it before the popup picks its items
		rightClick(gui.photoList, 4);
		onEdt(() -> {
			assertEquals(4, gui.photoList.getSelectedIndex());
			assertTrue(gui.rotateLeftItem.isVisible() && gui.removePhotosItem.isVisible());
			assertEquals("Remove Photo", gui.removePhotosItem.getText());
			popup.setVisible(false);
			gui.photoList.setSelectedIndices(new int[] { 1, 3 });
			return null;
		});
		// With a selection in place, all eight entries are shown.
		assertEquals(Arrays.asList(true, true, true, true, true, true, true, true), popupShows(popup));
		// one inside the selection keeps it
		rightClick(gui.photoList, 3);
		assertEquals("Remove Photos", gui.removePhotosItem.getText());
		// Removing the selection of indices 1 and 3 from five photos leaves f[0], f[2] and f[4].
		click(gui.removePhotosItem);
		settle();
		assertEquals(Arrays.asList(f[0], f[2], f[4]), photos());

		onEdt(() -> { gui.photoList.setSelectedIndex(0); return null; });
		assertTrue(gui.removePhotoButton.isEnabled());
		click(gui.removePhotoButton);
		settle();
		assertEquals(Arrays.asList(f[2], f[4]), photos());

		// Escape is typed without selecting anything first, and it clears the selection made
		// above, so the remove button is disabled.
		type((char)KeyEvent.VK_ESCAPE, 1);
		assertTrue(gui.photoList.isSelectionEmpty());
		assertFalse(gui.removePhotoButton.isEnabled());
		// Delete at index 1 removes f[4], then Backspace at index 0 removes f[2]. The list is then
		// empty and the drop panel shows again.
		type((char)KeyEvent.VK_DELETE, 1);
		type((char)KeyEvent.VK_BACK_SPACE, 0);
		assertEquals(0, photos().size());
		assertEquals("0 Photos", countLabel().getText());
		assertTrue(this.<Component>field("dropPanel").isVisible());
	}

	@Test
	public void clearListEmptiesTheListOnlyAfterYes() throws Exception
	{
		drop(gui.photoList, fileList(photo(tmp.newFile("a.png"), 20, 20), photo(tmp.newFile("b.png"), 20, 20)));
		settle();
		// No on the confirmation leaves both photos in the list.
		click(field("clearListButton"));
		assertTrue(get(answer("No")).contains("remove all the photos from the list"));
		settle();
		assertEquals(2, photos().size());

		// The popup's Clear item asks the same question. Yes empties the files, icons, rotations
		// and model together and disables the clear button.
		click(gui.clearListItem);
		get(answer("Yes"));
		settle();
		assertEquals(0, photos().size());
		assertEquals(0, gui.photoIcons.size() + gui.photoRotations.size() + gui.photoListModel.size());
		assertEquals("0 Photos", countLabel().getText());
		assertFalse(this.<Component>field("clearListButton").isEnabled());
	}

	@Test
	public void rotateTurnsTheThumbnailThePreviewAndTheStoredRotation() throws Exception
	{
		// deep.png is 60 x 30, so all three photos start wider than tall.
		drop(gui.photoList, fileList(photo(tmp.newFile("wide.png"), 200, 100), photo(tmp.newFile("other.png"), 200, 100), deepPng(tmp.newFile("deep.png"))));
		waitForThumbnails();
		JLabel preview = field("photoPreviewLabel");
		onEdt(() -> { gui.photoList.setSelectedIndex(1); return null; });
		// the right-clicked photo turns, not the one selected before
		rightClick(gui.photoList, 0);
		onEdt(() -> {
			gui.rotateLeftItem.doClick();
			// Only the right-clicked photo turns. Index 1 keeps rotation 0, and the left turn
			// records 90 for index 0.
			assertEquals(0, gui.photoRotations.get(1));
			BufferedImage thumb = (BufferedImage)((ImageIcon)gui.photoIcons.get(0)).getImage();
			assertTrue(thumb.getHeight() > thumb.getWidth());
			// the right half is blue and turns to the top
			assertEquals(Color.BLUE.getRGB(), thumb.getRGB(25, 5));
			assertEquals(90, gui.photoRotations.get(0));
			assertTrue(preview.getIcon().getIconHeight() > preview.getIcon().getIconWidth());

			// Two right turns from 90 give -90 rather than 270, so the stored angle is signed. The
			// top of the thumbnail is now red, which comes from the left half.
			gui.rotateRightItem.doClick();
			gui.rotateRightItem.doClick();
			thumb = (BufferedImage)((ImageIcon)gui.photoIcons.get(0)).getImage();
			assertEquals(Color.RED.getRGB(), thumb.getRGB(25, 5));
			assertEquals(-90, gui.photoRotations.get(0));

			// a 16-bit photo, whose picture has no standard type, turns too
			gui.photoList.setSelectedIndex(2);
			gui.rotateLeftItem.doClick();
			thumb = (BufferedImage)((ImageIcon)gui.photoIcons.get(2)).getImage();
			assertTrue(thumb.getHeight() > thumb.getWidth());
			assertEquals(90, gui.photoRotations.get(2));
			return null;
		});
	}

	@Test
	public void hoveringAControlShowsItsHintInTheStatusBar() throws Exception
	{
		// Waits until the window is active, then sends enter and exit straight to the button. Exit
		// sets the status bar to a single space.
		waitFor(() -> onEdt(gui::isActive));
		AbstractButton plus = field("addPhotoButton");
		JLabel status = field("statusBar");
		onEdt(() -> {
			plus.dispatchEvent(new MouseEvent(plus, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 2, 2, 0, false));
			assertEquals("Add photos for the collage", status.getText());
			plus.dispatchEvent(new MouseEvent(plus, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 2, 2, 0, false));
			assertEquals(" ", status.getText());
			return null;
		});
	}

	private JLabel countLabel() throws Exception
	{
		return field("photoCountLabel");
	}

	/**
	 * Copies the list under its lock, so the test gets a snapshot even while thumbnail threads may
	 * still change it.
	 */
	private List<File> photos()
	{
		synchronized (gui.photoFileList)
		{
			return new ArrayList<File>(gui.photoFileList);
		}
	}

	/**
	 * True once the icon list is not empty and holds no placeholderIcon entry, that is, once every
	 * thumbnail has loaded.
	 */
	private void waitForThumbnails() throws Exception
	{
		waitFor(() -> {
			synchronized (gui.photoFileList)
			{
				return !gui.photoIcons.isEmpty() && !gui.photoIcons.contains(gui.placeholderIcon);
			}
		});
	}

	/**
	 * Gives the background the renderer paints for cell 0 when told it is selected. The tests
	 * above see the selection colour only while showSelection is on.
	 */
	private Color cellBackground()
	{
		return gui.photoList.getCellRenderer().getListCellRendererComponent(gui.photoList, 0, 0, true, false).getBackground();
	}

	/** Opens the popup as a right click does and gives the visibility of its eight entries. */
	private List<Boolean> popupShows(JPopupMenu popup) throws Exception
	{
		Component empty = field("dropPanel");
		return onEdt(() -> {
			// Shows the popup over the list when the list is on screen, and otherwise over the
			// drop panel, because a popup needs an invoker that is showing.
			popup.show(gui.photoList.isShowing() ? gui.photoList : empty, 5, 5);
			List<Boolean> shown = new ArrayList<Boolean>();
			for (Component c : popup.getComponents())
				shown.add(c.isVisible());
			popup.setVisible(false);
			return shown;
		});
	}

	/** Selects the photo at index and types the key on the list. */
	private void type(char key, int index) throws Exception
	{
		onEdt(() -> {
			// Escape does not select first, so it acts on whatever selection already exists.
			if (key != KeyEvent.VK_ESCAPE)
				gui.photoList.setSelectedIndex(index);
			gui.photoList.dispatchEvent(new KeyEvent(gui.photoList, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key));
			return null;
		});
	}

	/** Drops the data on the component through its transfer handler, as a user's drop does. */
	private static void drop(JComponent target, Transferable data)
	{
		// Queued on the event thread. Callers wait with settle or answer before they check the
		// result.
		SwingUtilities.invokeLater(() -> target.getTransferHandler().importData(new TransferHandler.TransferSupport(target, data)));
	}

	private static Transferable fileList(File... files)
	{
		return transfer(DataFlavor.javaFileListFlavor, Arrays.asList(files));
	}

	private static Transferable uriList(File... files) throws Exception
	{
		// The leading # line is a comment line that a reader of a URI list must skip, and each
		// entry ends in CR LF as the format requires.
		StringBuilder sb = new StringBuilder("# dropped\r\n");
		for (File f : files)
			sb.append(f.toURI()).append("\r\n");
		return transfer(new DataFlavor("text/uri-list;class=java.lang.String"), sb.toString());
	}

	private static Transferable transfer(DataFlavor flavor, Object data)
	{
		// Offers exactly one flavor. getTransferData ignores the flavor it is asked for and
		// returns the data.
		return new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f)
			{
				return flavor.equals(f);
			}

			public Object getTransferData(DataFlavor f)
			{
				return data;
			}
		};
	}

	/** Writes a picture, red on the left half and blue on the right, in the format its name gives. */
	private static File photo(File file, int w, int h) throws Exception
	{
		// Creates missing parent folders, so that names such as sub/deeper/d.bmp can be written.
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				image.setRGB(x, y, x < w/2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
		String name = file.getName();
		// ImageIO.write returns false when no writer exists for the extension, so the assertion
		// fails on an unsupported format.
		assertTrue(ImageIO.write(image, name.substring(name.lastIndexOf('.')+1), file));
		return file;
	}

	/** Writes a small 16-bit PNG, which decodes to a picture of no standard type. */
	private static File deepPng(File file) throws Exception
	{
		// Uses 16-bit unsigned components in sRGB with no alpha. The new raster is left unfilled.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		assertTrue(ImageIO.write(new BufferedImage(cm, cm.createCompatibleWritableRaster(60, 30), false, null), "png", file));
		return file;
	}

	/** Writes a 200 x 100 JPEG whose Exif orientation 6 says it is to be turned a quarter right. */
	private static File exifJpeg(File file) throws Exception
	{
		file.getParentFile().mkdirs();
		photo(file, 200, 100);
		byte[] jpeg = Files.readAllBytes(file.toPath());
		byte[] app1 = { (byte)0xFF, (byte)0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
				'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
				0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Puts the APP1 segment right after the 2-byte start marker and before the rest of the
		// JPEG.
		out.write(jpeg, 0, 2);
		out.write(app1);
		out.write(jpeg, 2, jpeg.length-2);
		Files.write(file.toPath(), out.toByteArray());
		// Reading the file back checks that the spliced file still decodes.
		assertNotNull(ImageIO.read(file));
		return file;
	}
}
