/*
 * Supplies a Swing border whose colour is worked out at paint time from the component's current
 * background, so it follows background changes. Both inset methods report one pixel per side,
 * matching the single-pixel outline.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

// thin rounded border drawn in a darker shade of the component's background
public final class RoundedBorder extends AbstractBorder
{
	public static Color darkerBackground(final Component c)
	{
		final Color back = c.getBackground();
		// Each channel is scaled to 80% and truncated, so 200 becomes 160; the result is opaque
		// whatever the background's alpha.
		final double factor = 0.8;
		return new Color(Math.max((int)(back.getRed()*factor), 0), Math.max((int)(back.getGreen()*factor), 0), Math.max((int)(back.getBlue()*factor), 0));
	}
	
	@Override
	public final void paintBorder(final Component c, final Graphics g, int x, int y, int width, int height)
	{
		final Graphics2D g2d=(Graphics2D)g;

		final Color originalColor=g2d.getColor();
		g2d.setPaint(darkerBackground(c));
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Width and height minus one keep the outline inside the given area.
		g2d.drawRoundRect(x, y, width - 1, height - 1, 3*2, 3*2);
		g2d.setColor(originalColor);
	}  

	@Override
	public final Insets getBorderInsets(final Component c)
	{       
		return new Insets(1, 1, 1, 1);
	}

	@Override
	public final Insets getBorderInsets(final Component c, final Insets borderInsets)
	{       
		borderInsets.bottom=1;
		borderInsets.right=1;
		borderInsets.top=1;
		borderInsets.left=1;
		return borderInsets;
	}       

}
