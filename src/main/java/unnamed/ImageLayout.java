package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.Random;

/**
 * Layout type where shapes are placed according to an input image.
 */
public class ImageLayout extends Layout {
  
  /** Bitmap to place objects according to */
  protected BufferedImage image = null;
  /** Original bitmap for use by <code>equals()</code> method */
  protected BufferedImage sourceImage = null;
  
  /** Scale of the image in layout pixels per image pixel */
  private double scale = 1.0;
  
  /** Offset from the image origin to the page origin in pixels */
  protected int[] padding = { 0, 0 };
  
  /** Rasterized cache of the image */
  private boolean[] darkPixels = null;
  
  /** Used to index <code>darkPixels</code> by Cartesian components */
  private int imageWidth;
  
  /** Integral image of areas */
  private int[] integralImage = null;
  
  /** Darkness distinction constant */
  private static int threshold = 128;
  
  /**
   * Constructor invoked by subclass.
   */
  protected ImageLayout() {}
  
  /**
   * Constructor to load a custom image.
   * 
   * @param image - image to draw from
   */
  public ImageLayout(BufferedImage image) {
    // A null image becomes a 100x100 white TYPE_BYTE_GRAY bitmap. Every pixel routine casts the
    // raster to DataBufferByte and indexes it as y * width + x, so a supplied image must also
    // store one byte per pixel.
    if (image == null) {
      image = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g2D = image.createGraphics();
      g2D.setPaint(Color.WHITE);
      g2D.fillRect(0, 0, image.getWidth(), image.getHeight());
    }
    // Both fields start as the same object. Refinement may replace image, but sourceImage keeps
    // the input for equals().
    this.image = image;
    this.sourceImage = image;
  }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#computeScale(int[], double[], int, double)
   */
  @Override public double computeScale(int[] size, double[] shapeSize, int count, double scaleFactor) {
    // Find maximum possible area for objects
    double imageScale = Math.min((double)size[0] / image.getWidth(),
                                 (double)size[1] / image.getHeight());
    int[] integralImage = buildIntegralImage();
    // The last integral entry is the total count of dark pixels in the image.
    int area		= integralImage[integralImage.length - 1];
    // Example: an image of 4000 dark pixels, imageScale 8, count 100, scaleFactor 1 and a 10x10
    // shape gives sqrt(4000 * 64 / 100 / 100) = 16.
    double objectScale	= Math.sqrt(area * imageScale * imageScale / count / scaleFactor / scaleFactor /
                                  shapeSize[0] / shapeSize[1]);
    
    // Compute final image size
    imageScale = Math.min((size[0] - objectScale * shapeSize[0]) / image.getWidth(),
                          (size[1] - objectScale * shapeSize[1]) / image.getHeight());
    // This is the shape size in image pixels. It rounds to zero when a shape is smaller than half
    // an image pixel.
    int[] window	= { (int)Math.round(objectScale * shapeSize[0] / imageScale),
                            (int)Math.round(objectScale * shapeSize[1] / imageScale) };
    
    // Fallback to default scaling
    if (window[0] <= 0 || window[1] <= 0)
      return 1.0f;
    // Estimate the new area
    area = estimateCount(integralImage, window);
    return Math.sqrt(area * imageScale * imageScale / count / scaleFactor / scaleFactor /
                     shapeSize[0] / shapeSize[1]);
  }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#setSize(int[], double[])
   */
  @Override public void setSize(int[] size, double[] shapeSize) {
    this.size = size;
    // Start with a margin of half a shape so shapes on the image border stay on the canvas.
    this.padding = new int[] { (int)Math.round(shapeSize[0] / 2.0), (int)Math.round(shapeSize[1] / 2.0) };
    scale = Math.min((double)(size[0] - 2 * padding[0]) / image.getWidth(),
                     (double)(size[1] - 2 * padding[1]) / image.getHeight());
    // Recenter the image. Example: size {1000,600}, shape {100,100}, 200x100 image: scale =
    // min(900/200, 500/100) = 4.5, padding = {50, 75}.
    padding[0] = (int)Math.round((size[0] - image.getWidth() * scale) / 2.0);
    padding[1] = (int)Math.round((size[1] - image.getHeight() * scale) / 2.0);
  }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#fit(double, double[], int, double)
   */
  @Override public final void fit(double aspectRatio, double[] shapeSize, int count, double scaleFactor) {
    padding = new int[] { (int)Math.round(shapeSize[0] / 2.0), (int)Math.round(shapeSize[1] / 2.0) };
    // refineScale may replace image, so read the image size only after this call.
    scale = refineScale(count, shapeSize, scaleFactor);
    size = new int[] { (int)Math.ceil(image.getWidth() * scale + padding[0] * 2),
                       (int)Math.ceil(image.getHeight() * scale + padding[1] * 2) };
    // Resize if needed
    if (aspectRatio > 0) {
      // Grow whichever side is too short, never shrink. Example: 400x200 at ratio 1.0 becomes
      // 400x400, then padding recenters the image.
      if (size[0] / (double)size[1] < aspectRatio)
        size[0] = (int)Math.round(size[1] * aspectRatio);
      else
        size[1] = (int)Math.round(size[0] / aspectRatio);
      padding[0] = (int)Math.round((size[0] - image.getWidth() * scale) / 2.0);
      padding[1] = (int)Math.round((size[1] - image.getHeight() * scale) / 2.0);
    }
  }
  
  /**
   * Refines drawing resolution based on a provided shape count and size.
   * 
   * @param count - number of shapes to draw
   * @param shapeSize - size of shapes being drawn
   * @param scaleFactor - affine scale
   * @return proper image scale corresponding to the count
   */
  private double refineScale(int count, double[] shapeSize, double scaleFactor) {
    int[] integralImage = buildIntegralImage();
    int area	= integralImage[integralImage.length - 1];
    // No dark pixels. Substitute a shape-sized white image with one black center pixel so later
    // steps have something to place on. sourceImage is left untouched.
    if (area == 0) {
      // Empty image gets a single dark pixel
      image = new BufferedImage((int)Math.ceil(shapeSize[0]),
                                (int)Math.ceil(shapeSize[1]), image.getType());
      Graphics2D g2D = image.createGraphics();
      g2D.setPaint(Color.WHITE);
      g2D.fillRect(0, 0, image.getWidth(), image.getHeight());
      image.setRGB(image.getWidth() / 2, image.getHeight() / 2, 0x00);
      return 1.0;
    }
    // Compute the minimum allowed scale
    double imageScale = Math.max(Math.sqrt((double)count /
        (area / (shapeSize[0] * shapeSize[1] * scaleFactor * scaleFactor))), 1.0);
    
    // Zoom appropriately
    if (imageScale > 50.0) {
      // Pixelate the image
      int[] pixelSize = new int[] { 2, 2 };
      // More than 50 image pixels per shape pixel is too fine, so the image is coarsened and the
      // scale refined again. Write into a new buffer rather than sourceImage, so equals() still
      // sees the input. The new pixels come only from the old integral image, so the new buffer
      // needs no copy.
      if (image == sourceImage)
        image = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getType());
      byte[] bitmap	= ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
      int pitch		= image.getWidth();
      for (int x = 0; x < image.getWidth(); ++x) {
        int minX = x - pixelSize[0] / 2;
        int maxX = Math.min(x - pixelSize[0] / 2 + pixelSize[0], image.getWidth() - 1);
        for (int y = 0; y < image.getHeight(); ++y) {
          int minY = y - pixelSize[1] / 2;
          int maxY = Math.min(y - pixelSize[1] / 2 + pixelSize[1], image.getHeight() - 1);
          // The sum covers the 2x2 block from (x,y) to (x+1,y+1), clipped at the right and bottom
          // edges. A pixel turns dark if any pixel in the block is dark, so each pass grows the
          // dark region.
          int darkCount = integralImage[maxY * pitch + maxX] - (minY < 0 ? 0 : integralImage[minY * pitch + maxX])
              - (minX < 0 ? 0 : integralImage[maxY * pitch + minX]) +
              (minX < 0 || minY < 0 ? 0 : integralImage[minY * pitch + minX]);
          bitmap[y * pitch + x] = (byte)(darkCount > 0 ? 0x00 : 0xFF);
        }
      }
      return refineScale(count, shapeSize, scaleFactor);
    }
    // Compute approximate area
    int[] window	= { (int)Math.round(shapeSize[0] / imageScale),
                            (int)Math.round(shapeSize[1] / imageScale) };
    // Shapes smaller than half an image pixel give a zero window. Double the image with bicubic
    // scaling and retry, which halves imageScale.
    if (window[0] <= 0 || window[1] <= 0) {
      BufferedImage scaledImage = new BufferedImage(image.getWidth() << 1, image.getHeight() << 1, image.getType());
      Graphics2D g2D = scaledImage.createGraphics();
      g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2D.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
      image = scaledImage;
      return refineScale(count, shapeSize, scaleFactor);
    }
    area = estimateCount(integralImage, window);
    
    // Compute the real density
    double density = area / (shapeSize[0] / imageScale * shapeSize[1] / imageScale * scaleFactor * scaleFactor);
    // The density is estimated coverable area over the shape area in image pixels. The scale grows
    // with the square root of the count-to-density ratio.
    return imageScale * Math.sqrt(count / density);
  }
  
  /**
   * Estimates how many shapes fit into the layout at the current scale.
   * 
   * @param size - size of output image
   * @param shapeSize - size of shape being rendered
   * @param scaleFactor - affine scale
   * @return estimated number of shapes
   */
  @Override public final int countShapes(int[] size, double[] shapeSize, double scaleFactor) {
    int[] integralImage = buildIntegralImage();
    // Compute the real density
    double imageScale = scale;
    // Uses the scale fixed by fit() or setSize(). The window is the shape size in image pixels,
    // at least one pixel when a shape is smaller than half an image pixel.
    int[] window = { Math.max((int)Math.round(shapeSize[0] / imageScale), 1), Math.max((int)Math.round(shapeSize[1] / imageScale), 1) };
    int area = estimateCount(integralImage, window);
    return (int)Math.round(area / (shapeSize[0] / imageScale * shapeSize[1] / imageScale * scaleFactor * scaleFactor));
  }
  
  /**
   * Produces an integral image of the dark pixels of the current image.
   * 
   * @return integral image of the bitmap
   */
  private int[] buildIntegralImage() {
    // Build an integral image
    byte[] bitmap   = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
    // Entry (x,y) holds the number of dark pixels in the rectangle from (0,0) to (x,y) inclusive.
    int pitch       = image.getWidth();
    int[] integrals = new int[bitmap.length];
    Arrays.fill(integrals, 0);
    for (int x = 0; x < image.getWidth(); ++x) {
      for (int y = 0; y < image.getHeight(); ++y) {
        // The mask makes the byte unsigned, so values 0..128 count as dark.
        boolean dark = ((bitmap[y * pitch + x] & 0xFF) <= threshold);
        integrals[y * pitch + x] = (y > 0 ? integrals[(y - 1) * pitch + x] : 0) +
            (x > 0 ? integrals[y * pitch + x - 1] : 0) -
            ((x > 0 && y > 0) ? integrals[(y - 1) * pitch + x - 1] : 0) + (dark ? 1 : 0);
      }
    }
    return integrals;
  }
  
  /**
   * Estimates the pixel area of a bitmap using an integral image.
   * 
   * @param integralImage - integral image of a bitmap
   * @param window - size of the window to sum over
   * @return estimated pixel area of the bitmap
   */
  private int estimateCount(int[] integralImage, int[] window) {
    // Compute cross-correlation
    int[] bitmapSize	= new int[] { image.getWidth(), image.getHeight() };
    // windowCounts holds, for each dark pixel, the count of dark pixels in the shape-sized window at
    // that pixel. It is 0 elsewhere.
    int[] windowCounts		= new int[bitmapSize[0] * bitmapSize[1]];
    Arrays.fill(windowCounts, 0);
    // Window columns run from x - halfWindow + 1 to x - halfWindow + window. Example: window 4 gives
    // x-1..x+2, and window 3 gives x-1..x+1.
    int[] halfWindow	= new int[] { (window[0] + 1) / 2, (window[1] + 1) / 2 };
    int maxCount	= 0;
    byte[] bitmap	= ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
    for (int x = 0; x < bitmapSize[0]; ++x) {
      int minX = x - halfWindow[0];
      int maxX = Math.min(x - halfWindow[0] + window[0], bitmapSize[0] - 1);
      for (int y = 0; y < bitmapSize[1]; ++y) {
        int minY = y - halfWindow[1];
        int maxY = Math.min(y - halfWindow[1] + window[1], bitmapSize[1] - 1);
        int coef = y * bitmapSize[0] + x;
        if ((bitmap[coef] & 0xFF) <= threshold) {
          // Rectangle sum over (minX, maxX] x (minY, maxY]. A negative corner means that edge of
          // the image, so its term is zero.
          int count = integralImage[maxY * bitmapSize[0] + maxX] -
              (minY < 0 ? 0 : integralImage[minY * bitmapSize[0] + maxX]) -
              (minX < 0 ? 0 : integralImage[maxY * bitmapSize[0] + minX]) +
              (minX < 0 || minY < 0 ? 0 : integralImage[minY * bitmapSize[0] + minX]);
          if (count > 0) {
            windowCounts[coef] = count;
            if (count > maxCount)
              maxCount = count;
          }
        }
      }
    }
    // Offsets alternating around zero: 0, 1, -1, 2, -2, ...
    int[] dx = new int[window[0]];
    int[] dy = new int[window[1]];
    dx[0] = 0;
    for (int i = 1; i < dx.length;) {
      // The index is evaluated before the right side, so i is already incremented there. For
      // dx[1], i becomes 2 and the value is (2+1)/2 = 1. This relies on Java's left-to-right
      // evaluation.
      dx[i++] = (i + 1) / 2;
      if (i < dx.length) dx[i++] = -i / 2;
    }
    dy[0] = 0;
    for (int i = 1; i < dy.length;) {
      dy[i++] = (i + 1) / 2;
      if (i < dy.length) dy[i++] = -i / 2;
    }
    
    // Compute density
    double count = 0.0;
    for (int x = 0; x < bitmapSize[0]; ++x) {
      for (int y = 0; y < bitmapSize[1]; ++y) {
        if (windowCounts[y * bitmapSize[0] + x] > 0) {
          // Valid pixel, get the best scale
          int bestCount = 0;
          // Find the fullest window within one shape of this pixel. Once the global maximum is
          // found, nothing can beat it.
          search:
          for (int x2 = 0; x2 < dx.length; ++x2) {
            int x3 = x + dx[x2];
            if (x3 < 0 || x3 >= bitmapSize[0]) continue;
            for (int y2 = 0; y2 < dy.length; ++y2) {
              int y3 = y + dy[y2];
              if (y3 < 0 || y3 >= bitmapSize[1]) continue;
              if (windowCounts[y3 * bitmapSize[0] + x3] > bestCount) {
                bestCount = windowCounts[y3 * bitmapSize[0] + x3];
                if (bestCount == maxCount) break search;
              }
            }
          }
          // dx[0] and dy[0] are 0, so bestCount is at least windowCounts[x,y] > 0 and never divides by
          // zero.
          count += 1.0 / bestCount;
        }
      }
    }
    // Each dark pixel adds 1/fullest-window. A solid region of N pixels with full 4x4 windows
    // yields about N. A lone dark pixel yields 1 * 16, a whole shape.
    return (int)Math.round(count * window[0] * window[1]);
  }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#samplePoints(int)
   */
  @Override public final double[][] samplePoints(int count) {
    // Upscale the image if necessary
    if (scale > 1.0) {
      // Upscale so one image pixel covers at most one layout pixel, capped at 25,000,000 pixels.
      // Example: a 1000x1000 image at scale 10 gets surfaceScale 5, and scale becomes 2.
      long area			= image.getWidth() * image.getHeight();
      double surfaceScale	= scale;
      if (area * scale * scale > 25000000)
        // Cap the area
        surfaceScale = Math.sqrt(25000000 / (double)area);
      BufferedImage scaledImage = new BufferedImage((int)Math.round(image.getWidth() * surfaceScale),
                                                    (int)Math.round(image.getHeight() * surfaceScale),
                                                    image.getType());
      Graphics2D g2D = scaledImage.createGraphics();
      g2D.setPaint(Color.WHITE);
      g2D.fillRect(0, 0, scaledImage.getWidth(), scaledImage.getHeight());
      g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2D.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
      image = scaledImage;
      // Dividing keeps scale * image size unchanged.
      scale /= surfaceScale;
    }
    // Rasterize image into a darkPixels
    byte[] bitmap	= ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
    darkPixels		= new boolean[bitmap.length];
    for (int i = 0; i < darkPixels.length; ++i)
      darkPixels[i] = ((bitmap[i] & 0xFF) <= threshold);
    imageWidth		= image.getWidth();
    integralImage	= buildIntegralImage();
    // After this point only darkPixels, imageWidth and integralImage remain. Methods that read
    // image cannot run again. placeShape needs this call made first.
    image		= null;
    
    // Find all usable pixels
    int validPixels = 0;
    for (int i = 0; i < darkPixels.length; ++i)
      validPixels += (darkPixels[i] ? 1 : 0);
    int[] validIndices;
    if (validPixels == 0) {
      // Default to the center
      validIndices = new int[] { (darkPixels.length / imageWidth / 2) * imageWidth + imageWidth / 2 };
      darkPixels[validIndices[0]] = true;
    }
    else {
      // Prepare all indices
      validIndices = new int[validPixels];
      int ptr = 0;
      for (int i = 0; i < darkPixels.length; ++i)
        if (darkPixels[i]) validIndices[ptr++] = i;
    }
    // Distribute random points
    double[][] points = new double[count][2];
    Random random = new Random();
    for (int i = 0; i < count; ++i) {
      // Random is unseeded, so the points differ on every call. Each sample lands on a dark
      // pixel's top-left corner in layout coordinates.
      int coef = validIndices[random.nextInt(validIndices.length)];
      points[i][0] = (coef % imageWidth) * scale + padding[0];
      points[i][1] = (coef / imageWidth) * scale + padding[1];
    }
    return points;
  }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#placeShape(double[], double[], int[], int[], double[])
   */
  @Override public final int placeShape(double[] target, double[] targetOrigin, int[] size, int[] erodingSize, double[] targetSize) {
    // Get the starting and ending bounds
    int[] firsts 	= { (int)Math.round(target[0] - targetSize[0]), (int)Math.round(target[1] - targetSize[1]) };
    int[] lasts 	= { imageWidth, darkPixels.length / imageWidth };
    int[] erodedSize	= { (int)Math.ceil((size[0] + 2 * erodingSize[0]) / scale),
                            (int)Math.ceil((size[1] + 2 * erodingSize[1]) / scale) };
    double[] radii	= { targetSize[0] / scale, targetSize[1] / scale };
    
    // Check to make sure we are inside the bounds
    int startX = (int)Math.ceil(targetOrigin[0] + erodingSize[0]);
    int startY = (int)Math.ceil(targetOrigin[1] + erodingSize[1]);
    // The shape must stay at least startX/startY from each canvas edge, which keeps the whole
    // shape on the canvas.
    int endX = this.size[0] - startX - 1;
    int endY = this.size[1] - startY - 1;
    target[0] = Math.min(Math.max(target[0], startX), endX);
    target[1] = Math.min(Math.max(target[1], startY), endY);
    int minX = (int)Math.max((startX - padding[0]) / scale, 0.0);
    int minY = (int)Math.max((startY - padding[1]) / scale, 0.0);
    int maxX = (int)Math.min((endX - padding[0]) / scale, lasts[0] - 1);
    int maxY = (int)Math.min((endY - padding[1]) / scale, lasts[1] - 1);
    int mappedX = (int)Math.round((target[0] - padding[0]) / scale);
    int mappedY = (int)Math.round((target[1] - padding[1]) / scale);
    // Snap a target that lies outside the image region back onto its edge.
    if (mappedX < minX || mappedX > maxX || mappedY < minY || mappedY > maxY) {
      mappedX = Math.min(Math.max(mappedX, minX), maxX);
      mappedY = Math.min(Math.max(mappedY, minY), maxY);
      target[0] = Math.min(Math.max(mappedX * scale + padding[0], startX), endX);
      target[1] = Math.min(Math.max(mappedY * scale + padding[1], startY), endY);
    }
    
    // Don't allow starting in a white pixel
    if (!darkPixels[mappedY * imageWidth + mappedX]) {
      // Spiral outwards until we find a dark pixel
      double minDists = Double.MAX_VALUE;
      int[] bestPos = { mappedX, mappedY };
      int iters = Math.max(lasts[0], lasts[1]);
      // Scan square rings of growing radius for the nearest dark pixel by Euclidean distance.
      for (int i = 1; i < iters; ++i) {
        // Check horizontal lines
        if (mappedY - i >= minY && mappedY - i <= maxY) {
          int iMinX = Math.max(mappedX - i, minX);
          int iMaxX = Math.min(mappedX + i, maxX);
          for (int x = iMinX; x <= iMaxX; ++x) {
            if (!darkPixels[(mappedY - i) * imageWidth + x]) continue;
            double dists = (mappedX - x) * (mappedX - x) + (-i) * (-i);
            if (dists >= minDists) continue;
            minDists = dists;
            bestPos[0] = x;
            bestPos[1] = mappedY - i;
          }
        }
        if (mappedY + i >= minY && mappedY + i <= maxY) {
          int iMinX = Math.max(mappedX - i, minX);
          int iMaxX = Math.min(mappedX + i, maxX);
          for (int x = iMinX; x <= iMaxX; ++x) {
            if (!darkPixels[(mappedY + i) * imageWidth + x]) continue;
            double dists = (mappedX - x) * (mappedX - x) + (i) * (i);
            if (dists >= minDists) continue;
            minDists = dists;
            bestPos[0] = x;
            bestPos[1] = mappedY + i;
          }
        }
        // Check vertical lines
        if (mappedX - i >= minX && mappedX - i <= maxX) {
          int iMinY = Math.max(mappedY - i, minY);
          int iMaxY = Math.min(mappedY + i, maxY);
          for (int y = iMinY; y <= iMaxY; ++y) {
            if (!darkPixels[y * imageWidth + mappedX - i]) continue;
            double dists = (-i) * (-i) + (mappedY - y) * (mappedY - y);
            if (dists >= minDists) continue;
            minDists = dists;
            bestPos[0] = mappedX - i;
            bestPos[1] = y;
          }
        }
        if (mappedX + i >= minX && mappedX + i <= maxX) {
          int iMinY = Math.max(mappedY - i, minY);
          int iMaxY = Math.min(mappedY + i, maxY);
          for (int y = iMinY; y <= iMaxY; ++y) {
            if (!darkPixels[y * imageWidth + mappedX + i]) continue;
            double dists = (i) * (i) + (mappedY - y) * (mappedY - y);
            if (dists < minDists) {
              minDists = dists;
              bestPos[0] = mappedX + i;
              bestPos[1] = y;
            }
          }
        }
        // Every pixel on ring i+1 is at least (i+1)^2 away, so once a match is within i^2 no later
        // ring can be closer.
        if (minDists <= i * i) break;
      }
      // Use the closest found location
      target[0] = Math.min(Math.max(bestPos[0] * scale + padding[0], startX), endX);
      target[1] = Math.min(Math.max(bestPos[1] * scale + padding[1], startY), endY);
      // If no ring finds a dark pixel, bestPos stays at the light starting pixel.
      mappedX = bestPos[0];
      mappedY = bestPos[1];
    }
    
    // Measure the dark coverage of the eroded area around the initial placement
    int[] halfSize 	= { (erodedSize[0] - 1) / 2, (erodedSize[1] - 1) / 2 };
    // The -1 makes the corner exclusive, so the window spans 2*halfSize+1 pixels centered on the
    // pixel.
    int areaMinX	= mappedX - halfSize[0] - 1;
    int areaMaxX	= Math.min(mappedX + halfSize[0], maxX);
    int areaMinY	= mappedY - halfSize[1] - 1;
    int areaMaxY	= Math.min(mappedY + halfSize[1], maxY);
    int bestValue = integralImage[areaMaxY * imageWidth + areaMaxX] -
        (areaMinY < 0 ? 0 : integralImage[areaMinY * imageWidth + areaMaxX]) -
        (areaMinX < 0 ? 0 : integralImage[areaMaxY * imageWidth + areaMinX]) +
        (areaMinX < 0 || areaMinY < 0 ? 0 : integralImage[areaMinY * imageWidth + areaMinX]);
    // Return immediately on success
    if (bestValue == (halfSize[0] * 2 + 1) * (halfSize[1] * 2 + 1))
      return 0;
    
    int[][] offsets = {  { 1, 0 },
                         { 0, 1 },
                         { 1, 1 },
                         { 1, -1 },
                         { -1, 0 },
                         { 0, -1 },
                         { -1, -1 },
                         { -1, 1 } };
    
    // Required gain per offset (2/3rds of the shape size)
    int[] allowed = new int[offsets.length];
    // A horizontal step adds a column as tall as the shape, a vertical step adds a row as wide.
    // Diagonal steps need the larger gain.
    allowed[0] = (int)Math.ceil(size[1] * (2.0 / 3.0));
    allowed[1] = (int)Math.ceil(size[0] * (2.0 / 3.0));
    allowed[2] = Math.max(allowed[0], allowed[1]);
    allowed[3] = allowed[2];
    allowed[4] = allowed[0];
    allowed[5] = allowed[1];
    allowed[6] = allowed[2];
    allowed[7] = allowed[3];
    
    // Get the search bounds
    int searchMinX	= Math.max(mappedX - halfSize[0], minX);
    int searchMaxX	= Math.min(mappedX + halfSize[0], maxX);
    int searchMinY	= Math.max(mappedY - halfSize[1], minY);
    int searchMaxY	= Math.min(mappedY + halfSize[1], maxY);
    
    // Attempt to adjust to a good position
    int[] adjusted = new int[2];
    int ix = mappedX;
    int iy = mappedY;
    // bestValue strictly increases and is bounded by the window area, so the loop ends.
    while (true) {
      int maxValue 	= bestValue;
      int choices	= 0;
      for (int d = 0; d < offsets.length; ++d) {
        int areaX = ix + offsets[d][0];
        int areaY = iy + offsets[d][1];
        // Check bounds
        if (areaX < searchMinX || areaX > searchMaxX || areaY < searchMinY || areaY > searchMaxY) continue;
        // Get the full indices of the area
        int aminX = areaX - halfSize[0] - 1;
        int amaxX = Math.min(areaX + halfSize[0], lasts[0] - 1);
        int aminY = areaY - halfSize[1] - 1;
        int amaxY = Math.min(areaY + halfSize[1], lasts[1] - 1);
        // Check the area
        int areaValue = integralImage[amaxY * imageWidth + amaxX] -
            (aminY < 0 ? 0 : integralImage[aminY * imageWidth + amaxX]) -
            (aminX < 0 ? 0 : integralImage[amaxY * imageWidth + aminX]) +
            (aminX < 0 || aminY < 0 ? 0 : integralImage[aminY * imageWidth + aminX]);
        // Accept or reject the rectangle
        if (areaValue < maxValue || areaValue < bestValue + allowed[d]) continue;
        // Equal gains are picked uniformly: the k-th tie replaces the current choice with
        // probability 1/(k+1).
        if (areaValue == maxValue) {
          ++choices;
          if (Math.random() > 1.0 / (choices + 1)) continue;
        }
        else
          choices = 0;
        maxValue = areaValue;
        adjusted[0] = areaX;
        adjusted[1] = areaY;
      }
      // Check for additional accepted areas
      if (maxValue <= bestValue) break;
      // Try to improve further
      ix = adjusted[0];
      iy = adjusted[1];
      bestValue = maxValue;
    }
    // Check for improvement
    if (ix != mappedX || iy != mappedY) {
      target[0] = Math.min(Math.max(ix * scale + padding[0], startX), endX);
      target[1] = Math.min(Math.max(iy * scale + padding[1], startY), endY);
    }
    
    // Always 0 here.
    return 0;
  }
  
  /**
   * Get the image bitmap.
   * 
   * @return image bitmap
   */
  public final BufferedImage getImage() { return image; }
  
  /*
   * (non-Javadoc)
   * @see unnamed.Layout#equals(java.lang.Object)
   */
  @Override public boolean equals(Object obj) {
    if (!(obj instanceof ImageLayout))
      return false;
    // Equality compares sourceImage bytes, not image, so refinement and sampling don't change it.
    // An instance without sourceImage equals nothing, itself included.
    BufferedImage srcImage = ((ImageLayout)obj).sourceImage;
    if (sourceImage == null || srcImage == null)
      return false;
    if (sourceImage.getWidth() != srcImage.getWidth() ||
        sourceImage.getHeight() != srcImage.getHeight())
      return false;
    byte[] thisBitmap	= ((DataBufferByte)sourceImage.getRaster().getDataBuffer()).getData();
    byte[] thatBitmap	= ((DataBufferByte)srcImage.getRaster().getDataBuffer()).getData();
    if (thisBitmap.length != thatBitmap.length) return false;
    for (int i = 0; i < thisBitmap.length; ++i)
      if (thisBitmap[i] != thatBitmap[i])
        return false;
    return true;
  }
}
