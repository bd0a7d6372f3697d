/*
 * Hosts an editable grayscale canvas for drawing a shape. A white-filled image is shown unscaled
 * at the panel's origin, with a BrushCursor child overlaid. The public graphics object is shared:
 * setBrushSize/updateStroke set its stroke and updateColor sets its paint, so whatever draws
 * through it later uses the current brush. Initial brush size and ink come from the GUI's slider
 * and brush button, so both must exist before construction. createScaledCopy exports the
 * panel-sized region.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public final class ImagePanel extends JPanel {
    public BufferedImage image;
    public Graphics2D graphics;
    private Stroke stroke;
    private int lineWidth = -1;
    BrushCursor cursorOverlay;

    int lastX, lastY;
    public final ShapeCollageGUI gui;

    public ImagePanel(ShapeCollageGUI gui, int width, int height) {
        this.gui = gui;
        // Grayscale storage starts all white, which is also what white ink paints, so white
        // strokes read as erasing.
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        graphics = image.createGraphics();
        graphics.setPaint(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        setPreferredSize(new Dimension(width, height));
        CanvasMouseAdapter mouseAdapter = new CanvasMouseAdapter(this);
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
        // A null layout keeps the overlay at the bounds BrushCursor set itself, instead of letting
        // a layout manager resize it.
        setLayout(null);
        cursorOverlay = new BrushCursor(this);
        add(cursorOverlay);
        Toolkit toolkit;
        setCursor(
                (toolkit = Toolkit.getDefaultToolkit())
                        .createCustomCursor(
                                toolkit.createImage(""), new Point(0, 0), ""
                        )
        );
        // lineWidth starts at -1, so this first call always passes setBrushSize's change check and
        // builds the stroke.
        setBrushSize(gui.brushSizeSlider.getValue());
        updateColor();
    }

    @Override
    public final void paintComponent(Graphics g) {
        super.paintComponent(g);
        ((Graphics2D) g).drawImage(this.image, 0, 0, null);
    }

    public final void setBrushSize(int size) {
        if (size != lineWidth) {
            lineWidth = size;
            // A size of 0 or below is drawn as 1, so the cursor circle and stroke never vanish.
            cursorOverlay.diameter = Math.max(lineWidth, 1);
            cursorOverlay.repaint();
            updateStroke();
        }
    }

    public final void updateStroke() {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Cap and join value 1 are BasicStroke's CAP_ROUND and JOIN_ROUND, giving round brush ends
        // and corners.
        graphics.setStroke(stroke = new BasicStroke(Math.max(lineWidth, 1), 1, 1));
    }


    /**
     * Ink is black while the brush button is selected, and white otherwise.
     */
    public final void updateColor() {
        // The paint persists on the shared graphics, so this must run again whenever the brush
        // button's selection changes for new strokes to pick up the ink.
        if (gui.brushButton.isSelected())
            graphics.setPaint(Color.BLACK);
        else
            graphics.setPaint(Color.WHITE);
    }

    public final BufferedImage createScaledCopy() {
        // Returns null before the panel is laid out, while it has zero width or height.
        if (getWidth() == 0 || getHeight() == 0)
            return null;

        BufferedImage resizedImage;
        Graphics2D g2d;
        (g2d = (resizedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_BYTE_GRAY)).createGraphics()).setColor(Color.WHITE);
        g2d.fillRect(0, 0, resizedImage.getWidth(), resizedImage.getHeight());
        // Source and destination rectangles match, so pixels copy 1:1 from the top-left without
        // scaling. Any area beyond the image stays white, and any part outside the panel is cut
        // off.
        g2d.drawImage(
                this.image,
                0, 0, resizedImage.getWidth(), resizedImage.getHeight(),
                0, 0, resizedImage.getWidth(), resizedImage.getHeight(),
                null
        );
        return resizedImage;
    }
}
