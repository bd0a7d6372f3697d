package unnamed;

/**
 * Base class for all layout types.
 */
public abstract class Layout {
  
  /** Size of layout */
  int[] size;
  
  /**
   * Computes the optimal shape scale for a given output size.
   * 
   * @param size - size of the layout in pixels
   * @param shapeSize - size of the shape
   * @param count - desired count
   * @param scaleFactor - affine scale
   * @return shape scale to generate output density
   */
  public abstract double computeScale(int[] size, double[] shapeSize,
        int count, double scaleFactor);
  
  /**
   * Binds the layout to an output size.
   * 
   * @param size - final size of the canvas in pixels
   * @param shapeSize - size of the shape
   */
  public void setSize(int[] size, double[] shapeSize) {
    // Stores the caller's array itself, not a copy. ImageLayout.placeShape reads size[0] and
    // size[1] as canvas bounds, so this or fit() must run before shapes are placed. Later changes
    // the caller makes to the array are seen here too.
    this.size = size;
  }
  
  /**
   * Fits the layout to achieve a given aspect ratio.
   * 
   * @param ar - desired aspect ratio
   * @param shapeSize - size of the shape
   * @param count - number of shapes
   * @param scaleFactor - affine scale
   */
  public abstract void fit(double ar, double[] shapeSize, int count, double scaleFactor);
  
  /**
   * Estimates how many shapes the layout holds.
   * 
   * @param size - size of output image
   * @param shapeSize - size of shape being rendered
   * @param scaleFactor - affine scale
   * @return estimated number of shapes
   */
  public abstract int countShapes(int[] size, double[] shapeSize, double scaleFactor);
  
  /**
   * Places an object according to the layout.
   * 
   * @param position - shape position (in)
   *                   mapped shape position (out)
   * @param origin - top-left of shape position
   * @param size - rendered shape size in pixels
   * @param erodingSize - erosion radius in pixels
   * @param shapeSize - shape size
   * @return optimizer count (if applicable)
   */
  public abstract int placeShape(double[] position, double[] origin, 
        int[] size, int[] erodingSize, double[] shapeSize);
  
  /**
   * Generates a set of sample points according to a layout.
   * 
   * @param count - number of samples to generate
   * @return sample points
   */
  public abstract double[][] samplePoints(int count);
  
  /**
   * Equality operator.
   * 
   * @param obj - object to compare to
   * @return whether both this and obj are equivalent
   */
  @Override public abstract boolean equals(Object obj);
}
