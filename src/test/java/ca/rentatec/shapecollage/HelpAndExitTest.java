/*
 * Exercises the Help menu items and leaving the program while the window is up. The update check
 * is driven by changing served between clicks and counting requests in asked, while opened pages
 * are read back from the browser log file. Exit is observed through a security manager that
 * records the status given to System.exit and refuses it, so the window survives for the rest of
 * the test.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Help, About, Donate, Print Online, Check for Updates, Exit. The update server is
 * a tiny HTTP server here, reached as the JVM's HTTP proxy; the browser is stubs/firefox.
 */
public class HelpAndExitTest extends WindowTestSupport
{
	private static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads what the test thread writes.
	 */
	private static volatile String served = "2.0";
	/**
	 * Counts every handled request, 404 answers included; it is raised only after the body has
	 * been written.
	 */
	private static final AtomicInteger asked = new AtomicInteger();
	private static final File browserLog = new File(System.getenv("STUB_BROWSER_LOG"));


	@BeforeClass
	public static void startUpdateServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (served + "\n").getBytes("UTF-8");
			// Only the version file path gets 200, but the same body is sent either way, with its
			// exact length in the header.
			exchange.sendResponseHeaders("/shapecollage/version.txt".equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
			asked.incrementAndGet();
		});
		server.start();
		// With these properties, plain HTTP requests made through java.net go to this server
		// whatever host the program names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopUpdateServer()
	{
		// Cleared so that other test classes in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** The window's own check at start has asked the server (at 2.0) and shown nothing. */
	@Before
	public void startCheckDone() throws Exception
	{
		// The window checks for updates when it starts. Waiting for that request keeps it out of a
		// test's count, and resetting served and the log gives each test the same start.
		waitFor(() -> asked.get() > 0);
		asked.set(0);
		served = "2.0";
		browserLog.delete();
	}

	@Test
	public void helpItemOpensTheHelpAtTheTopAndCloseHidesIt() throws Exception
	{
		AbstractButton helpItem = field("helpItem");
		click(helpItem);
		JDialog help = showingDialog();
		assertTrue(help == gui.helpDialog);
		assertTrue(text(help.getContentPane()).contains("Any 3 of these parameters must be set"));
		JScrollBar bar = gui.helpScroll.getVerticalScrollBar();
		onEdt(() -> {
			// Shrinking the dialog to 150 pixels high makes the text overflow, so the scroll bar
			// has room to move.
			help.setSize(help.getWidth(), 150);
			help.validate();
			bar.setValue(bar.getMaximum());
			return null;
		});
		assertTrue(bar.getValue() > 0);
		AbstractButton close = field("helpCloseButton");
		click(close);
		waitFor(() -> !help.isVisible());
		click(helpItem);
		showingDialog();
		// Opening Help again must put the scroll bar back at the top.
		assertEquals(0, (int)onEdt(bar::getValue));
		click(close);
		waitFor(() -> !help.isVisible());
	}

	@Test
	public void aboutShowsVersionAndItsLinksOpenTheBrowser() throws Exception
	{
		click((AbstractButton)field("aboutMenuItem"));
		String shown = text(showingDialog().getContentPane());
		assertTrue(shown, shown.contains("Version 2.0"));
		clickLink(gui.titleEditor, "shapecollage@collage-maker.example");
		clickLink(gui.titleEditor, "www.collage-maker.example/shapecollage");
		waitFor(() -> browserLog.exists() && Files.readAllLines(browserLog.toPath()).size() == 2);
		assertEquals(Arrays.asList("mailto:shapecollage@collage-maker.example", "http://www.collage-maker.example/shapecollage"), Files.readAllLines(browserLog.toPath()));
		assertTrue(get(answer("Close")).startsWith("About Shape Collage"));
	}

	@Test
	public void donateAndPrintOnlineOpenTheirPages() throws Exception
	{
		// Both items are clicked within one event, and the log is checked with contains, so the
		// order in which the pages open does not matter.
		onEdt(() -> {
			((AbstractButton)field("donateMenuItem")).doClick();
			((AbstractButton)field("printItem")).doClick();
			return null;
		});
		waitFor(() -> browserLog.exists() && Files.readAllLines(browserLog.toPath()).size() == 2);
		List<String> opened = Files.readAllLines(browserLog.toPath());
		assertTrue(opened.toString(), opened.contains("http://www.collage-maker.example/donate.html"));
		assertTrue(opened.toString(), opened.contains("http://www.collage-app.example/print/"));
	}

	@Test
	public void checkForUpdatesTellsCurrentOffersNewerAndReportsNoServer() throws Exception
	{
		AbstractButton check = field("checkUpdatesItem");
		click(check);
		assertTrue(get(answer("OK")).contains("This version of Shape Collage (2.0) is the current version."));
		served = "2.1";
		click(check);
		assertTrue(get(answer("Yes")).contains("A new version of Shape Collage (2.1) is available."));
		waitFor(() -> browserLog.exists() && Files.readAllLines(browserLog.toPath()).contains("http://updates.example/shapecollage/download.html"));
		// a reply with no version line counts as no answer
		served = "";
		click(check);
		assertTrue(get(answer("OK")).contains("Error connecting to server"));
		String port = System.getProperty("http.proxyPort");
		// Nothing answers on this proxy port, so the check fails to connect. The real port is
		// restored in finally so later checks reach the server again.
		System.setProperty("http.proxyPort", "1");
		try
		{
			click(check);
			String shown = get(answer("OK"));
			assertTrue(shown, shown.startsWith("Update Shape Collage\nError connecting to server"));
		}
		finally
		{
			System.setProperty("http.proxyPort", port);
		}
		// Only the three checks that reached the server are counted; the one sent to the wrong
		// port never arrived.
		assertEquals(3, asked.get());
	}

	@Test
	public void exitAndClosingQuitAndAskFirstDuringARun() throws Exception
	{
		// Twelve 300 x 200 photos keep a preview running while Exit is chosen below.
		File[] photos = new File[12];
		for (int i = 0; i < photos.length; i++)
			photos[i] = photo("p" + i + ".png", 300, 200, Color.BLACK);
		addPhotos(photos);

		Vector<Integer> exits = new Vector<>();
		// The emptied checkPermission methods allow everything else, including removing this
		// manager in finally. checkExit records the status and throws, so System.exit ends by
		// exception and the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkPermission(Permission perm, Object context) { }
			@Override public void checkExit(int status)
			{
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			AbstractButton exitItem = field("exitMenuItem");
			// With no run going, Exit and closing the window both exit at once with status 0 and
			// ask nothing.
			later(exitItem::doClick);
			waitFor(() -> exits.size() == 1);
			later(this::closeTheWindow);
			waitFor(() -> exits.size() == 2);
			assertEquals(Arrays.asList(0, 0), exits);

			// Preview and Exit run in one event, so the exit question comes while the preview is
			// in progress. No keeps the program going and lets the preview finish.
			later(() -> { gui.previewButton.doClick(); exitItem.doClick(); });
			assertTrue(get(answer("No")).contains("Are you sure you want to exit?"));
			waitFor(() -> onEdt(() -> gui.previewButton.getText().equals("Preview")));
			assertEquals(2, exits.size());
			later(() -> { gui.previewButton.doClick(); closeTheWindow(); });
			// Yes makes the program call exit, recorded as the third status; the refused exit
			// leaves the run to end and the window still showing.
			assertTrue(get(answer("Yes")).contains("Are you sure you want to exit?"));
			waitFor(() -> exits.size() == 3);
			waitFor(() -> onEdt(() -> gui.previewButton.getText().equals("Preview")));
			assertTrue(gui.isShowing());
		}
		finally
		{
			System.setSecurityManager(null);
		}
	}

	private void closeTheWindow()
	{
		// Dispatching WINDOW_CLOSING goes through the window's own listeners, as the title bar's
		// close button would.
		gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING));
	}

	/** Runs on the event thread later; the refused System.exit ends the run there. */
	private static void later(Runnable run)
	{
		// The event is not waited for, because the exit question it raises must be answered from
		// the test thread while this event is still running.
		SwingUtilities.invokeLater(() -> {
			try
			{
				run.run();
			}
			catch (SecurityException refusedExit) { }
		});
	}

	/** Clicks the link whose text is given, as the mouse does. */
	private static void clickLink(JEditorPane pane, String linkText) throws Exception
	{
		onEdt(() -> {
			String all = pane.getDocument().getText(0, pane.getDocument().getLength());
			// Offset 2 lands inside the link text rather than on its first character's edge. The
			// click point is 1 pixel right of that character's left side, halfway down its height.
			Rectangle r = pane.modelToView(all.indexOf(linkText) + 2);
			// Pressed, released and clicked, in that order and with button 1, as a real click
			// arrives.
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
				pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}
}
