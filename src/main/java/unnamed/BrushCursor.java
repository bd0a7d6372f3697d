/*
 * Draws a gray anti-aliased circle outline, one brush diameter wide, centered in a transparent
 * 104-pixel square. ImagePanel owns it, sets its diameter and places it on the canvas through
 * centerAt.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Custom cursor.
 */
final class BrushCursor extends JComponent {

    int diameter = 30;

    private ImagePanel panel;

    public BrushCursor(ImagePanel panel) {
        this.panel = panel;
        setBounds(0, 0, 104, 104);
        setVisible(false);
        setBackground(new Color(1.0F, 1.0F, 1.0F, 0f));
    }


    @Override
    public final void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(Color.GRAY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawOval((panel.cursorOverlay.getWidth() - diameter) / 2,
                (panel.cursorOverlay.getHeight() - diameter) / 2,
                diameter,
                diameter
        );
    }

    public final void centerAt(int x, int y) {
        // Subtracts half the box size so that (x, y) becomes the circle's center. For example,
        // (200, 150) puts the 104-pixel box's corner at (148, 98).
        setLocation(x - getWidth() / 2, y - getHeight() / 2);
    }
}
