/*
 * Draws a 512x512 grayscale bitmap of a black anti-aliased disc touching all four edges on white,
 * then uses it as both working and source image, so the inherited layout places shapes only inside
 * the disc.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Layout type that places shapes within a filled circle.
 */
public final class CirclePattern extends ImageLayout {
  
  /**
   * Constructor.
   */
  public CirclePattern() {
    // Generate a bitmap
    image = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g2D	= image.createGraphics();
    g2D.setColor(Color.WHITE);
    // White fill comes first because a new grayscale buffer starts at zero, which the darkness
    // threshold would count as dark everywhere.
    g2D.fillRect(0, 0, image.getWidth(), image.getHeight());
    g2D.setColor(Color.BLACK);
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2D.fillOval(0, 0, image.getWidth(), image.getHeight());
    sourceImage = image;
  }
}
