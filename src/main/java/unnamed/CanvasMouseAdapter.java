package unnamed;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.event.MouseInputAdapter;

// MouseAdapter that handles user drawing on canvas, positions and displays cursorOverlay
final class CanvasMouseAdapter extends MouseInputAdapter {

  private ImagePanel canvas;

  // The canvas' lastX and lastY fields hold the last mouse x and y, so that nothing is
  //   redrawn when the mouse position has not changed

  CanvasMouseAdapter(ImagePanel canvas) {
    this.canvas = canvas;
  }

  @Override
  public final void mousePressed(MouseEvent event) {
    // Grow the image if the panel is larger than it
    if (canvas.image.getWidth() < canvas.getWidth() || canvas.image.getHeight() < canvas.getHeight()) {
      // The new image is at least as large as the old one in both dimensions; e.g. a 300x200 image
      // on a 400x150 panel becomes 400x200.
      BufferedImage newImage = new BufferedImage(Math.max(canvas.image.getWidth(), canvas.getWidth()),
              Math.max(canvas.image.getHeight(), canvas.getHeight()), BufferedImage.TYPE_INT_ARGB);
      // The old graphics object drew into the old image, so stroke and color must be set again
      // afterwards.
      canvas.graphics = newImage.createGraphics();
      canvas.graphics.setPaint(Color.WHITE);
      //default to white in newly expanded area
      canvas.graphics.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
      // Copied after the white fill, so earlier drawing sits on top at the origin.
      canvas.graphics.drawImage(canvas.image, 0, 0, null);
      canvas.image = newImage;
      //re-apply stroke and color to the new graphics object
      canvas.updateStroke();
      canvas.updateColor();
    }
    //draw a point (line with same start and end points)
    canvas.graphics.drawLine(event.getX(), event.getY(), event.getX(), event.getY());
    //set mouse location before dragging occurs
    canvas.lastX = event.getX();
    canvas.lastY = event.getY();
    //draw point
    canvas.repaint();  //request that we repaint
  }

  @Override
  public final void mouseDragged(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();
    // Skip events at the same point, which would draw a zero-length segment and repaint for
    // nothing.
    if (canvas.lastX != x || canvas.lastY != y) {
      canvas.cursorOverlay.centerAt(event.getX(), event.getY());
      // Draws from the last recorded point, so mousePressed must have set lastX and lastY
      // first.
      canvas.graphics.drawLine(canvas.lastX, canvas.lastY, x, y);
      canvas.lastX = x;
      canvas.lastY = y;
      canvas.repaint();
    }
  }

  @Override
  public final void mouseMoved(MouseEvent event) {
    int x = event.getX();
    int y = event.getY();
    // Moving only moves the overlay and records the point; nothing is drawn onto the image.
    if (canvas.lastX != x || canvas.lastY != y) {
      canvas.cursorOverlay.centerAt(event.getX(), event.getY());
      canvas.lastX = x;      //set last recorded x-pos
      canvas.lastY = y;     //set last recorded y-pos
      canvas.repaint();
    }

  }

  /**
   * Placing the overlay at the entry point keeps it from showing at a stale position.
   */
  @Override
  public final void mouseEntered(MouseEvent e) {
    //display the cursor overlay
    canvas.cursorOverlay.setVisible(true);
    //set the position of the cursor overlay
    canvas.cursorOverlay.centerAt(e.getX(), e.getY());
    canvas.repaint();
  }

  @Override
  public final void mouseExited(MouseEvent e) {
    //hide the cursor overlay
    canvas.cursorOverlay.setVisible(false);
    canvas.repaint();
  }
}
