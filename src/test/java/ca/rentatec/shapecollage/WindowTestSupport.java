package ca.rentatec.shapecollage;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens the window as main does and lets a test work its controls and answer its modal dialogs.
 */
public abstract class WindowTestSupport
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ShapeCollageGUI gui;
	private final ExecutorService answers = Executors.newSingleThreadExecutor();

	@Before
	public void openWindow() throws Exception
	{
		List<Frame> before = Arrays.asList(Frame.getFrames());
		ShapeCollageGUI.main(new String[0]);
		waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof ShapeCollageGUI && f.isShowing() && !before.contains(f))
					gui = (ShapeCollageGUI)f;
			return gui != null;
		});
	}

	@After
	public void closeWindow() throws Exception
	{
		answers.shutdownNow();
		onEdt(() -> {
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing())
				{
					w.dispose();
					fail("a dialog was left open: " + ((JDialog)w).getTitle());
				}
			}
			// An open popup holds the pointer grab; disposing it with the window ungrabs later and
			// would close the next test's popup.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			gui.dispose();
			return null;
		});
	}

	/** Runs the call on the event thread and returns its result. */
	protected static <T> T onEdt(Callable<T> call) throws Exception
	{
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result[0] = call.call();
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T)result[0];
		return t;
	}

	/** Clicks the button on the event thread without waiting, since it may open a modal dialog. */
	protected static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Right-clicks the row of the list with the real mouse, so its popup opens as a user's does. */
	protected static void rightClick(JList<?> list, int index) throws Exception
	{
		waitFor(() -> onEdt(() -> SwingUtilities.getWindowAncestor(list).isActive()));
		Point p = onEdt(() -> {
			Rectangle cell = list.getCellBounds(index, index);
			Point centre = new Point(cell.x + cell.width/2, cell.y + cell.height/2);
			SwingUtilities.convertPointToScreen(centre, list);
			return centre;
		});
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		robot.waitForIdle();
		waitFor(() -> onEdt(() -> list.getComponentPopupMenu().isVisible()));
	}

	/** Waits until every event queued so far has run. */
	protected static void settle() throws Exception
	{
		onEdt(() -> null);
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** The window's field of that name. */
	@SuppressWarnings("unchecked")
	protected <T> T field(String name) throws Exception
	{
		Field f = ShapeCollageGUI.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(gui);
	}

	protected static JDialog showingDialog() throws Exception
	{
		final JDialog[] found = new JDialog[1];
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal())
					found[0] = (JDialog)w;
			return found[0] != null;
		}));
		// JOptionPane clears its value when its dialog's shown event arrives: a click must come after.
		Thread.sleep(200);
		settle();
		return found[0];
	}

	/** All the text that a dialog shows, labels and text panes included. */
	protected static String text(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents())
		{
			if (child instanceof JLabel)
				sb.append(((JLabel)child).getText()).append('\n');
			else if (child instanceof JTextComponent)
				sb.append(((JTextComponent)child).getText()).append('\n');
			if (child instanceof Container)
				sb.append(text((Container)child));
		}
		return sb.toString();
	}

	protected static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))))
				return type.cast(child);
			if (child instanceof Container)
			{
				T t = find((Container)child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Clicks the named button of the next modal dialog; the future gives the dialog's text. */
	protected Future<String> answer(String button)
	{
		return answers.submit(() -> {
			JDialog d = showingDialog();
			return onEdt(() -> {
				String shown = d.getTitle() + "\n" + text(d.getContentPane());
				AbstractButton b = find(d.getContentPane(), AbstractButton.class, button);
				assertTrue("no " + button + " button in " + shown, b != null);
				b.doClick();
				return shown;
			});
		});
	}

	/** Closes the question that shows that text with its window's close box, as a user may. */
	protected static void closeQuestion(String question) throws Exception
	{
		final Window[] found = new Window[1];
		waitFor(() -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && text(((JDialog)w).getContentPane()).contains(question))
					found[0] = w;
			return found[0] != null;
		}));
		// As in showingDialog, the close must come after the shown event.
		Thread.sleep(200);
		onEdt(() -> {
			found[0].dispatchEvent(new WindowEvent(found[0], WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	/** Picks the files in the next file chooser, or cancels it when none are given. */
	protected Future<String> choose(File... files)
	{
		return answers.submit(() -> {
			JDialog d = showingDialog();
			return onEdt(() -> {
				JFileChooser fc = find(d.getContentPane(), JFileChooser.class, null);
				assertTrue("no file chooser in " + d.getTitle(), fc != null);
				if (files.length == 0)
					fc.cancelSelection();
				else
				{
					if (fc.isMultiSelectionEnabled())
						fc.setSelectedFiles(files);
					else
						fc.setSelectedFile(files[0]);
					fc.approveSelection();
				}
				return d.getTitle();
			});
		});
	}

	/** Writes a picture of one colour in the test's folder, in the format its name gives. */
	protected File photo(String name, int w, int h, Color colour) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		assertTrue(ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file));
		return file;
	}

	/** Adds the photos with the + button and waits for their thumbnails. */
	protected void addPhotos(File... files) throws Exception
	{
		Future<String> chooser = choose(files);
		click(field("addPhotoButton"));
		get(chooser);
		waitFor(() -> onEdt(() -> {
			if (gui.photoListModel.size() != files.length)
				return false;
			synchronized (gui.photoFileList)
			{
				return !gui.photoIcons.contains(gui.placeholderIcon);
			}
		}));
	}

	/** A field of the collage engine of the last run. */
	protected Object rendererField(String name) throws Exception
	{
		Field f = gui.workerTask.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(gui.workerTask);
	}

	protected static <T> T get(Future<T> f) throws Exception
	{
		return f.get(20, TimeUnit.SECONDS);
	}
}
