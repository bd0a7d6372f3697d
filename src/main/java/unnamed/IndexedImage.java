package unnamed;

import java.awt.image.BufferedImage;

/**
 * Pairs an image with an index; compareTo orders by index ascending. Comparing with a
 * non-IndexedImage throws ClassCastException.
 */
final class IndexedImage implements Comparable {
    public int index;
    public BufferedImage image;

    public IndexedImage (int index1, BufferedImage image1) {
        index = index1;
        image = image1;
    }

    public final int compareTo(Object o) {
        return new Integer(index).compareTo(new Integer(((IndexedImage) o).index));
    }
}
