/*
 * Lays out a collection of items as rotated rectangles inside an output image, then draws them
 * with margins and soft drop shadows. layout must run first: on its first call it runs
 * LayoutWorker threads, after which sizes holds each item's width and height. It then chooses the
 * item for each slot, draws a rotation per slot, scales sizes and margins, and lets the
 * LayoutSettings placer fix the output size and starting centers. relax spreads the slots apart by
 * repeated gradient steps on a sum of neighbour Gaussians found through a coarse grid, and
 * consults the placer's resolveCollision after each step. render starts one RenderWorker per
 * processor, takes their finished images in drawing order from a shared sorted set, composites
 * them and can write each one as a PSD layer, while renderPreview draws plain outlines for quick
 * feedback.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Fields in the package-visible block are read and written by LayoutWorker and RenderWorker, which
 * receive this instance; the private fields are reachable only from this class.
 */
public final class CloudLayout {
  /**
   * Upper bounds on one output side and on the output area. Whenever either is exceeded, layout
   * shrinks the output proportionally, first to the side limit and then to the area limit.
   */
  private static int maxArea = 512*512*4096;
  private static int maxDimension = 512*512*4096;
  private int margin;
  /**
   * Color of the margin band drawn around each item in applyShadow; render overwrites it with its
   * bgColor argument.
   */
  private Color background = new Color(0.95f, 0.95f, 0.95f);
  private double marginRatio = 1.0/30.0;
  /**
   * Output width and height. The constructor keeps the caller's array itself, so the reductions in
   * layout write into that array until layout replaces the field with the placer's output size.
   */
  private int size[];
  private double radius;
  /**
   * Average extents of the rotated slots along the two axes, in pixels including margins; computed
   * by layout, rescaled with every later size change and handed to the placer.
   */
  private double centerOffset[];
  /**
   * Requested number of slots: a non-positive value places each item once, and -2 lets the placer
   * decide. layout overwrites it with the count it settles on, which getPlacedCount returns and a
   * later layout call treats as the request.
   */
  private int itemCount;
  private double spacing;
  private boolean randomOffset;
  /**
   * Rotation parameters in radians: angles come from a Gaussian with standard deviation
   * angleStdDev, truncated to plus or minus maxAngleDeviation and shifted by meanAngle.
   */
  private double meanAngle, maxAngleDeviation, angleStdDev;
  /**
   * Blur radius and shadow offset as fractions of maxSize plus both margins; see buildKernels.
   */
  private double blurRatio = 0.02, shadowX = 0.01, shadowY = 0.01;
  private boolean shadowAligned = false;
  private LayoutSettings placer;
  /**
   * Preview background cache, keyed on the File reference rather than its path, so an equal but
   * distinct File object loads the image again.
   */
  private File cachedFile = null;
  private BufferedImage cachedImage = null;
  /**
   * Derived by buildKernels: kernel is a normalized Gaussian of side 2*blurRadius+1, kernelCdf is
   * its two-dimensional running sum used to fade the shadow edges, and flatKernel holds the same
   * weights in row-major order.
   */
  private int blurRadius;
  private float flatKernel[];
  private float kernel[][], kernelCdf[][];
  /**
   * Pixel shift between an item and its shadow, recomputed whenever maxSize, margin or the shadow
   * ratios change.
   */
  private int shadowOffset[];
  /**
   * Per slot, half the width and half the height of the axis-aligned box around the rotated item;
   * set in relax and used to keep positions inside the output.
   */
  private double halfExtents[][];
  private boolean livePreview = false;
  /**
   * Watermark text that render draws into the corner. It is unrelated to render's own caption
   * argument, which names the PSD output.
   */
  public String caption = null;
  /**
   * Where the watermark was last drawn, in output pixels; cleared by layout.
   */
  private Rectangle captionBounds = null;
  private int captionFontSize = 14;
  private int cpuCount;
  /**
   * Items whose rendered image came back null during the last render.
   */
  private ArrayList failures = new ArrayList();

  // shared with the layout and render threads
  int sizes[][];
  /**
   * Center of each slot in output pixels, indexed by slot like angles, selected and placed. sizes,
   * above, is indexed by item instead, so slots that repeat an item share one size entry.
   */
  double positions[][];
  double angles[];
  /**
   * Per-item angle offsets in degrees, allocated just before the LayoutWorker threads run. layout
   * subtracts the manual offsets from a copy, never from this array.
   */
  int angleOffsets[];
  /**
   * Drawing order as a random permutation of slot indices: render and renderPreview draw slot
   * order[i] at step i, so later entries cover earlier ones.
   */
  int order[];
  boolean scaleByMax;
  int maxSize;
  double scale;
  Object items[];
  /**
   * Maps each slot to an index into items; repeats occur when more slots than items are requested.
   */
  int selected[];
  /**
   * True for slots whose item has a positive width and height; relax, the neighbour grid and the
   * preview skip every other slot.
   */
  boolean placed[];
  /**
   * Volatile, so a cancel set from another thread is seen by the loops in layout, relax and
   * render.
   */
  volatile boolean cancelled;
  /**
   * Finished RenderedItem objects waiting to be drawn. The set is also the monitor for the
   * hand-off between render and its workers, and render removes the head only when its index is
   * the next one due.
   */
  TreeSet pendingResults = new TreeSet();
  int completedCount;
  int threadCount;
  int progress;
  /**
   * render checks this while waiting for results; when it is set, render closes any PSD output and
   * rethrows it.
   */
  OutOfMemoryError outOfMemory = null;
  
  /**
   * Basic constructor
   * 
   * @param placer          computes output size, initial positions and collisions
   * @param size            output size or null
   * @param radius          radius used to determine the output size if size is null
   * @param maxSize         maximum item dimension, or a negative value to derive it
   *                        from the largest item
   * @param itemCount       number of items to place; non-positive places every item
   *                        once, -2 lets the placer determine the count
   * @param spacing         spacing passed to the placer
   * @param marginRatio     proportion of margin to maximum item dimension
   * @param randomOffset    whether items get a random offset
   * @param scaleByMax      whether every item is scaled so its larger side equals maxSize
   * @param meanAngleDeg    mean rotation angle in degrees
   * @param maxAngleDev     maximum deviation from the mean angle in degrees
   * @param stdDevRatio     standard deviation of the angle relative to the maximum deviation
   */
  public CloudLayout (LayoutSettings placer, int size[], double radius,
                      int maxSize, int itemCount, double spacing, double marginRatio,
                      boolean randomOffset, boolean scaleByMax,
                      int meanAngleDeg, int maxAngleDev, double stdDevRatio) {
    // The placer and the size array are kept by reference, not copied.
    this.placer = placer;
    this.size = size;
    this.radius = radius;
    this.maxSize = maxSize;
    this.itemCount = itemCount;
    this.spacing = spacing;
    this.marginRatio = marginRatio;
    this.randomOffset = randomOffset;
    this.scaleByMax = scaleByMax;
    
    // configure angle distribution
    meanAngle = ((double)meanAngleDeg)/180*Math.PI;
    // Degrees to radians: maxAngleDev 30 with stdDevRatio 0.5 gives a limit of about 0.524 and a
    // standard deviation of about 0.262.
    maxAngleDeviation = ((double)maxAngleDev)/180*Math.PI;
    angleStdDev = maxAngleDeviation*stdDevRatio;
    
    // determine number of processors
    cpuCount = Runtime.getRuntime().availableProcessors();
    // setThreadCount can lower this before layout; render does not use it and always starts
    // cpuCount workers.
    threadCount = cpuCount;
    
    // remove sprites, angles from previous layout
    sizes = null;
    // A null sizes array is what makes the first layout call load the items.
    angleOffsets = null;
  }
  
  // PUBLIC METHODS
  
  /**
   * Load sprites, assign angles, determine sprite margin and average center offset.
   * 
   * @param items            items to place
   * @param angleOffsetsDeg  manual angle offsets per item in degrees, or null
   * @param progressBar      progress bar or null
   */
  public final void layout (Object items[], int angleOffsetsDeg[], JProgressBar progressBar) {
    // Clears a cancel left over from an earlier run; otherwise the angle loop would return at
    // once.
    cancelled = false;
    this.items = items;
    // Manual offsets must match items one to one; anything else is replaced by zeros.
    if (angleOffsetsDeg == null || angleOffsetsDeg.length != this.items.length) {
      angleOffsetsDeg = new int[this.items.length];
      Arrays.fill(angleOffsetsDeg, 0);
    }
    
    // For example, 3 items and itemCount 7 give totalCount 7 and slots 0,1,2,0,1,2 plus one random
    // item, while itemCount 0 gives one slot per item.
    int totalCount = itemCount <= 0 ? this.items.length : itemCount;
    if (itemCount <= 0) {
      selected = new int[this.items.length];
      for (int i = 0; i < selected.length; i++) selected[i] = i;
    } else {
      selected = cyclicIndices(this.items.length, itemCount);
    }
    // Number of slots loaded and measured. The first load slots never repeat an item, since
    // repeats start only after every item has appeared once.
    int load = Math.min(this.items.length, selected.length);

    // load, determine sprite sizes if necessary (i.e. they have not been loaded before)
    if (sizes == null) {
      // Allocated before the worker threads start; the threads receive this instance and the count
      // of slots to load, and after the joins sizes is read as each item's width and height.
      sizes = new int[this.items.length][2];
      angleOffsets = new int[this.items.length];
      progress = 0;
      if (progressBar != null) {
        progressBar.setValue(0);
        progressBar.setMaximum(load);
      }
      // At most one thread per slot to load; with no items, no thread starts and the joins return
      // at once.
      Thread threads[] = new Thread[Math.min(threadCount, load)];
      for (int i = 0; i < threads.length; i++) {
        threads[i] = new Thread(new LayoutWorker(this, load, progressBar));
        threads[i].start();
      }
      // layout blocks until every loader ends, so the size scan below sees complete data. An
      // interrupted join is ignored, and that thread is then not waited for.
      for (int i = 0; i < threads.length; i++) {
        try {
          threads[i].join();
        } catch (InterruptedException ignored) {}
      }
    } else {
      // Later calls reuse the loaded sizes and skip loading entirely.
      if (angleOffsets == null) {
        angleOffsets = new int[sizes.length];
        Arrays.fill(angleOffsets, 0);
      }
      if (progressBar != null) progressBar.setValue(progressBar.getMaximum());
    }
    
    // determine maximum sprite size
    int maxSpriteDim = -1;
    // The manual offsets go into a copy, so the loaded offsets stay as they are for a later call.
    int itemOffsets[] = angleOffsets.clone();
    // The largest side among the loaded items, before margins, sets the common scale; if no slot
    // was loaded it stays -1.
    for (int i = 0; i < load; i++) {
      if (sizes[selected[i]][0] > maxSpriteDim) maxSpriteDim = sizes[selected[i]][0];
      if (sizes[selected[i]][1] > maxSpriteDim) maxSpriteDim = sizes[selected[i]][1];
      
      // subtract manually set angle offsets
      itemOffsets[selected[i]] -= angleOffsetsDeg[selected[i]];
    }
    
    // generate angles (rotations)
    Random rand = new Random();
    // One angle per slot, so two slots showing the same item may still rotate differently.
    angles = new double[selected.length];
    for (int i = 0; i < angles.length; i++) {
      int index = selected[i];

      // Rejection sampling: redraw until the Gaussian value lies within plus or minus
      // maxAngleDeviation.
      while (Math.abs(angles[i] = rand.nextGaussian()*angleStdDev) > maxAngleDeviation)
        ;
      // Then the mean is added and the item's combined offset is converted from degrees and
      // subtracted. A loaded offset of 0 with a manual offset of 15 leaves -15, which adds 15
      // degrees, about 0.262 radians.
      angles[i] += meanAngle;
      
      // incorporate manually set angle offsets into angle
      angles[i] -= itemOffsets[index]*Math.PI/180;
      
      // A cancel here leaves sizes loaded but angles only partly filled.
      if (cancelled) return;
    }
    
    // if maxSize is negative, keep sprite sizes and use the largest sprite dimension as maxSize
    boolean changedScale = false;
    // A negative maxSize keeps the loaded sizes at scale 1 and later asks the placer for a fitting
    // factor. Otherwise, for example, maxSize 200 over a largest side of 800 gives scale 0.25.
    if (maxSize < 0) {
      scale = 1.0;
      maxSize = maxSpriteDim;
      changedScale = true;
    } else {
      scale = ((double) maxSize)/maxSpriteDim;
    }
    
    // determine sprite margin
    margin = (int) Math.round(marginRatio*maxSize);
    // A positive ratio always yields at least one pixel: maxSize 10 with ratio 1/30 rounds to 0
    // and is raised to 1.
    if (marginRatio > 0) margin = Math.max(margin, 1);
    
    // Each item is scaled so its longer side equals maxSize, and then gains the margin on both
    // sides; 400x100 with maxSize 200 becomes 200x50, and 214x64 with margin 7.
    if (scaleByMax) {
      // rescale sprites based on maxSize (keeping proportions)
      for (int i = 0; i < Math.min(items.length, selected.length); i++) {
        // Items that failed to load keep a non-positive size and are left untouched, which is how
        // every later loop recognises them.
        if (sizes[selected[i]][0] <=0 || sizes[selected[i]][1] <=0) continue;
        
        double localScale = ((double) maxSize)/Math.max(sizes[selected[i]][0], sizes[selected[i]][1]);
        sizes[selected[i]][0] = (int) Math.round(sizes[selected[i]][0]*localScale);
        sizes[selected[i]][1] = (int) Math.round(sizes[selected[i]][1]*localScale);
        sizes[selected[i]][0] += margin << 1;
        sizes[selected[i]][1] += margin << 1;
      }
    } else {
      // rescale sprites based on scale computed above
      for (int i = 0; i < Math.min(items.length, selected.length); i++) {
        if (sizes[selected[i]][0] <=0 || sizes[selected[i]][1] <=0) continue;
        
        // Uniform scaling keeps the items' relative sizes; the margin is added after scaling, so
        // it is the same for every item.
        sizes[selected[i]][0] = (int) Math.round(sizes[selected[i]][0]*scale);
        sizes[selected[i]][1] = (int) Math.round(sizes[selected[i]][1]*scale);
        sizes[selected[i]][0] += margin << 1;
        sizes[selected[i]][1] += margin << 1;
      }
    }
    
    // Sector bounds, set by the diagonal angle, between which a ray from the center leaves through
    // the width-spanning or the height-spanning sides. The remaining range around plus or minus pi
    // leaves through the side opposite sector 0.
    double boundary[][] = new double[3][2];
    centerOffset = new double[] { 0, 0 };
    // compute average center offset
    int placedCount = 0;
    for (int i = 0; i < angles.length; i++) {
      int index = selected[i];

      if (sizes[index][0] <=0 || sizes[index][1] <=0) continue;
      // Angle of the diagonal; for a 100x50 item this is atan(50/100), about 0.464.
      double cornerA = Math.atan(((double) sizes[index][1])/ sizes[index][0]);
      // rectangular boundary angles
      boundary[0][0] = -cornerA;
      boundary[0][1] = cornerA;
      boundary[1][0] = cornerA;
      boundary[1][1] = -cornerA + Math.PI;
      boundary[2][0] = cornerA - Math.PI;
      boundary[2][1] = -cornerA;
      
      // dist/cos(angle - mid) is the length of the line through the center at that angle, up to
      // where it leaves the rectangle on both sides. At angle 0 a 100x50 item gives 100; at 0.3 it
      // gives about 104.7.
      double dist, mid, angle = angles[i];
      // map angle into [-PI, PI]
      while (angle > Math.PI) angle -= 2*Math.PI;
      while (angle < -Math.PI) angle += 2*Math.PI;
      if (boundary[0][0] <= angle && angle < boundary[0][1]) {
        dist = sizes[index][0];
        mid = (boundary[0][0] + boundary[0][1])/2;
      } else if (boundary[1][0] <= angle && angle < boundary[1][1]) {
        dist = sizes[index][1];
        mid = (boundary[1][0] + boundary[1][1])/2;
      } else if (boundary[2][0] <= angle && angle < boundary[2][1]) {
        dist = sizes[index][1];
        mid = (boundary[2][0] + boundary[2][1])/2;
      } else {
        if (angle < 0) {
          dist = sizes[index][0];
          mid = -Math.PI;
        } else {
          dist = sizes[index][0];
          mid = Math.PI;
        }
      }
      centerOffset[0] += dist/Math.cos(angle - mid);
      
      // now repeat for 90 degrees offset
      angle = angles[i];
      // The same chord for the perpendicular direction. The 100x50 item at angle 0 adds 50 here,
      // so the two sums record the item's extent along both axes.
      angle += Math.PI/2;
      // map angle into [-PI, PI]
      while (angle > Math.PI) angle -= 2*Math.PI;
      while (angle < -Math.PI) angle += 2*Math.PI;
      if (boundary[0][0] <= angle && angle < boundary[0][1]) {
        dist = sizes[index][0];
        mid = (boundary[0][0] + boundary[0][1])/2;
      } else if (boundary[1][0] <= angle && angle < boundary[1][1]) {
        dist = sizes[index][1];
        mid = (boundary[1][0] + boundary[1][1])/2;
      } else if (boundary[2][0] <= angle && angle < boundary[2][1]) {
        dist = sizes[index][1];
        mid = (boundary[2][0] + boundary[2][1])/2;
      } else {
        if (angle < 0) {
          dist = sizes[index][0];
          mid = -Math.PI;
        } else {
          dist = sizes[index][0];
          mid = Math.PI;
        }
      }
      centerOffset[1] += dist/Math.cos(angle - mid);
      
      // Only slots with a real size count toward the averages.
      placedCount++;
    }
    // With nothing placed, the offset stays at 0, 0.
    if (placedCount > 0) {
      centerOffset[0] /= placedCount;
      centerOffset[1] /= placedCount;
    }
    
    // When each item is placed once, items that failed to load drop out of the count passed to the
    // placer.
    if (itemCount <= 0) {
      totalCount = placedCount;
    }
    
    // A fixed output size that breaks a limit is shrunk before placement, keeping its aspect
    // ratio.
    if (size != null &&
        (size[0] > maxDimension || size[1] > maxDimension ||
         ((long) size[0])*size[1] > maxArea)) {
      // reduce size of output
      double reductionFactor = 0;
      if (size[0] > maxDimension || size[1] > maxDimension) {
        // x or y-dimension too large - reduce to maximum dimension
        reductionFactor = ((double) maxDimension) / Math.max(size[0], size[1]);
        size[0] = (int) Math.round(size[0]*reductionFactor);
        size[1] = (int) Math.round(size[1]*reductionFactor);
      }
      // The area check runs after any side reduction; an area four times the limit gives a factor
      // of 0.5 on each side.
      if ((reductionFactor = Math.sqrt(((double) maxArea)/(((long) size[0])*size[1]))) < 1) {
        size[0] = (int) Math.round(size[0]*reductionFactor);
        size[1] = (int) Math.round(size[1]*reductionFactor);
      }
    }

    // With maxSize taken from the items, the placer decides how much the native sizes must grow or
    // shrink to fill the output, and every size-derived value is multiplied by that factor.
    if (changedScale) {
      double additionalScale = placer.fitScale(this.size,
                                               centerOffset, totalCount,
                                               spacing);
      centerOffset[0] *= additionalScale;
      centerOffset[1] *= additionalScale;
      // Compound assignment truncates to int: maxSize 301 times 0.5 becomes 150.
      maxSize *= additionalScale;
      scale *= additionalScale;
      
      // determine sprite margin
      int prevMargin = margin;
      margin = (int) Math.round(marginRatio*maxSize);
      if (marginRatio > 0) margin = Math.max(margin, 1);
      
      for (int i = 0; i < Math.min(items.length, selected.length); i++) {
        if (sizes[selected[i]][0] <=0 || sizes[selected[i]][1] <=0) continue;
        
        // Margins are removed before scaling and added back at the new width, so 300x120 with
        // margin 5 and factor 0.5 becomes 145x55 plus twice the new margin.
        sizes[selected[i]][0] -= prevMargin << 1;
        sizes[selected[i]][1] -= prevMargin << 1;
        sizes[selected[i]][0] = (int) Math.round(sizes[selected[i]][0]*additionalScale)+
                                (margin << 1);
        sizes[selected[i]][1] = (int) Math.round(sizes[selected[i]][1]*additionalScale)+
                                (margin << 1);
      }
    }
    
    // pre-compute convolution kernels
    buildKernels();
    
    // Kernels are built first, because a single item's output size includes the blur padding.
    // Without a given size, a lone item gets an output just large enough for its rotated box.
    if (this.size == null &&
        (this.itemCount == 1 || (this.itemCount == -1 && totalCount == 1))) {
      // singles mode - image size was not set - set image size to min bounding box
      this.size = new int[2];
      int index = selected[0];

      int spriteSize[] = new int[] { sizes[index][0], sizes[index][1] };
      // The padding matches the shadow canvas in applyShadow, which grows the item by
      // kernel.length-1 pixels, plus half the blur radius.
      spriteSize[0] += (int) Math.round(blurRadius/2.0) + kernel.length-1;
      spriteSize[1] += (int) Math.round(blurRadius/2.0) + kernel.length-1;
      // Rotated bounding box from half the diagonal and the corner angles: a 100x50 sprite gives
      // about 100x50 at angle 0 and about 50x100 at a quarter turn.
      double hyp = Math.sqrt(spriteSize[0]*spriteSize[0]+spriteSize[1]*spriteSize[1])/2.0;
      double cornerA = Math.atan(((double) spriteSize[1])/ spriteSize[0]);
      double cornerB = Math.PI - cornerA;
      this.size[1] = (int) Math.ceil(hyp*2*Math.max(Math.abs(Math.sin(cornerA+angles[0])),
                                                    Math.abs(Math.sin(cornerB+angles[0]))));
      this.size[0] = (int) Math.ceil(hyp*2*Math.max(Math.abs(Math.cos(cornerA+angles[0])),
                                                    Math.abs(Math.cos(cornerB+angles[0]))));
    }

    // Either way the placer owns the final size, which is read back from outputSize.
    if (this.size == null) {
      // determine image size from radius
      placer.sizeForRadius(radius, centerOffset, totalCount, spacing);
    } else {
      // use given image size
      placer.fitToSize(this.size, centerOffset);
    }
    this.size = placer.outputSize;

    // The placer's size is checked against the same limits. When it is too large, items, margin
    // and kernels are scaled by one total factor, so the layout keeps its proportions.
    if (this.size[0]-1 > maxDimension || this.size[1]-1 > maxDimension ||
        ((long) (this.size[0]-1))*((long) (this.size[1]-1)) > maxArea) {
      // reduce size of output
      double reductionFactor = 1.0;
      if (this.size[0] > maxDimension || this.size[1] > maxDimension) {
        // x or y-dimension too large - reduce to maximum dimension
        reductionFactor = ((double) maxDimension)/Math.max(this.size[0], this.size[1]);
        this.size[0] = (int) Math.round(this.size[0]*reductionFactor);
        this.size[1] = (int) Math.round(this.size[1]*reductionFactor);
      }
      double areaFactor;
      if ((areaFactor = Math.sqrt(((double) maxArea)/
                                  (((long) this.size[0])*this.size[1]))) < 1) {
        // The total factor combines both reductions; for example, 0.5 and 0.8 give 0.4 for the
        // items.
        reductionFactor *= areaFactor;
        this.size[0] = (int) Math.round(this.size[0]*areaFactor);
        this.size[1] = (int) Math.round(this.size[1]*areaFactor);
      }
      // rescale items accordingly
      centerOffset[0] *= reductionFactor;
      centerOffset[1] *= reductionFactor;
      maxSize *= reductionFactor;
      scale *= reductionFactor;
      
      // determine sprite margin
      int prevMargin = margin;
      margin = (int) Math.round(marginRatio*maxSize);
      if (marginRatio > 0) margin = Math.max(margin, 1);
      
      // Sizes are rebuilt as in the fit-scale step: strip the old margin, scale, add the new
      // margin. The placer then refits everything to the reduced size.
      for (int i = 0; i < Math.min(items.length, selected.length); i++) {
        if (sizes[selected[i]][0] <=0 || sizes[selected[i]][1] <=0) continue;
        
        sizes[selected[i]][0] -= prevMargin << 1;
        sizes[selected[i]][1] -= prevMargin << 1;
        sizes[selected[i]][0] = (int) Math.round(sizes[selected[i]][0]*reductionFactor) +
                                (margin << 1);
        sizes[selected[i]][1] = (int) Math.round(sizes[selected[i]][1]*reductionFactor) +
                                (margin << 1);
      }

      // adjust kernels
      buildKernels();
      
      // recompute placement for the reduced image size
      placer.fitToSize(this.size, centerOffset);
    }

    // With itemCount -2 the placer says how many slots fit. At least one slot is kept when both
    // offsets are non-zero, and the selection is redrawn for that count.
    if (itemCount == -2) {
      // item count determined by the placer - extend angles for additional items
      totalCount = placer.countFitting(this.size, centerOffset, spacing);
      if (totalCount <= 0 && centerOffset[0] != 0 && centerOffset[1] != 0) totalCount = 1;
      
      double newAngles[] = new double[totalCount];
      int newSel[] = cyclicIndices(this.items.length, totalCount);
      
      // Angles drawn earlier are kept for the first slots; only the added slots get new draws.
      for (int i = 0; i < Math.min(angles.length, newAngles.length); i++) newAngles[i] = angles[i];
      for (int i = angles.length; i < newAngles.length; i++) {
        int index = newSel[i];

        // angle offsets are the same for all items of the same type
        while (Math.abs(newAngles[i] = rand.nextGaussian()*angleStdDev) > maxAngleDeviation)
          ;
        newAngles[i] += meanAngle;
        
        // incorporate manually set angle offsets into angle
        newAngles[i] -= itemOffsets[index]*Math.PI/180;
      }
      // From here on, selected, angles and everything derived below use the placer's count.
      selected = newSel;
      angles = newAngles;
    }
    // The placer supplies starting centers for every slot, based on the average extents.
    positions = placer.initialPositions(selected.length, centerOffset);
    order = randomPermutation(selected.length);
    this.itemCount = totalCount;
    // placed must be rebuilt after selected changes, since it follows the size of each slot's
    // item.
    this.placed = new boolean[selected.length];
    for (int i = 0; i < placed.length; i++) {
      int index = selected[i];
      placed[i] = sizes[index][0] > 0 && sizes[index][1] > 0;
    }
    captionBounds = null;
  }
  
  /**
   * Creates a random permutation of the numbers 0..n-1 (Fisher-Yates shuffle).
   */
  private static int[] randomPermutation (int n) {
    // Position i swaps with a random position from i to n-1, so every order is equally likely; n
    // of 0 gives an empty array.
    Random rand = new Random();
    int array[] = new int[n];
    for (int i = 0; i < array.length; i++) array[i] = i;
    int rndIndex, tmp;
    for (int i = 0; i < array.length; i++) {
      rndIndex = i + rand.nextInt(array.length - i);
      tmp = array[i];
      array[i] = array[rndIndex];
      array[rndIndex] = tmp;
    }
    
    return array;
  }
  
  /**
   * Returns count indices cycling through 0..size-1; the remainder is taken from a
   * random permutation. Returns null if count is not positive.
   */
  private int[] cyclicIndices (int size, int count) {
    int array[] = null;
    
    if (count > 0) {
      array = new int[count];
      
      int permutation[];
      int index = 0;
      // Whole cycles come first: size 3 and count 7 give 0,1,2,0,1,2. size must be positive
      // whenever count is, because of the division.
      for (int i = 0; i < count/size; i++) {
        for (int j = 0; j < size; j++) array[index++] = j;
      }
      // The remainder, fewer than size entries, comes from a fresh permutation, so it never
      // repeats an item.
      if (count <= index) return array;
      
      permutation = randomPermutation(size);
      int i = 0;
      while (index < count) {
        array[index++] = permutation[i++];
      }
    }
    
    return array;
  }
  
  /**
   * Moves the items apart by gradient steps on a sum of Gaussians around the items.
   * 
   * @param progressBar progress bar or null
   * @param preview     label showing a live preview, or null
   * @param bgcolor     background color of the preview
   * @param bgImg       background image of the preview or null
   */
  public final double[][] relax (JProgressBar progressBar, JLabel preview, Color bgcolor, File bgImg) {
    // Progress runs from 0 to 100 and is driven by the change in energy, not by the iteration
    // count.
    if (progressBar != null) {
      progressBar.setValue(0);
      progressBar.setMaximum(100);
    }
    int totalCount = selected.length;
    
    // A single slot is simply centered using integer halves, so width 301 gives 150.
    if (itemCount == 1) {
      // set to center of image, then exit
      for (int i = 0; i < positions.length; i++) {
        positions[i][0] = size[0]/2;
        positions[i][1] = size[1]/2;
      }
      return positions;
    }
    
    double gridDimension;
    // Roughly the side of a square grid of slots: 5 slots give 3, and 50 give about 7.07.
    if (totalCount < 10) gridDimension = Math.ceil(Math.sqrt(totalCount)); else gridDimension = Math.sqrt(totalCount);
      
    // find maximum offset
    double maxOffset;
    // Largest random offset as a fraction of the output: gridDimension 3, centerOffset 120 and
    // width 600 give 2*0.1*120/600 = 0.04.
    maxOffset = (((int) gridDimension)-1)*0.1*centerOffset[0]/this.size[0];
    // mean of the exponentially distributed random offset
    final double maxOffsetRatio = maxOffset/2;
    
    // Unplaced slots keep zero extents, covariance and offset.
    halfExtents = new double[totalCount][2];
    // covariance matrices of the bivariate gaussians
    double gaussian1A[][][] = new double[totalCount][2][2];
    int randomOffsets[][] = new int[totalCount][2];
    double hyp, angleA;
    for (int n = 0; n < totalCount; n++) {
      int index = 0;
      if (placed[n]) {
        index = selected[n];
        // half width
        hyp = Math.ceil(sizes[index][0]/2.0);
        // half height
        angleA = Math.ceil(sizes[index][1]/2.0);
        // Covariance R*diag(w*w,h*h)*R^T of a Gaussian shaped like the rotated item, with w the
        // half width held in hyp and h the half height held in angleA.
        gaussian1A[n][0][0] = hyp*hyp*Math.cos(angles[n])*Math.cos(angles[n]) +
                angleA*angleA*Math.sin(angles[n])*Math.sin(angles[n]);
        gaussian1A[n][0][1] = (hyp*hyp - angleA*angleA)*Math.sin(angles[n])*Math.cos(angles[n]);
        gaussian1A[n][1][0] = gaussian1A[n][0][1];
        gaussian1A[n][1][1] = hyp*hyp*Math.sin(angles[n])*Math.sin(angles[n]) +
                angleA*angleA*Math.cos(angles[n])*Math.cos(angles[n]);
        // Half extents of the rotated box: halves of 50 and 20 give 50 and 20 at angle 0, and 20
        // and 50 at a quarter turn.
        halfExtents[n][0] = hyp*Math.cos(angles[n]) - angleA*Math.sin(angles[n]);
        halfExtents[n][0] = Math.max(Math.abs(halfExtents[n][0]),
                              Math.abs(hyp*Math.cos(angles[n]) + angleA*Math.sin(angles[n])));
        halfExtents[n][1] = hyp*Math.sin(angles[n]) + angleA*Math.cos(angles[n]);
        halfExtents[n][1] = Math.max(Math.abs(halfExtents[n][1]),
                              Math.abs(hyp*Math.sin(angles[n]) - angleA*Math.cos(angles[n])));
        if (randomOffset) {
          double rndOffset;
          // Exponential draw with mean maxOffsetRatio via -log(U), redrawn while it is above
          // maxOffset.
          for (rndOffset = -Math.log(Math.random())*maxOffsetRatio; rndOffset > maxOffset;
               rndOffset = -Math.log(Math.random())*maxOffsetRatio)
            ;
          // Converted to pixels per axis, so 0.02 on a 600x400 output gives 12 and 8; these
          // offsets are passed only to the placer's resolveCollision.
          randomOffsets[n][0] = (int) Math.round(this.size[0]*rndOffset);
          randomOffsets[n][1] = (int) Math.round(this.size[1]*rndOffset);
        } else {
          randomOffsets[n][0] = 0;
          randomOffsets[n][1] = 0;
        }
      }
    }

    // initial size and parameters for annealing loop
    double magnitude = Math.min(((double)this.size[0])/maxSize,
                                ((double)this.size[1])/maxSize)/5.0;
    // The gradient step starts at a fifth of how many maxSize items fit across the shorter side
    // (600x400 with maxSize 100 gives 0.8) and shrinks to about 2 percent of that over 150
    // iterations.
    final double magnitudeDecay = 0.975;
    // Standard deviation of the random jitter added before each step: half the larger average
    // extent, decaying by 0.9 per iteration to about 0.5 percent after 50.
    double maxMagnitude = Math.max(centerOffset[0], centerOffset[1])/2;
    final double maxMagnitudeDecay = 0.9;
    // Relative energy change below which a pass counts toward convergence.
    final double maxDelta = 0.00001;
    boolean finished = false;
    
    double deltas[] = new double[2];
    double vectSum[] = new double[2];
    double gaussian2inv[][] = new double[2][2];
    double gaussianProbs[] = new double[totalCount];
    double unitVectors[][] = new double[2][totalCount];
    double sumStatRatios[] = new double[2];
    double gradients[] = new double[2];
    double g[] = new double[2];
    double prevFuncVal = 0, curFuncVal;
    int reportedProgress = 10;
    double totalProgress = 0;
    Random random = new Random();
    
    // sort into grid
    int gscf = Math.max(this.size[0], this.size[1]);
    // Grid cell side: one cell covers the whole output unless there are more than 25 slots, and
    // then cells hold about one slot each; 600x400 with 96 slots gives 50-pixel cells in a 12x8
    // grid.
    if (itemCount > 25) gscf = (int) Math.round(Math.sqrt(((double)(this.size[0] * this.size[1])) / totalCount));
    ArrayList gridList[][] = new ArrayList[(int) Math.ceil(((double)this.size[0])/gscf)][(int) Math.ceil(((double)this.size[1])/gscf)];
    for (int ix = 0; ix < gridList.length; ix++) {
      for (int iy = 0; iy < gridList[0].length; iy++) {
        gridList[ix][iy] = new ArrayList();
      }
    }
    // Only placed slots enter the grid. Positions are kept inside the output, so their cell index
    // stays valid.
    for (int n = 0; n < positions.length; n++) if (placed[n])
      gridList[(int) (positions[n][0]/gscf)][(int) (positions[n][1]/gscf)].add(Integer.valueOf(n));
    // Number of neighbours sought per slot; collectNeighbors may return more, because it adds
    // whole rings.
    final int gaussianNeighbourCount = Math.min(15, itemCount-1);
    // minimum time between preview frames in ms, reduced every iteration
    double iterStartTime = 100.0;
    // Starts one interval in the past, so the first frame is not delayed.
    long iterEndTime = System.currentTimeMillis() - (long) iterStartTime;
    for (int iterations = 0; iterations < 150; iterations++) {
      // The preview is drawn, then the thread sleeps so frames are at least iterStartTime apart;
      // that interval shrinks by 5 percent each iteration.
      if (livePreview && preview != null) {
        // draw image
        BufferedImage img = renderPreview(preview, bgcolor, bgImg, null);
        if (iterations > 0 &&
          System.currentTimeMillis() - iterEndTime < iterStartTime) {
          // constant update limit
          long sleepTime = (long) (iterStartTime - (System.currentTimeMillis() - iterEndTime));
          try {
            if (sleepTime > 0) Thread.sleep(sleepTime);
          } catch (InterruptedException ignored) { }
        }
        iterEndTime = System.currentTimeMillis();
        preview.setIcon(new ImageIcon(img));
      }
      iterStartTime *= 0.95;
      
      // Collision results seen during this pass.
      ArrayList colliders = new ArrayList();
      // in random order
      int queue[] = randomPermutation(totalCount);
      // Energy sum for this pass; each slot is visited once, in a new random order every pass.
      curFuncVal = 0;
      for (int i = 0; i < totalCount; i++) {
        int n = queue[i];
        // Unplaced slots are not in the grid. A placed slot is taken out of its cell before it
        // moves; the boxed Integer makes remove match by value instead of treating n as a list
        // position.
        if (!placed[n]) continue;
        // move old n away
        gridList[(int) (positions[n][0]/gscf)][(int) (positions[n][1]/gscf)].remove(new Integer(n));
        // add random offset
        positions[n][0] += random.nextGaussian()*maxMagnitude;
        // keep within bounds
        positions[n][0] = Math.min(Math.max(positions[n][0], halfExtents[n][0]),
                                   this.size[0]-halfExtents[n][0]-1);
        // Jitter, then clamp on each axis so the box stays inside; a half extent of 30 on width
        // 600 keeps x between 30 and 569.
        positions[n][1] += random.nextGaussian()*maxMagnitude;
        positions[n][1] = Math.min(Math.max(positions[n][1], halfExtents[n][1]),
                                   this.size[1]-halfExtents[n][1]-1);
        deltas[0] = 0;
        deltas[1] = 0;
        // The slot itself is out of the grid, so it is never its own neighbour.
        ArrayList neighbourCoords = collectNeighbors(gridList, (int) (positions[n][0]/gscf), (int) (positions[n][1]/gscf), gaussianNeighbourCount);
        int otherImage;
        double val;
        // compute log densities and unit vectors of the neighbours
        for (int j = 0; j < neighbourCoords.size(); j++) {
          otherImage = (Integer) neighbourCoords.get(j);
          vectSum[0] = positions[n][0] - positions[otherImage][0];
          vectSum[1] = positions[n][1] - positions[otherImage][1];
          // Neighbours at exactly the same point are skipped, since their direction is undefined.
          if (vectSum[0] == 0 && vectSum[1] == 0) continue;
          // gaussian1Det and det are the same determinant of the neighbour's covariance, and
          // gaussian2inv is its inverse.
          double gaussian1Det = gaussian1A[otherImage][0][0]*gaussian1A[otherImage][1][1] -
                  gaussian1A[otherImage][0][1]*gaussian1A[otherImage][1][0];
          double det = -gaussian1A[otherImage][0][1]*gaussian1A[otherImage][0][1] +
                gaussian1A[otherImage][0][0]*gaussian1A[otherImage][1][1];
          gaussian2inv[0][0] = gaussian1A[otherImage][1][1]/det;
          gaussian2inv[0][1] = -gaussian1A[otherImage][0][1]/det;
          gaussian2inv[1][0] = gaussian2inv[0][1];
          gaussian2inv[1][1] = gaussian1A[otherImage][0][0]/det;
          // Squared Mahalanobis distance of this slot from the neighbour.
          val = vectSum[0]*vectSum[0]*gaussian2inv[0][0] +
                2*vectSum[0]*vectSum[1]*gaussian2inv[0][1] +
                vectSum[1]*vectSum[1]*gaussian2inv[1][1];
          // Log density of the neighbour's bivariate Gaussian at this slot.
          gaussianProbs[otherImage] = -Math.log(2*Math.PI*Math.sqrt(gaussian1Det)) - val/2;
          // g is the gradient of val/2, pointing where the neighbour's density falls fastest,
          // which is away from it.
          g[0] = gaussian2inv[0][0]*vectSum[0] + gaussian2inv[0][1]*vectSum[1];
          g[1] = gaussian2inv[1][0]*vectSum[0] + gaussian2inv[1][1]*vectSum[1];
          double gaussian2 = Math.sqrt(g[0]*g[0] + g[1]*g[1]);
          double dist = Math.sqrt(vectSum[0]*vectSum[0] + vectSum[1]*vectSum[1]);
          // dist/sqrt(val) is the neighbour's spread along the line between the two, so the unit
          // direction is scaled to the neighbour's size in that direction.
          double gaussian1 = 1.0/Math.sqrt(val/dist/dist);
          unitVectors[0][otherImage] = g[0]/gaussian2*gaussian1;
          unitVectors[1][otherImage] = g[1]/gaussian2*gaussian1;
        }
        
        // find maximum log density, used as shift to avoid overflow
        double maxLogDelta = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < neighbourCoords.size(); j++) {
          otherImage = (Integer) neighbourCoords.get(j);
          if (gaussianProbs[otherImage] > maxLogDelta) maxLogDelta = gaussianProbs[otherImage];
        }
        // Log-sum-exp shift: the largest log density, minus half the log of Double.MAX_VALUE, plus
        // twice the log of the neighbour count. This keeps every exp below sqrt(MAX_VALUE) over
        // count squared, so the sums cannot overflow; with 10 neighbours the shift is the maximum
        // minus about 350.3.
        maxLogDelta = maxLogDelta - Math.log(Double.MAX_VALUE)/2 + 2*Math.log(neighbourCoords.size());
        double gaussianSum = 0;
        sumStatRatios[0] = 0;
        sumStatRatios[1] = 0;
        for (int j = 0; j < neighbourCoords.size(); j++) {
          otherImage = (Integer) neighbourCoords.get(j);
          // Shifted densities. The weighted direction sum uses the same shift, which cancels when
          // the two are divided.
          val = Math.exp(gaussianProbs[otherImage] - maxLogDelta);
          gaussianSum += val;
          sumStatRatios[0] += val*unitVectors[0][otherImage];
          sumStatRatios[1] += val*unitVectors[1][otherImage];
        }
        // log(sum(p_ih))
        val = Math.log(gaussianSum) + maxLogDelta;
        // The unshifted log of the summed densities is this slot's energy.
        curFuncVal += val;
        // function for mu: sum(p_ih*u_ih)/sum(p_ih)
        // direction signum
        gradients[0] = Math.signum(sumStatRatios[0]);
        // The gradient sum(p*u)/sum(p) is rebuilt per axis, in log space, as its sign times
        // exp(log|sum(p*u)| - log sum(p)).
        gradients[1] = Math.signum(sumStatRatios[1]);
        // log of magnitude of gradient, shifted
        sumStatRatios[0] = Math.log(Math.abs(sumStatRatios[0])) + maxLogDelta;
        sumStatRatios[1] = Math.log(Math.abs(sumStatRatios[1])) + maxLogDelta;
        // restored gradient
        gradients[0] *= Math.exp(sumStatRatios[0] - val);
        gradients[1] *= Math.exp(sumStatRatios[1] - val);
        // set up final deltas
        deltas[0] = gradients[0] * magnitude;
        // The step length shrinks with magnitude, and the direction pushes away from crowded
        // neighbours.
        deltas[1] = gradients[1] * magnitude;
        
        // apply new positions, check for collisions
        positions[n][0] += deltas[0];
        positions[n][1] += deltas[1];
        // The moved position and the deltas go to the placer; a positive return value is treated
        // as a collision.
        otherImage = placer.resolveCollision(positions[n], halfExtents[n],
                                             sizes[selected[n]], randomOffsets[n], deltas);
        if (otherImage > 0) {
          // If the same value comes back twice within one pass, the current slot is moved to the
          // output center.
          if ((colliders.contains(new Integer(otherImage)))) {
            // avoid oscillation
            positions[n][0] = size[0]/2.0;
            positions[n][1] = size[1]/2.0;
          } else { 
            colliders.add(new Integer(otherImage));
          }
        }
        // add new n
        gridList[(int) (positions[n][0]/gscf)][(int) (positions[n][1]/gscf)].add(Integer.valueOf(n));
      }
      
      // reduce step size
      magnitude *= magnitudeDecay;
      
      // reduce random offset
      maxMagnitude *= maxMagnitudeDecay;
      
      // mean energy per item
      curFuncVal /= itemCount;
      
      // Progress maps the relative energy change onto 0 to 100 on a log scale: the first measured
      // change sets totalProgress, and a change of maxDelta means 100.
      if (progressBar != null && iterations > 0) {
        double progress = Math.abs((prevFuncVal - curFuncVal)/prevFuncVal);
        if (iterations == 1) totalProgress = Math.log(maxDelta/progress);
        if (curFuncVal < prevFuncVal) {
          // For example, a first change of 0.01 sets totalProgress to log(0.001), about -6.91; a
          // later change of 0.0001 gives 1 - (-2.30/-6.91), about 0.667, so 66. The bar never
          // moves backwards.
          int currentProgress = (int) Math.max(Math.min(Math.floor((1  - Math.log(maxDelta/progress)/totalProgress)*100), 100), progressBar.getValue());
          // Jumps of 10 or more show the previously computed value first, so large jumps appear
          // one pass late.
          if (currentProgress - progressBar.getValue() < 10) {
            progressBar.setValue(currentProgress);
          } else if (currentProgress >= reportedProgress) {
            if (currentProgress - reportedProgress < 10) {
              progressBar.setValue(currentProgress);
            } else {
              progressBar.setValue(reportedProgress);
            }
          }
          reportedProgress = currentProgress;
        }
      }

      // from the 10th iteration on, stop after two consecutive iterations with a
      // relative change in energy below the threshold
      if (iterations >= 10 && (Math.abs((prevFuncVal - curFuncVal)/prevFuncVal) < maxDelta ||
          (curFuncVal <= prevFuncVal && Math.abs((prevFuncVal - curFuncVal)/prevFuncVal) < maxDelta/10))) {
        // Two qualifying passes in a row end the loop; any other pass resets the flag.
        if (finished) break; else finished = true;
      } else
        finished = false;
      
      prevFuncVal = curFuncVal;
      
      // A cancel keeps the positions reached so far and leaves the bar where it is.
      if (cancelled) return positions;
    }
    if (progressBar != null) progressBar.setValue(progressBar.getMaximum());
    
    return positions;
  }
  
  /**
   * Collects the items of the given cell and of growing rings around it until at least
   * the required number is found or the grid is exhausted.
   */
  private static ArrayList collectNeighbors(ArrayList gridList[][], int x, int y,
                                            int required) {
    // Starts with the center cell, then adds one ring of cells per round.
    ArrayList result = new ArrayList();
    result.addAll(gridList[x][y]);
    
    int xMin = x, xMax = x, yMin = y, yMax = y;
    
    // The do-while adds at least one ring, even when required is zero or less.
    do {
      xMin--;
      xMax++;
      yMin--;
      yMax++;
      // Once the ring lies beyond every edge, the whole grid has been read, so fewer than required
      // items may come back.
      if (xMin < 0 && xMax >= gridList.length && yMin < 0 && yMax >= gridList[0].length)
        return result;
      // order of addition does not matter
      if (xMin >= 0)
        for (int i = Math.max(yMin, 0); i <= Math.min(yMax, gridList[0].length-1); i++)
          result.addAll(gridList[xMin][i]);
      // Columns take the full ring height and rows skip the corners already covered, so an inner
      // cell's first ring is exactly its 8 neighbours.
      if (xMax < gridList.length)
        for (int i = Math.max(yMin, 0); i <= Math.min(yMax, gridList[0].length-1); i++)
          result.addAll(gridList[xMax][i]);
      if (yMin >= 0)
        for (int i = Math.max(xMin+1, 0); i <= Math.min(xMax-1, gridList.length-1); i++)
          result.addAll(gridList[i][yMin]);
      if (yMax < gridList[0].length)
        for (int i = Math.max(xMin+1, 0); i <= Math.min(xMax-1, gridList.length-1); i++)
          result.addAll(gridList[i][yMax]);
    } while (result.size() < required);
    
    return result;
  }
  
  // BufferedImage methods and helpers
  
  private void buildKernels () {
    // maxSize 300 with margin 10 gives 320: a blur radius of round(6.4) = 6, never below 1, and
    // with the default ratios a shadow offset of round(3.2) = 3 per axis.
    int marginAwareMaxSize = maxSize+2*margin;
    // determine blur radius
    blurRadius = (int) Math.max(Math.round(marginAwareMaxSize*blurRatio), 1L);
    // determine shadow offset
    shadowOffset = new int[] {
      (int) Math.round(marginAwareMaxSize*shadowX),
      (int) Math.round(marginAwareMaxSize*shadowY)
    };
    
    // init 2D Gaussian convolution kernel
    kernel = new float[(blurRadius<<1)+1][(blurRadius<<1)+1];
    // init CDF for shadow placement
    kernelCdf = new float[(blurRadius<<1)+1][(blurRadius<<1)+1];
    
    float kernelSum = 0f;
    for (int y = -blurRadius; y <= blurRadius; y++) {
      for (int x = -blurRadius; x <= blurRadius; x++) {
        // exp(-(x*x+y*y)/(4r)) is a Gaussian with variance 2r; the kernel side is 2r+1, so 13 for
        // r = 6.
        float value = (float) Math.exp(-(y*y+x*x)/2.0/(blurRadius*2.0));
        kernel[y+blurRadius][x+blurRadius] = value;
        kernelSum += value;
      }
    }
    
    for (int y = 0; y < kernel.length; y++) {
      for (int x = 0; x < kernel[0].length; x++) {
        kernel[y][x] /= kernelSum;
        // After normalizing to sum 1, kernelCdf[y][x] holds the sum of all weights with row at
        // most y and column at most x, built by inclusion-exclusion from entries already filled;
        // its last entry is close to 1.
        kernelCdf[y][x] = kernel[y][x];
        if (y > 0) kernelCdf[y][x] += kernelCdf[y-1][x];
        if (x > 0) kernelCdf[y][x] += kernelCdf[y][x-1];
        if (y > 0 && x > 0) kernelCdf[y][x] -= kernelCdf[y-1][x-1];
      }
    }
    
    // flat kernel
    flatKernel = new float[(int) Math.pow((blurRadius<<1)+1, 2)];
    // The flat kernel repeats the same weights in row-major order and is normalized separately.
    kernelSum = 0;
    int index = 0;
    for (int y = -blurRadius; y <= blurRadius; y++) {
      for (int x = -blurRadius; x <= blurRadius; x++) {
        flatKernel[index] = (float) Math.exp(-(y*y+x*x)/2.0/(blurRadius*2.0));
        kernelSum += flatKernel[index++];
      }
    }
    for (int i = 0; i < flatKernel.length; i++) flatKernel[i] /= kernelSum;
  }
  
  /**
   * Recomputes only the offset; blurRadius and the kernels stay as buildKernels last left them.
   */
  public final void setShadowOffset (double shadowX, double shadowY,
                               boolean shadowAligned) {
    this.shadowX = shadowX;
    this.shadowY = shadowY;
    this.shadowAligned = shadowAligned;
    
    int marginAwareMaxSize = maxSize+2*margin;
    shadowOffset = new int[] {
      (int) Math.round(marginAwareMaxSize*shadowX),
      (int) Math.round(marginAwareMaxSize*shadowY)
    };
  }

  /**
   * Renders all items, optionally writing them as layers of a PSD file.
   * 
   * @param background  fill color of the image
   * @param bgColor     color of the item margins
   * @param bgImg       background image or null
   * @param progressBar progress bar or null
   * @param caption     PSD output target, or null or empty for none
   * @return rendered image
   */
  public final BufferedImage render (double shadowX, double shadowY, boolean shadowAligned, Color background,
                                     Color bgColor, File bgImg,
                                     JProgressBar progressBar, String caption, JLabel imageDisplay) throws IOException {
    // Within render the background parameter fills the image, while the field, set from bgColor
    // here, colors the margins that applyShadow draws.
    setShadowOffset(shadowX, shadowY, shadowAligned);
    this.background = bgColor;
    if (progressBar != null) {
      progressBar.setValue(0);
      progressBar.setMaximum(Math.max(positions.length - 1, 1));
    }

    // A non-empty caption argument turns on PSD output with one layer per slot, plus one for a
    // background image; the fill color is passed to the writer only when there is no background
    // image and the fill is opaque.
    PsdWriter twirl = null;
    if (caption != null && caption.length()> 0) {
      try {
        if (bgImg != null) {
          twirl = new PsdWriter(caption, size[0], size[1], positions.length+1);
        } else if (background.getAlpha() < 255) {
          twirl = new PsdWriter(caption, size[0], size[1], positions.length);
        } else {
          twirl = new PsdWriter(caption, size[0], size[1], positions.length,
                                  background);
        }
      } catch (IOException e) {
        throw new IOException("Error creating PSD file: "+e);
      }
    }
    // With PSD output the layers stay full size, while the returned image shrinks to fit
    // imageDisplay and is never enlarged; 4000x3000 into an 800x600 label gives 0.2.
    double imageScale = 1;
    if (twirl != null) {
      if (imageDisplay != null)
        imageScale =
                Math.min(Math.min(((double) imageDisplay.getWidth())/size[0],
                                  ((double) imageDisplay.getHeight())/size[1]),
                         1);
    }
    
    BufferedImage targetImage;
    // The image has an alpha channel only when the fill is translucent.
    if (background.getAlpha() < 255) {
      targetImage = new BufferedImage((int) Math.round(size[0]*imageScale), (int) Math.round(size[1]*imageScale), BufferedImage.TYPE_INT_ARGB);
    } else {
      targetImage = new BufferedImage((int) Math.round(size[0]*imageScale), (int) Math.round(size[1]*imageScale), BufferedImage.TYPE_INT_RGB);
    }
    Graphics2D g; 
    g = targetImage.createGraphics();
    g.setPaint(background);
    g.fillRect(0, 0, targetImage.getWidth(), targetImage.getHeight());
    
    if (bgImg != null) {
      // load background image; a PSD write error ends the render
      IOException psdError = null;
      // The background is scaled to cover the output on both axes and then centered, so it may
      // overhang on one axis.
      try {
        int imageDimensions[] = ImageScaler.getDimensions(bgImg);
        BufferedImage bgIm = ImageScaler.toBufferedImage(
                ImageScaler.loadScaled(bgImg,
                              Math.max(((double)size[0])/imageDimensions[0],
                                       ((double)size[1])/imageDimensions[1]), 3), bgImg);
        if (twirl != null) {
          try {
            twirl.addLayer(bgIm,
                                        (int) Math.round(size[0]/2.0 -
                                                         bgIm.getWidth()/2.0),
                                        (int) Math.round(size[1]/2.0 -
                                                         bgIm.getHeight()/2.0));
          } catch (IOException e) {
            psdError = new IOException("Error writing PSD file: "+e);
            throw psdError;
          }
          // The PSD layer gets the full-size background; the display copy is scaled afterwards.
          bgIm = ImageScaler.scale(bgIm, imageScale);
        }
        g.drawImage(bgIm,
                          (int) Math.round(targetImage.getWidth()/2.0 -
                                           bgIm.getWidth()/2.0),
                          (int) Math.round(targetImage.getHeight()/2.0 -
                                           bgIm.getHeight()/2.0),
                          null);
      } catch (Exception e) {
        // A PSD write failure is rethrown, recognised by identity; any other error is printed and
        // the render goes on without the background.
        if (e == psdError) throw psdError;
        e.printStackTrace();
      }
    }
    
    BufferedImage img = null;
    int coord[] = new int[2];
    
    int p;
    // Shared hand-off state is reset before the workers start, so nothing from an earlier render
    // is drawn.
    pendingResults.clear();
    completedCount = 0;
    outOfMemory = null;
    failures.clear();
    // start one render thread per processor
    for (int i = 0; i < cpuCount; i++) {
      // One RenderWorker per processor, each given this instance and its number; they are not
      // joined.
      new Thread(new RenderWorker(this, i)).start();
    }

    // Step i waits for the result whose index is i, so images are drawn in order even when workers
    // finish out of order.
    for (int i = 0; i < positions.length; i++) {
      if (progressBar != null) progressBar.setValue(i);
      while (true) {
        if (cancelled || outOfMemory != null) break;
        synchronized (pendingResults) {
          // Only the head of the sorted set is checked; a result for a later step waits there
          // until its turn.
          if (!pendingResults.isEmpty() &&
              ((RenderedItem) pendingResults.first()).index == i) {
            img = ((RenderedItem) pendingResults.first()).image;
            pendingResults.remove(pendingResults.first());
            // Wakes every thread waiting on the set after the head is taken.
            pendingResults.notifyAll();
            break;
          } else {
            try {
              // Woken by notifyAll on the set, for example from setCancelled.
              pendingResults.wait();
            } catch (InterruptedException ignored) { }
          }
        }
      }
      
      // A cancel or an out-of-memory error ends the render early: PSD output is closed, the memory
      // error is rethrown, and a cancel returns the partly drawn image.
      if (cancelled || outOfMemory != null) {
        if (twirl != null) {
          try {
            twirl.close();
          } catch (IOException e) {
            throw new IOException("Error closing PSD file: "+e);
          }
        }
        if (outOfMemory != null) throw outOfMemory;
        return targetImage;
      }
      // Step i draws slot order[i], so a worker's result index is a position in the drawing order.
      p = order[i];

      // A missing image records the slot's item as a failure, and no layer is written.
      if (img == null) {
        failures.add(items[selected[p]]);
        continue;
      }
      // The center is clamped so the image stays inside the output; width 600 and an image 100
      // wide limit x to 50 through 549.
      coord[0] = (int) Math.min(Math.max(Math.round(positions[p][0]),
                                         img.getWidth()/2),
                                size[0]-img.getWidth()/2-1);
      coord[1] = (int) Math.min(Math.max(Math.round(positions[p][1]),
                                         img.getHeight()/2),
                                size[1]-img.getHeight()/2-1);
      if (twirl != null) {
        try {
          twirl.addLayer(img, coord[0]-img.getWidth()/2,
                                      coord[1]-img.getHeight()/2);
        } catch (IOException e) {
          try {
            twirl.close();
          } catch (IOException ex) {
            throw new IOException("Error closing PSD file: "+ex);
          }
          throw new IOException("Error writing PSD file: "+e);
        }
        // PSD layers use full-size coordinates, and the display copy uses scaled ones, truncated
        // to int.
        coord[0] *= imageScale;
        coord[1] *= imageScale;
        img = ImageScaler.scale(img, imageScale);
      }
      g.drawImage(img, coord[0]-img.getWidth()/2,
                        coord[1]-img.getHeight()/2, null);
      // Cleared so the next step cannot reuse this image.
      img = null;
    }

    // A normal finish closes the PSD before the watermark is drawn, so the watermark never reaches
    // the PSD.
    if (twirl != null) {
      try {
        twirl.close();
      } catch (IOException e) {
        throw new IOException("Error closing PSD file: "+e);
      }
    }
    g.dispose();
    
    // The watermark uses the caption field, not the caption argument used for the PSD.
    if (this.caption != null && this.caption.length() > 0) {
      // draw the caption as a translucent watermark in the bottom right corner
      Font font = new Font("SansSerif", Font.BOLD, captionFontSize);
      Color fillColor = new Color(128, 128, 128, 96);
      Color outlineColor = new Color(255, 255, 255, 32);
      Rectangle2D bounds = TextUtil.getBounds(font, this.caption);
      double maxRatio = 0.2;
      double paddingRatio = 0.5;
      double fontScale;
      // The font only grows here, so the text fills at most 20 percent of the width or height,
      // whichever is tighter; bounds of 100x17 on a 1000x800 image give min(2, 9.4) = 2, a
      // 28-point font.
      if ((fontScale = Math.min(targetImage.getWidth()*maxRatio/bounds.getWidth(),
                                targetImage.getHeight()*maxRatio/bounds.getHeight())) > 1.0) {
        font = font.deriveFont((float) (font.getSize()*fontScale));
        bounds = TextUtil.getBounds(font, this.caption);
      }
      // Padding is half the text height on every side.
      int padding = (int) Math.round(bounds.getHeight()*paddingRatio);
      // If the text plus padding still does not fit, the font shrinks until it does, and the
      // padding is recomputed.
      if (bounds.getWidth() + (padding << 1) > targetImage.getWidth() ||
          bounds.getHeight() + (padding << 1) > targetImage.getHeight()) {
        double shrink = Math.min(targetImage.getWidth()/(bounds.getWidth() + (padding << 1)),
                                 targetImage.getHeight()/(bounds.getHeight() + (padding << 1)));
        font = font.deriveFont((float) (font.getSize()*shrink));
        bounds = TextUtil.getBounds(font, this.caption);
        padding = (int) Math.round(bounds.getHeight()*paddingRatio);
      }
      TextUtil.getBounds(font.deriveFont((float) (font.getSize()*0.9)), this.caption);
      // The text origin is placed so the glyph box ends padding pixels from the right and bottom
      // edges; subtracting the bounds' x and y accounts for the box's offset from the origin,
      // including the ascent above the baseline.
      captionBounds = new Rectangle((int) Math.round(targetImage.getWidth() - bounds.getWidth() - bounds.getX() - padding),
                                    (int) Math.round(targetImage.getHeight() - bounds.getHeight() - bounds.getY() - padding),
                                    (int) Math.round(bounds.getWidth()), (int) Math.round(bounds.getHeight()));
      Graphics2D cg = targetImage.createGraphics();
      cg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      cg.setFont(font);
      FontRenderContext frc = cg.getFontRenderContext();
      TextLayout layout = new TextLayout(this.caption, font, frc);
      cg.setPaint(fillColor);
      // The glyph outline is filled in translucent gray, then stroked in faint white.
      Shape outline = layout.getOutline(AffineTransform.getTranslateInstance((int) captionBounds.getX(),
                                                                             (int) captionBounds.getY()));
      cg.fill(outline);
      cg.setPaint(outlineColor);
      cg.draw(outline);
      cg.dispose();
    }

    return targetImage;
  }

  public final BufferedImage renderPreview (JLabel preview, Color background, File bgImg, JProgressBar progressBar) {
    if (progressBar != null) {
      progressBar.setValue(0);
      progressBar.setMaximum(Math.max(positions.length - 1, 1));
    }
    // Entries 2 and 3 hold the rectangle's width and height, and 4 and 5 its top-left corner.
    int coord[] = new int[6];

    // Scale to fit the label without enlarging.
    double previewScale = Math.min(Math.min(((double) preview.getWidth())/size[0],
                                            ((double) preview.getHeight())/size[1]), 1);

    BufferedImage targetImage = new BufferedImage((int) Math.round(size[0]*previewScale),
            (int) Math.round(size[1]*previewScale), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = targetImage.createGraphics();
    g.setPaint(background);
    g.fillRect(0, 0, targetImage.getWidth(), targetImage.getHeight());
    BufferedImage img = null;

    if (bgImg != null) {
      // load background image
      if (bgImg == cachedFile) {
        // Same File object as last time: reuse the cached, already scaled image.
        img = cachedImage;
      } else {
        try {
          int imageDimensions[] = ImageScaler.getDimensions(bgImg);
          // Scaled to cover the output, then by the preview scale; on failure the background is
          // dropped and the error printed.
          img = ImageScaler.toBufferedImage(ImageScaler.loadScaled(bgImg,
                            Math.max(((double)size[0])/imageDimensions[0],
                                     ((double)size[1])/imageDimensions[1])*previewScale,
                            Integer.MAX_VALUE), bgImg);
          cachedFile = bgImg;
          cachedImage = img;
        } catch (Exception e) {
          e.printStackTrace();
          img = null;
          cachedImage = null;
        }
      }
      if (img != null)
        g.drawImage(img, (int) Math.round(targetImage.getWidth()/2.0 - (double) img.getWidth()/2.0),
                         (int) Math.round(targetImage.getHeight()/2.0 - (double) img.getHeight()/2.0),
                         img.getWidth(), img.getHeight(), null);
    }
    
    // Each placed slot is drawn as a light rectangle with a gray border, rotated by minus its
    // angle about its scaled center, in the same order render uses.
    Color innerColor = new Color(0.95f, 0.95f, 0.95f);
    int p;
    for (int i = 0; i < positions.length; i++) {
      if (progressBar != null) progressBar.setValue(i);
      p = order[i];
      if (!placed[p]) continue;
      int index = selected[p];
      
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setTransform(new AffineTransform());
      g.rotate(-angles[p], positions[p][0]*previewScale, positions[p][1]*previewScale);
      // Inset by one pixel on each side and at least 2 pixels: a 100-pixel side at scale 0.5
      // becomes 48 wide, starting 24 pixels left of the center.
      coord[2] = (int) Math.max(Math.round(sizes[index][0]*previewScale - 2), 2);
      coord[3] = (int) Math.max(Math.round(sizes[index][1]*previewScale - 2), 2);
      coord[4] = (int) Math.round(positions[p][0]*previewScale - sizes[index][0]*previewScale/2.0 + 1);
      coord[5] = (int) Math.round(positions[p][1]*previewScale - sizes[index][1]*previewScale/2.0 + 1);
      g.setPaint(innerColor);
      g.fillRect(coord[4], coord[5], coord[2], coord[3]);
      g.setPaint(Color.GRAY);
      g.drawRect(coord[4], coord[5], coord[2], coord[3]);
    }

    // Reset the rotation before drawing the frame.
    g.setTransform(new AffineTransform());  
    g.setPaint(BackgroundPaints.getBorderPaint(preview.getParent()));
    g.drawRect(0, 0, targetImage.getWidth()-1, targetImage.getHeight()-1);
  
    return targetImage;
  }

  // RENDERING ROUTINES
  
  /**
   * Draws the image with its margin and a soft drop shadow, rotated by the given angle.
   * 
   * @param img   item image
   * @param angle rotation in radians
   * @return rotated image with shadow
   */
  public final BufferedImage applyShadow (BufferedImage img, double angle) {
    int coord[] = new int[2];
    // Item size with margin, before the blur padding.
    coord[0] = img.getWidth()+(margin<<1);
    coord[1] = img.getHeight()+(margin<<1);

    // shadow rectangle whose edges fade out according to the kernel CDF
    int shadowOpacity = (int) Math.round(191.25);
    // Shadow canvas: the box padded by kernel.length-1, which is 2*blurRadius, on each axis; the
    // fully opaque part starts after that padding.
    int w = coord[0]+kernel.length-1;
    int h = coord[1]+kernel.length-1;
    BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g;
    g = shadow.createGraphics();
    // Black, with only an alpha value set.
    g.setColor(new Color(shadowOpacity<<24, true));
    g.fillRect(kernel.length-1, kernel.length-1, coord[0]-kernel.length+1, coord[1]-kernel.length+1);
    // Direct pixel access: TYPE_INT_ARGB is backed by a DataBufferInt with one int per pixel,
    // row-major with row width w.
    int rgb[] = ((DataBufferInt) shadow.getRaster().getDataBuffer()).getData();
    // edges
    for (int x = 0; x < kernelCdf.length-1; x++) {
      // Edge alpha for padding column x follows the last row of kernelCdf, the share of kernel
      // weight in columns up to x, so the edge fades in like a blurred border; the same value goes
      // to the mirrored column and to the top and bottom rows.
      int val = Math.round(shadowOpacity * kernelCdf[kernelCdf.length-1][x])<<24;
      for (int y = kernel.length-1; y <= h-kernel.length; y++) {
        rgb[y*w+x] = val;
        rgb[y*w+w-x-1] = val;
      }
      for (int y = kernel.length-1; y <= w-kernel.length; y++) {
        rgb[x*w+y] = val;
        rgb[(h-x-1)*w+y] = val;
      }
    }
    // corners
    for (int x = 0; x < kernelCdf[0].length; x++)
      for (int y = 0; y < kernelCdf.length; y++)
        rgb[y*w+x] = Math.round(kernelCdf[y][x]*shadowOpacity)<<24;
    // Corners take the two-dimensional kernelCdf: this loop mirrors it into the bottom-left
    // corner, and the next ones into the top-right and bottom-right corners.
    for (int x = 0; x < kernelCdf[0].length; x++)
      for (int y = 0; y < kernelCdf.length; y++)
        rgb[(h-y-1)*w+x] = Math.round(kernelCdf[y][x]*shadowOpacity)<<24;
    for (int x = 0; x < kernelCdf[0].length; x++)
      for (int y = 0; y < kernelCdf.length; y++)
        rgb[y*w+w-x-1] = Math.round(kernelCdf[y][x]*shadowOpacity)<<24;
    for (int x = 0; x < kernelCdf[0].length; x++)
      for (int y = 0; y < kernelCdf.length; y++)
        rgb[(h-y-1)*w+w-x-1] = Math.round(kernelCdf[y][x]*shadowOpacity)<<24;

    // bounding box of the rotated shadow
    coord[0] = shadow.getWidth();
    coord[1] = shadow.getHeight();
    // Bounding box of the shadow canvas after rotation by angle, computed as in the single-item
    // case of layout.
    double rotatedHyp = Math.sqrt(coord[0]*coord[0]+coord[1]*coord[1])/2.0;
    double rotatedAngleA = Math.atan(((double) coord[1])/ coord[0]);
    double rotatedAngleB = Math.PI - rotatedAngleA;
    int cutHeight = (int) Math.ceil(rotatedHyp*2*Math.max(Math.abs(Math.sin(rotatedAngleA + angle)),
                        Math.abs(Math.sin(rotatedAngleB + angle))));
    int cutWidth = (int) Math.ceil(rotatedHyp*2*Math.max(Math.abs(Math.cos(rotatedAngleA + angle)),
                        Math.abs(Math.cos(rotatedAngleB + angle))));
    
    BufferedImage cut = new BufferedImage(cutWidth, cutHeight, BufferedImage.TYPE_INT_ARGB);
    g = cut.createGraphics();
    // Transparent start, so only the shadow and the item leave pixels.
    g.setColor(new Color(1.0f, 1.0f, 1.0f, 0.0f));
    g.fillRect(0, 0, cut.getWidth(), cut.getHeight());
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Top-left corner of the unrotated shadow canvas, centered in the cut.
    coord[0] = (int) Math.round(cutWidth/2.0 - shadow.getWidth()/2.0);
    coord[1] = (int) Math.round(cutHeight/2.0 - shadow.getHeight()/2.0);
    // The shadow is drawn rotated about the cut's center; with shadowAligned set, no shadow image
    // is drawn.
    if (!shadowAligned) {
      g.rotate(-angle, Math.round(cutWidth/2.0), Math.round(cutHeight/2.0));
      g.drawImage(shadow, coord[0], coord[1],
                                  shadow.getWidth(), shadow.getHeight(), null);
      g.setTransform(new AffineTransform());
    }
    // The item rotates about a point shifted back by the shadow offset, so the shadow shows
    // shadowOffset pixels right of and below the item in output coordinates, whatever the angle.
    g.rotate(-angle, Math.round(cutWidth/2.0) - shadowOffset[0],
             Math.round(cutHeight/2.0) - shadowOffset[1]);
    // Margin band in the margin color, placed inside the blur padding.
    if (margin > 0) {
      g.setPaint(background);
      g.fillRect(coord[0]+blurRadius-shadowOffset[0],
                 coord[1]+blurRadius-shadowOffset[1],
                  img.getWidth()+(margin<<1), img.getHeight()+(margin<<1));
    }
    // The image is copied onto a canvas 2 pixels larger per side (1 with a one-pixel margin),
    // filled with the margin color or with transparency when there is no margin, so the
    // interpolated edge pixels of the rotated image mix with that fill.
    int exMargin = 2;
    if (margin == 1) exMargin = 1;
    BufferedImage exImg = new BufferedImage(img.getWidth()+(exMargin<<1),
      img.getHeight()+(exMargin<<1), BufferedImage.TYPE_INT_ARGB);
    Graphics2D eg = exImg.createGraphics();
    if (margin > 0)
      eg.setColor(background);
    else {
      eg.setColor(new Color(0.25f, 0.25f, 0.25f, 0.0f));
    }
    eg.fillRect(0, 0, exImg.getWidth(), exImg.getHeight());
    eg.drawImage(img, exMargin, exMargin, img.getWidth(), img.getHeight(), null);
    eg.dispose();
    // Offset so the image pixels start margin pixels inside the margin band.
    g.drawImage(exImg, coord[0]+blurRadius-exMargin-shadowOffset[0]+margin,
                       coord[1]+blurRadius-exMargin-shadowOffset[1]+margin,
                       exImg.getWidth(), exImg.getHeight(), null);
    // The result is the rotated bounding box, larger than the item because of the rotation and the
    // blur padding.
    return cut;
  }

  /**
   * Also wakes render if it is waiting for a result, so it sees the cancel.
   */
  public final void setCancelled (boolean cancelled) {
    this.cancelled = cancelled;
    if (cancelled) synchronized(pendingResults) {
      pendingResults.notifyAll();
    }
  }
  
  /**
   * layout reads this only when it loads items, which happens on its first call.
   */
  public final void setThreadCount (int threadCount) {
    this.threadCount = threadCount;
  }

  /**
   * When on, relax redraws the preview label on every iteration.
   */
  public final void setLivePreview (boolean livePreview) {
    this.livePreview = livePreview;
  }
  
  // GET/SET
  
  public final void setBackgroundColor(Color bgColor){
    this.background = bgColor;
  }
  
  public final boolean isCancelled () {
    return cancelled;
  }
  
  public final int getWidth () {
    return size[0];
  }
  
  public final int getHeight2 () {
    return size[1];
  }

  /**
   * After layout this is the count layout settled on, not the requested one.
   */
  public final int getPlacedCount () {
    return this.itemCount;
  }
  
  public final boolean hasFailures () {
    if (!failures.isEmpty()) return true; else return false;    
  }

  public final ArrayList getFailures () {
    return failures;
  }
}
