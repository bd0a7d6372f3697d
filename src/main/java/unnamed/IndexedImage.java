/*
 * Pairs an image with an integer index and orders instances by that index alone. For example,
 * indices 3, 1, 2 sort to 1, 2, 3. Comparing against any other type throws ClassCastException.
 */
package unnamed;

import java.awt.image.BufferedImage;

final class IndexedImage implements Comparable {
    public int index;
    public BufferedImage image;

    public IndexedImage (int index, BufferedImage image) {
        this.index = index;
        this.image = image;
    }

    public final int compareTo(Object o) {
        return new Integer(index).compareTo(new Integer(((IndexedImage) o).index));
    }
}
