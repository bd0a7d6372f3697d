package ca.rentatec.shapecollage;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * Separator look for the menu separators. The height the window sets with setPreferredSize stands,
 * and the line is drawn across the middle of that height.
 */
public class ResizableSeparatorUI extends BasicSeparatorUI
{
	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		// null leaves the component's own preferred size in force.
		return null;
	}
	
	@Override
	public void paint(Graphics g, JComponent c)
	{
		int y = c.getHeight() / 2;
		g.setColor(c.getForeground());
		g.drawLine(0, y - 1, c.getWidth(), y - 1);
		g.setColor(c.getBackground());
		g.drawLine(0, y, c.getWidth(), y);
	}
}
