package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * Round rectangular border in a darker shade of the component's background
 */
public final class ShadedRoundBorder extends AbstractBorder {
	
	/**
	 * Draws the rounded border around the component
	 */
	@Override
	public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2d = (Graphics2D)g;
		Color oldColor = g2d.getColor();
		g2d.setPaint(darkerBackground(c));
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Width and height minus one keep the 1px stroke inside the component bounds; 6 is the
		// corner arc diameter.
		g2d.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
		// Only the colour is put back; the antialiasing hint stays set on the Graphics.
		g2d.setColor(oldColor);
	}
	
	@Override
	public final Insets getBorderInsets(Component c) {
		// One pixel on every side matches the single-pixel stroke drawn by paintBorder.
		return new Insets(1, 1, 1, 1);
	}
	
	/**
	 * Reuses existing insets to convert to 1px borders
	 */
	@Override
	public final Insets getBorderInsets(Component c, Insets insets) {
		insets.bottom = 1;
		insets.right = 1;
		insets.top = 1;
		insets.left = 1;
		return insets;
	}
	
	/**
	 * Gets darker make of component's background colour
	 * @param component component to get colour from
	 * @return the darker colour
	 */
	public static Color darkerBackground(Component component) {
		final Color background = component.getBackground();
		// Each channel is scaled by 0.8 and truncated, e.g. 200 becomes 160; alpha is dropped, so
		// the result is opaque.
		return new Color(
			Math.max((int)(background.getRed()   * 0.8), 0),
			Math.max((int)(background.getGreen() * 0.8), 0),
			Math.max((int)(background.getBlue()  * 0.8), 0));
	}
	
}
