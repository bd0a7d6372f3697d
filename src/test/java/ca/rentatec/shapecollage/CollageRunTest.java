/*
 * Drives whole collage runs through the live window. Each test adds generated photos, presses
 * Preview, Create or a menu item, and answers the chooser and dialogs that follow. It then waits
 * for both gui.idle and the status label before reading what was written. Whether a layout was
 * reused is judged by the identity of gui.workerTask, and renderer settings are read back with
 * rendererField. Output files go under tmp and are decoded with ImageIO or read as raw bytes.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/** Preview, Create, Save As, Multithreaded and the unexpected-error report, run through the window. */
public class CollageRunTest extends WindowTestSupport
{

	@Test
	public void previewRefusesAnEmptyListThenShowsTheLayoutAndItsDimensions() throws Exception
	{
		// With no photos, Preview only reports an error, and the run still ends idle with the
		// status Error.
		Future<String> error = answer("OK");
		click(gui.previewButton);
		assertTrue(get(error).contains("No photos have been added"));
		waitFor(() -> gui.idle && "Error".equals(gui.statusLabel.getText()));

		addPhotos(3);
		click(gui.previewButton);
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()));
		// The pattern fixes the photo count at 3 but accepts any pixel size, since the automatic
		// size depends on the photos.
		assertTrue(gui.infoLabel.getText(), gui.infoLabel.getText().matches("Dimensions: \\d+ x \\d+, # Photos: 3"));
		assertNotNull(gui.dropHintLabel.getIcon());
		assertEquals("Preview", gui.previewButton.getText());
	}

	@Test
	public void createFromTheMenuReusesThePreviewAndSavesAJpegAtTheAskedSizeAndQuality() throws Exception
	{
		addPhotos(3);
		// Clicking the photo size toggle moves Auto from collage size to photo size, which enables
		// the width and height fields filled with 320 x 240 here.
		onEdt(() -> {
			((AbstractButton)field("photoSizeManualToggle")).doClick();
			gui.widthField.setText("320");
			gui.heightField.setText("240");
			gui.qualitySlider.setValue(50);
			return null;
		});
		click(gui.previewButton);
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()));
		// Kept so it can be compared by identity after Create: the same task object means the
		// previewed layout was drawn rather than a new one.
		Object previewed = gui.workerTask;

		click(field("createCollageItem"));
		// The name has no extension; the JPEG file type adds .jpg, as the later read of
		// collage.jpg shows.
		save(new File(tmp.getRoot(), "collage"), "JPEG");
		assertTrue(get(answer("Save")).contains("Save as JPEG"));
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()));

		assertSame("the previewed layout is reused", previewed, gui.workerTask);
		File jpg = new File(tmp.getRoot(), "collage.jpg");
		BufferedImage image = ImageIO.read(jpg);
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		assertEquals("quality 50 scales the standard table by 1", 16, firstLuminanceQuantizer(jpg));
		assertNotNull(gui.dropHintLabel.getIcon());
	}

	@Test
	public void saveAsWritesTheCreatedCollageToAnotherFileAsLayeredPsd() throws Exception
	{
		addPhotos(3);
		AbstractButton saveAs = field("saveAsItem");
		// Save As stays disabled until a Create has finished.
		assertFalse(saveAs.isEnabled());
		click(field("createButton"));
		save(new File(tmp.getRoot(), "first"), "PNG");
		// Waiting for canReuseLayout to drop as well ensures the finished run has cleared the flag
		// before Save As reads it.
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()) && !gui.canReuseLayout);
		assertTrue(saveAs.isEnabled());
		Object created = gui.workerTask;
		BufferedImage png = ImageIO.read(new File(tmp.getRoot(), "first.png"));

		// SaveAsListener sets canReuseLayout before starting the run, so this writes the same
		// collage again as a PSD file instead of laying it out anew.
		click(saveAs);
		save(new File(tmp.getRoot(), "second"), "Photoshop");
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()) && !gui.canReuseLayout);

		assertSame("Save As keeps the collage just created", created, gui.workerTask);
		// This Save As ends with the status Cancelled; SaveAsListener then finds the window idle
		// and puts the flag back to its earlier false.
		click(saveAs);
		get(choose());
		waitFor(() -> gui.idle && "Cancelled".equals(gui.statusLabel.getText()));
		assertFalse("a cancelled Save As leaves the next Create a new layout", onEdt(() -> gui.canReuseLayout));
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(tmp.getRoot(), "second.psd"))))
		{
			// The first 84 bytes are read as one block, and bytes 14 to 21 are parsed from it as
			// two big-endian ints, height before width. The stream is left at byte 84, where the
			// next short is the layer count, checked as 1 background + 3 photos = 4.
			byte[] head = new byte[84];
			in.readFully(head);
			assertEquals("8BPS", new String(head, 0, 4, "ISO-8859-1"));
			DataInputStream h = new DataInputStream(new java.io.ByteArrayInputStream(head, 14, 8));
			assertEquals(png.getHeight(), h.readInt());
			assertEquals(png.getWidth(), h.readInt());
			assertEquals("the background colour and one layer per photo", 4, in.readShort());
		}
	}

	@Test
	public void multithreadedOffLoadsThumbnailsAndRendersWithOneThread() throws Exception
	{
		// Unchecking Multithreaded drops threadCount to 1, and the renderer's workerCount follows
		// it.
		click(gui.multithreadedItem);
		waitFor(() -> gui.threadCount == 1);
		addPhotos(4);
		click(field("createButton"));
		save(new File(tmp.getRoot(), "single"), "PNG");
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()));
		assertEquals(1, rendererField("workerCount"));
		assertTrue(new File(tmp.getRoot(), "single.png").isFile());

		click(gui.multithreadedItem);
		// Checking it again restores one thread per processor, and the existing renderer reflects
		// this without a new run.
		waitFor(() -> gui.threadCount == gui.processorCount);
		assertEquals(gui.processorCount, rendererField("workerCount"));
	}

	@Test
	public void anUnexpectedErrorInARunOffersAReportByMail() throws Exception
	{
		// STUB_BROWSER_LOG names the file where addresses handed to the browser end up. Deleting
		// it first lets the wait below see only this run's address.
		File log = new File(System.getenv("STUB_BROWSER_LOG"));
		log.delete();
		addPhotos(2);
		// A folder that does not exist: the collage is laid out and drawn, then cannot be written.
		click(field("createButton"));
		save(new File(tmp.getRoot(), "missing/collage"), "PNG");
		// Answering Report opens a mail address whose encoded subject begins with the exception's
		// class name, which the wait below checks.
		String shown = get(answer("Report"));
		assertTrue(shown, shown.contains("IIOException") && shown.contains("CollageTask.run"));
		waitFor(() -> log.isFile() && new String(Files.readAllBytes(log.toPath()), "UTF-8")
				.startsWith("mailto:shapecollageerror@collage-maker.example?subject=Shape%20Collage%20Error%3a%20javax.imageio.IIOException"));
		waitFor(() -> gui.idle && "Error".equals(gui.statusLabel.getText()));
	}

	@Test
	public void theSaveChooserWarnsOfTransparentJpegAndAsksBeforeReplacing() throws Exception
	{
		addPhotos(2);
		onEdt(() -> {
			((AbstractButton)field("transparentRadio")).doClick();
			return null;
		});
		// An empty clear.png is made first so that saving as PNG meets the replace question.
		File png = tmp.newFile("clear.png");
		click(field("createButton"));
		save(new File(tmp.getRoot(), "clear"), "JPEG");
		// Refusing the JPEG warning returns to the chooser instead of saving, which is why a
		// second save follows and clear.jpg never appears.
		assertTrue(get(answer("No")).contains("JPEG does not support transparent backgrounds"));
		save(new File(tmp.getRoot(), "clear"), "PNG");
		// closing the question is no Yes: the chooser comes back
		closeQuestion(png + " already exists");
		save(new File(tmp.getRoot(), "clear"), "PNG");
		// Yes to the replace question overwrites the empty file with the collage.
		assertTrue(get(answer("Yes")).contains(png + " already exists"));
		waitFor(() -> gui.idle && "Done".equals(gui.statusLabel.getText()));

		assertFalse(new File(tmp.getRoot(), "clear.jpg").exists());
		BufferedImage image = ImageIO.read(png);
		int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// A pixel whose top byte, the alpha of the ARGB int, is 0 shows that the background stayed
		// transparent.
		assertTrue("a transparent background", Arrays.stream(argb).anyMatch(p -> (p >>> 24) == 0));
	}

	@Test
	public void previewAndCreateStopAfterAYesToCancel() throws Exception
	{
		addPhotos(2);
		onEdt(() -> {
			// Asking for 500 photos from only two files keeps the layout busy long enough for the
			// status below to be caught mid-run.
			gui.fixedCountRadio.doClick();
			gui.photoCountField.setText("500");
			return null;
		});
		click(gui.previewButton);
		waitFor(() -> "Creating the layout".equals(gui.statusLabel.getText()));
		// The checkbox reaches the run going on.
		onEdt(() -> {
			gui.watchLayoutCheck.doClick();
			return null;
		});
		assertEquals(false, rendererField("livePreview"));
		onEdt(() -> {
			// It is toggled back so the rest of the run keeps its starting setting.
			gui.watchLayoutCheck.doClick();
			return null;
		});
		// Pressing Preview while it runs asks for confirmation instead of starting again, and Yes
		// stops the run.
		Future<String> yes = answer("Yes");
		click(gui.previewButton);
		assertTrue(get(yes).contains("Are you sure you want to cancel?"));
		waitFor(() -> gui.idle && "Cancelled".equals(gui.statusLabel.getText()));

		AbstractButton create = field("createButton");
		click(create);
		save(new File(tmp.getRoot(), "stopped"), "PNG");
		waitFor(() -> "Creating the layout".equals(gui.statusLabel.getText()));
		// During a Create run the Create button reads Cancel, and pressing it asks the same
		// question.
		assertEquals("Cancel", create.getText());
		yes = answer("Yes");
		click(create);
		get(yes);
		waitFor(() -> gui.idle && "Cancelled".equals(gui.statusLabel.getText()));
		// A cancelled Create leaves no output file.
		assertFalse(new File(tmp.getRoot(), "stopped.png").exists());
	}

	/** Adds that many small photos of different colours. */
	private void addPhotos(int count) throws Exception
	{
		File[] files = new File[count];
		for (int i = 0; i < count; i++)
			files[i] = photo("photo" + i + ".png", 160 - 20*i, 120, Color.getHSBColor(i/(float)count, 1f, 1f));
		addPhotos(files);
	}

	/** Answers the save chooser now open, or the next one, with that file in the file type whose description starts so. */
	private void save(File file, String type) throws Exception
	{
		JDialog d = showingDialog();
		onEdt(() -> {
			JFileChooser fc = find(d.getContentPane(), JFileChooser.class, null);
			assertNotNull("no file chooser in " + d.getTitle(), fc);
			// Every filter whose description starts with type is selected in turn, so when several
			// match, the last one wins.
			for (FileFilter filter : fc.getChoosableFileFilters())
				if (filter.getDescription().startsWith(type))
					fc.setFileFilter(filter);
			fc.setSelectedFile(file);
			// approveSelection confirms the choice as if the approve button had been pressed.
			fc.approveSelection();
			return null;
		});
	}

	private static int firstLuminanceQuantizer(File jpg) throws Exception
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(jpg))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
			reader.setInput(in);
			// In the native JPEG metadata tree each quantization table is a dqtable node. The
			// first node's user object is a JPEGQTable, and entry 0 of its table is returned.
			IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0");
			return ((JPEGQTable)((IIOMetadataNode)root.getElementsByTagName("dqtable").item(0)).getUserObject()).getTable()[0];
		}
	}
}
