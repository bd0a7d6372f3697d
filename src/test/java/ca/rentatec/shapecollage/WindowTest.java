/*
 * Checks that the window WindowTestSupport opens before each test shows its title, three menus in
 * order, the Create and Preview buttons and three settings tabs.
 */
package ca.rentatec.shapecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.Test;

public class WindowTest extends WindowTestSupport
{
	@Test
	public void startShowsTheWindowWithItsMenusButtonsAndTabs() throws Exception
	{
		assertEquals("Shape Collage 2.0", gui.getTitle());
		JMenuBar bar = gui.getJMenuBar();
		assertEquals(3, bar.getMenuCount());
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Options", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		// createButton and settingsTabs are read by reflection through field, while previewButton
		// is reached directly; isShowing is true only when every parent is showing too.
		JButton create = field("createButton");
		assertTrue(create.isShowing());
		assertEquals("Create", create.getText());
		assertEquals("Preview", gui.previewButton.getText());
		assertTrue(gui.previewButton.isShowing());
		JTabbedPane tabs = field("settingsTabs");
		assertEquals(3, tabs.getTabCount());
		assertEquals("Shape and Size", tabs.getTitleAt(0));
		assertEquals("Appearance", tabs.getTitleAt(1));
		assertEquals("Advanced", tabs.getTitleAt(2));
	}
}
