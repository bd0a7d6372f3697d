/*
 * Tests CollageRenderer on solid-colour PNG photos written to a temporary folder. run takes a
 * renderer through every step and cancels it afterwards. The tests check the output size, the
 * layer count and layer sizes read back from a written PSD, and the automatic canvas and photo
 * sizes. They also check that photos are repeated for a mask layout, and that an unreadable file
 * is dropped and closed by each ImageUtils reader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the engine as CollageTask does: prepare, optimize, renderPreview, render.
public class CollageRendererTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each photo gets its own red level, 40 * i modulo 256 (0, 40, ..., 240, then 24 for i = 7).
	 * The width in the name keeps calls with different widths from asking newFile for a file that
	 * exists, which it refuses.
	 */
	private File[] photos(int count, int width, int height) throws IOException
	{
		File[] files = new File[count];
		for (int i = 0; i < count; i++)
		{
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(40 * i % 256, 90, 200));
			g.fillRect(0, 0, width, height);
			g.dispose();
			files[i] = tmp.newFile("photo" + i + "_" + width + ".png");
			ImageIO.write(image, "png", files[i]);
		}
		return files;
	}

	/**
	 * Passes null for every optional argument; psd, when not null, is the path the PSD copy is
	 * written to.
	 */
	private BufferedImage run(CollageRenderer r, File[] files, String psd) throws IOException
	{
		try
		{
			r.prepare(files, null, null);
			r.optimize(null, null, 100, Color.WHITE, null);
			r.renderPreview(100, Color.WHITE, null, null);
			return r.render(Color.WHITE, Color.BLACK, null, null, psd, 100);
		}
		finally
		{
			// Runs whether rendering returns or throws, so every renderer a test builds ends
			// cancelled.
			r.setCancelled(true);
		}
	}

	@Test
	public void rectangleCollageHasTheAskedSize() throws IOException
	{
		BufferedImage image = run(new CollageRenderer(new ProportionalLayout(), new int[] {400, 300}, 0, -1, -1, 0.67, 0.033, false, true), photos(6, 120, 90), null);
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
	}

	@Test
	public void textCollageHasTheAskedSize() throws IOException
	{
		TextImage shape = new TextImage("A", 1.0, false, new Font(Font.SANS_SERIF, Font.BOLD, 12));
		BufferedImage image = run(new CollageRenderer(shape, new int[] {300, 300}, 0, -1, 20, 0.67, 0.033, false, true), photos(4, 60, 40), null);
		assertEquals(300, image.getWidth());
		assertEquals(300, image.getHeight());
	}

	/** Returns each layer's width and height from the PSD's layer records. */
	private static int[][] psdLayers(File psd) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(psd)))
		{
			byte[] signature = new byte[4];
			in.readFully(signature);
			assertEquals("8BPS", new String(signature, "US-ASCII"));
			// Jumps to byte 84 and reads the layer count there, so this depends on the writer
			// keeping the sections before it at a fixed size.
			in.skipBytes(84 - 4);
			int[][] layers = new int[in.readShort()][2];
			for (int i = 0; i < layers.length; i++)
			{
				int top = in.readInt(), left = in.readInt(), bottom = in.readInt(), right = in.readInt();
				// Bounds are stored top, left, bottom, right; e.g. 10, 20, 100, 140 gives a 120 x
				// 90 layer.
				layers[i] = new int[] {right - left, bottom - top};
				// Skips the channel count, four 6-byte channel entries, the blend signature and
				// key, and the opacity, clipping, flag and filler bytes. It then skips the extra
				// data by its stored length, which leaves the stream at the next record.
				in.skipBytes(2 + 4 * 6 + 8 + 4);
				in.skipBytes(in.readInt());
			}
			return layers;
		}
	}

	@Test
	public void psdHasALayerPerPhotoPlusBackground() throws IOException
	{
		File psd = new File(tmp.getRoot(), "collage.psd");
		run(new CollageRenderer(new ProportionalLayout(), new int[] {400, 300}, 0, -1, -1, 0.67, 0.033, false, true), photos(5, 120, 90), psd.getPath());
		assertEquals(6, psdLayers(psd).length);
	}

	@Test
	public void autoCanvasForABackgroundRatioHoldsTheAskedCount() throws Exception
	{
		ProportionalLayout layout = new ProportionalLayout();
		CollageRenderer r = new CollageRenderer(layout, null, 2.0, 100, 20, 0.67, 0.033, false, true);
		try
		{
			r.prepare(photos(4, 120, 90), null, null);
		}
		finally
		{
			r.setCancelled(true);
		}
		// With no canvas size given, prepare picks canvasSize itself: 800 x 400 would pass, while
		// 800 x 420 (ratio 1.90) would fail.
		assertEquals(2.0, (double)r.canvasSize[0] / r.canvasSize[1], 0.05);
		// The mean photo extent that the canvas was fitted to.
		Field center = CollageRenderer.class.getDeclaredField("meanShapeSize");
		center.setAccessible(true);
		// Counting shapes of the mean size on that canvas must give 20 within one.
		assertEquals(20, layout.countShapes(r.canvasSize, (double[])center.get(r), 0.67), 1);
	}

	@Test
	public void largePhotoIsDrawnAtTheAutomaticSize() throws IOException
	{
		File[] small = photos(10, 200, 150);
		File[] files = new File[small.length + 1];
		System.arraycopy(small, 0, files, 0, small.length);
		// The eleventh photo is twelve times as wide as the others; its name, photo0_2400.png,
		// keeps it apart from photo0_200.png.
		files[small.length] = photos(1, 2400, 1800)[0];
		File psd = new File(tmp.getRoot(), "large.psd");
		run(new CollageRenderer(new ProportionalLayout(), new int[] {1200, 800}, 0, -1, -1, 0.67, 0.033, false, false), files, psd.getPath());
		// Layer 0 is the background, so the check starts at layer 1.
		int[][] layers = psdLayers(psd);
		// Turned at any angle, the full 2400 x 1800 photo spans at least 2400 pixels.
		for (int i = 1; i < layers.length; i++)
			assertTrue("layer " + i + " spans " + layers[i][0] + " x " + layers[i][1], Math.max(layers[i][0], layers[i][1]) < 2400);
	}

	@Test
	public void photosAtTheSpacingThatCancelsTheSquareTermStillGetASize() throws IOException
	{
		// With 8 photos at 50 % spacing the leading coefficient of the automatic photo size is 0.
		BufferedImage image = run(new CollageRenderer(new ProportionalLayout(), new int[] {400, 300}, 0, -1, -1, 0.5, 0.033, false, true), photos(8, 120, 90), null);
		// Reads all 120000 pixels; more than a quarter of them, 30000, must differ from the white
		// background.
		int[] rgb = image.getRGB(0, 0, 400, 300, null, 0, 400);
		assertTrue("photos cover the canvas", Arrays.stream(rgb).filter(p -> p != Color.WHITE.getRGB()).count() > rgb.length / 4);
	}

	@Test
	public void customShapeCountsPhotosSmallerThanOneMaskPixel() throws IOException
	{
		BufferedImage mask = new BufferedImage(20, 20, BufferedImage.TYPE_BYTE_GRAY);
		CollageRenderer r = new CollageRenderer(new ImageLayout(mask), new int[] {400, 400}, 0, 5, -2, 0.67, 0, false, true);
		try
		{
			r.prepare(photos(2, 60, 40), null, null);
		}
		finally
		{
			r.setCancelled(true);
		}
		// Two photos must be repeated into more than 400 entries, more than the 20 x 20 pixels of
		// the mask.
		assertTrue(r.files.length + " photos", r.files.length > 400);
	}

	/** A file that is no picture is left out of the collage, and each reader closes it again. */
	@Test
	public void unreadablePhotoIsLeftOutAndClosed() throws Exception
	{
		File broken = tmp.newFile("broken.png");
		Files.write(broken.toPath(), "no picture".getBytes("US-ASCII"));
		File[] good = photos(3, 120, 90);
		CollageRenderer r = new CollageRenderer(new ProportionalLayout(), new int[] {400, 300}, 0, -1, -1, 0.67, 0, false, true);
		// The broken file sits between good ones; the three readable photos must remain in
		// r.files.
		BufferedImage image = run(r, new File[] {good[0], broken, good[1], good[2]}, null);
		assertEquals(400, image.getWidth());
		assertEquals(3, r.files.length);
		Callable<?>[] readers = {
			() -> ImageUtils.loadImageToSize(broken, new int[] {100, 100}),
			() -> ImageUtils.loadImageScaled(broken, 0.5, 3),
			() -> ImageUtils.readImageSize(broken) };
		// Links under /proc/self/fd point at resolved paths, so the path is resolved the same way
		// before comparing; this needs a Linux-style /proc.
		Path path = broken.toPath().toRealPath();
		for (Callable<?> reader : readers)
		{
			try
			{
				reader.call();
				fail("read a file that is no picture");
			}
			catch (IOException expected)
			{
			}
			try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd")))
			{
				assertFalse("the file is still open", open.anyMatch(fd -> {
					try
					{
						return Files.readSymbolicLink(fd).equals(path);
					}
					catch (IOException gone)
					{
						// A descriptor that closes between listing and reading counts as no match.
						return false;
					}
				}));
			}
		}
	}
}
