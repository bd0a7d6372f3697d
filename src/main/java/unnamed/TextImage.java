package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Layout item whose image is text drawn in black on white at baseFontSize, with letters spaced by
 * hyphen widths. A given height of 0 or less means the size is derived from the width alone.
 */
public final class TextImage extends ImageLayout {

  //text rendered into the image
  private String text;
  //text photos render text as if font size were this value
  public static float baseFontSize = 400f;
  // Gap between letters, measured in widths of a hyphen
  private double spacing;
  // Whether the letters are stacked vertically instead of placed side by side
  private boolean vertical;
  // Font to render with; the default font of a graphics context when null is given
  private Font font;
  // Set when the text produced no visible image
  private boolean blank = false;
  
  /**
   * Lays out at once. Empty text, or text with no visible width or height, gives a 10x10 white
   * image and sets blank.
   */
  public TextImage(String text, double spacing, boolean vertical, Font font) {
    this.text = text;
    this.spacing = spacing;
    this.vertical = vertical;
    this.font = font;
    if (font == null) {
      // Inherit system's default font
      this.font = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY)
              .createGraphics().getFont();
    }
    // layoutText below always assigns an image, either the rendered text or a blank one.
    image = null;

    layoutText();
  }

  @Override
  public final double computeScale(int[] canvasSize, double[] shapeSize, int count, double scaleFactor) {
    // Height 0 or less means size by width: both sides scale by width / baseFontSize. E.g. an
    // 800x400 image at width 1200 gives 2400x1200.
    if (canvasSize[1] <= 0) {
      // Scale the text image relative to the width of the collage
      canvasSize = new int[]{
                Math.round(image.getWidth() * canvasSize[0] / baseFontSize),
                Math.round(image.getHeight() * canvasSize[0] / baseFontSize)};
    }
    return super.computeScale(canvasSize, shapeSize, count, scaleFactor);
  }

  @Override
  public final void setSize(int[] scaledSize, double[] shapeSize) {
    if (scaledSize[1] <= 0) {
      // Scale the text image relative to the width of the collage
      int[] allottedSize = new int[]{
                Math.round(image.getWidth() * scaledSize[0] / baseFontSize),
                Math.round(image.getHeight() * scaledSize[0] / baseFontSize)};
      // Half the shape size pads each side, so each dimension grows by the full shape size;
      // shapeSize {10, 10} adds 5 per side.
      padding = new int[]{
                (int) Math.round(shapeSize[0] / 2),
                (int) Math.round(shapeSize[1] / 2)};
      scaledSize = new int[]{
                allottedSize[0] + 2 * padding[0],
                allottedSize[1] + 2 * padding[1]};
    }
    super.setSize(scaledSize, shapeSize);
  }

  private void layoutText() {

    // TextLayout rejects a zero-length string, so empty text must stop here before any measuring.
    if (text.length() == 0) {
      makeBlank();
      return;
    }

    //derive a font with basefont size from given font
    Font baseFont = font.deriveFont(baseFontSize);
    //use the width of a hyphen, times spacing, as the gap between letters
    int spaceSize = (int) Math.round(measureText(baseFont, "-").getWidth()
                * spacing);
    // Whole-string bounds give the row height and the baseline for horizontal text.
    Rectangle2D stringBounds = measureText(baseFont, text);

    // Split text into characters and measure text size

    //the provided image will be replaced anyway
    BufferedImage dummyImage = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D graphics = null;

    //get graphics object from dummy image
    graphics = dummyImage.createGraphics();
    graphics.setFont(baseFont);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
    FontRenderContext fontContext = graphics.getFontRenderContext();

    //measure individual characters to determine max bounds
    Rectangle2D[] charBounds = new Rectangle2D[text.length()];
    // Each character is measured alone, so kerning between letters is ignored and the gap is added
    // explicitly.
    for (int c = 0; c < text.length(); c++) {
      TextLayout ctl = new TextLayout("" + text.charAt(c), baseFont, fontContext);
      charBounds[c] = ctl.getBounds();
    }
    graphics.dispose();
    int imageWidth = 0;
    int imageHeight = 0;
    if (!vertical) {
      for (int c = 0; c < text.length(); c++) {
        // The compound assignment to an int truncates the running sum after each addition.
        imageWidth += charBounds[c].getWidth();
      }
      // n letters need n - 1 gaps; 3 letters with a gap of 20 add 40.
      imageWidth += (text.length() - 1) * spaceSize;
      // Height comes from the whole string, so all letters share one baseline.
      imageHeight = (int) Math.ceil(stringBounds.getHeight());

    } else {
      for (int c = 0; c < text.length(); c++) {
        imageHeight += charBounds[c].getHeight();
        // Width is the widest letter; each letter is centered in that width below.
        imageWidth = (int) Math.max(imageWidth, charBounds[c].getWidth());
      }
      //allow space for space characters in between letters
      imageHeight += (text.length() - 1) * spaceSize;
    }

    // don't render an invisible collage
    if (imageWidth == 0 || imageHeight == 0) {
      makeBlank();
      return;
    }

    //allocate space and paint various stuff in there
    this.image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_GRAY);
    graphics = this.image.createGraphics();
    graphics.setPaint(Color.WHITE);
    graphics.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
    graphics.setPaint(Color.BLACK);
    graphics.setFont(baseFont);

    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

    //baseline
    if (!vertical) {
      int x = 0;
      // Bounds y is the ascent above the baseline and is negative, so -y puts the top of the
      // tallest glyph at row 0.
      float y = (float) stringBounds.getY();
      for (int c = 0; c < text.length(); c++) {
        // Subtracting the glyph's x offset puts the left edge of its ink exactly at x.
        graphics.drawString("" + text.charAt(c), (float) (x - charBounds[c].getX()), -y);
        x += (charBounds[c].getWidth() + spaceSize);
      }
    } else {
      int y = 0;
      for (int c = 0; c < text.length(); c++) {
        // Centered across the image width; subtracting the glyph's top offset puts the top of its
        // ink at y.
        graphics.drawString("" + text.charAt(c), (float) (-charBounds[c].getX()
                + this.image.getWidth() / 2.0 - charBounds[c].getWidth() / 2.0),
                (float) (y - charBounds[c].getY()));

        y += (charBounds[c].getHeight() + spaceSize);
      }
    }

    graphics.dispose();
  }

  /**
   * Returns the ink bounds of text in the font, measured with antialiasing on, as when drawing.
   */
  private static Rectangle2D measureText(Font font, String text) {
    //the provided image will be replaced anyway
    BufferedImage dummyImage = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D graphics = null;

    //get graphics object from dummy image
    graphics = dummyImage.createGraphics();
    graphics.setFont(font);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
    FontRenderContext fontContext = graphics.getFontRenderContext();

    TextLayout ctl = new TextLayout(text, font, fontContext);
    Rectangle2D stringBounds = ctl.getBounds();
    graphics.dispose();
    return stringBounds;
  }

  /**
   * Replaces the image with a 10x10 white placeholder; callers return right after it.
   */
  private void makeBlank() {
    image = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g2d = image.createGraphics();
    g2d.setPaint(Color.WHITE);
    g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
    blank = true;
  }
  
  public final boolean isBlank() {
    return blank;
  }

  /**
   * Matches on text, font, spacing and orientation. The font is compared by reference, so equal
   * fonts built separately differ.
   */
  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof TextImage)) {
      return false;
    } else if (text.equals(((TextImage) obj).text) && baseFontSize == baseFontSize
            && font == ((TextImage) obj).font && spacing == ((TextImage) obj).spacing
            && vertical == ((TextImage) obj).vertical) {
      return true;
    } else {
      return false;
    }
  }
}
