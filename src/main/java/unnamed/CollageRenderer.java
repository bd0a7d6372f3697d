/*
 * Lays out a set of image files as tilted, bordered tiles on one canvas, then draws them, and can
 * also write the collage as PSD layers. The methods must run in order. prepare reads each image's
 * size, draws a random tilt, pads and scales the sizes, and gets the canvas size, starting centres
 * and a random draw order from the Layout solver. optimize then moves the centres apart over
 * repeated passes until a spread cost settles. render starts one ImageLoaderTask per thread with a
 * reference to this renderer and waits on the shared results set for each index in turn.
 * renderPreview draws plain outlines of the same layout, and applyShadow builds one tilted tile
 * with its border and drop shadow. The cancelled flag, together with notifyAll on results, stops
 * prepare, optimize and render early.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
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
 * Handles collage optimization and rendering.
 */
public final class CollageRenderer {

	/**
	 * Sizes the canvas, samples starting centres, counts shapes and constrains each move in
	 * optimize.
	 */
	private Layout solver;

	/**
	 * Width then height in pixels. It may be null before prepare, which then replaces it with
	 * solver.size.
	 */
	int canvasSize[];
	
	/**
	 * A positive value is an exact tile count, -1 means one tile per file, and -2 lets the solver
	 * choose the count in prepare.
	 */
	int targetCount; 
	private double spacing; 
	/**
	 * When set, each image is scaled so its longer side equals targetSize. Otherwise every image
	 * shares one factor taken from the largest side of any file.
	 */
	boolean uniformScale; 
	/**
	 * A negative value asks prepare to size tiles automatically through solver.computeScale.
	 */
	int targetSize;
	/**
	 * Border width in pixels on every side, equal to borderRatio times targetSize and at least 1
	 * when borderRatio is positive.
	 */
	private int padding;
	double scale;
	private double borderRatio = 1.0 / 30;
	
	int quality = 3;
	
	/**
	 * Padded tile width and height, index-aligned with files and angles.
	 */
	private int sizes[][];
	
	/**
	 * Tilts come from a normal with sigma maxAngle/2 and are redrawn until they lie within
	 * ±maxAngle, which is ±60 degrees.
	 */
	private double maxAngle = Math.PI / 3, angleSigma = maxAngle / 2;
	
	/**
	 * Tilt of each tile in radians, including the EXIF correction applied in prepare.
	 */
	double angles[];
	private double aspectRatio;

	File files[];
	
	/**
	 * Tile centres in canvas pixels, set by solver.samplePoints and moved by optimize.
	 */
	double positions[][]; 
	
	/**
	 * Draw order: step i of render and renderPreview draws shape order[i].
	 */
	int order[]; 
	
	/**
	 * Mean line length through a tile's centre along its tilt and across it, as computed in
	 * prepare.
	 */
	private double meanShapeSize[]; 
	private boolean randomStart;

	boolean livePreview = false;

	private float flatKernel[], shadowKernel[][], shadowKernelSums[][];

	/**
	 * Shared with the loader threads and also used as the monitor for wait and notifyAll in render
	 * and setCancelled.
	 */
	TreeSet results = new TreeSet<>();

	/**
	 * Half width and half height of each tilted tile's axis-aligned bounding box, used to keep
	 * centres inside the canvas.
	 */
	private double halfExtents[][]; 

	public Color borderColor = new Color(0.95f, 0.95f, 0.95f);

	/**
	 * Background photo cache for renderPreview, matched by reference identity of the File, so an
	 * equal but distinct File object loads it again.
	 */
	private File cachedFile = null;

	private BufferedImage cachedImage = null;

	/**
	 * Stores the settings unchanged. The worker and thread counts both equal the number of
	 * available processors.
	 */
	public CollageRenderer(Layout solver, int[] canvasSize, double aspectRatio, int targetSize, int targetCount,
						   double spacing, double borderRatio, boolean randomStart, boolean uniformScale) {

		this.solver = solver;
		this.canvasSize = canvasSize;
		this.aspectRatio = aspectRatio;
		this.targetSize = targetSize;
		this.targetCount = targetCount;
		this.spacing = spacing;
		this.borderRatio = borderRatio;
		this.randomStart = randomStart;
		this.uniformScale = uniformScale;

		threadCount = Runtime.getRuntime().availableProcessors();
		workerCount = threadCount;
	}

	/**
	 * Fills files, sizes, angles, positions and order for optimize and render. It must be called
	 * before either of them, and a cancel returns with these fields only partly set.
	 */
	public final void prepare(File[] files, int[] orientations, JLabel scaleLabel) {

		cancelled = false;

		// A missing or mismatched orientation array counts as zero correction for every file.
		if (orientations == null || orientations.length != files.length) {
			orientations = new int[files.length];
			Arrays.fill(orientations, 0);
		}

		// Repeats full passes over the files target/total times, then fills the rest from a random
		// permutation. For example, 3 files with target 7 give 0,1,2,0,1,2 and then one random
		// index.
		if (targetCount > 0) {
			int total = files.length;
			int target = targetCount;
			int[] newOrder = null;

			if (target > 0) {
				newOrder = new int[target];
				int p = 0;
				for (int r = 0; r < target / total; r++)
					for (int i = 0; i < total; i++)
						newOrder[p++] = i;
				if (target > p) {
					int[] perm = randomPermutation(total);
					for (int i = 0, j = p; j < target; i++, j++)
						newOrder[j] = perm[i];
				}
			}

			this.files = new File[newOrder.length];
			int[] newOrientations = new int[newOrder.length];
			for (int k = 0; k < newOrder.length; k++) {
				this.files[k] = files[newOrder[k]];
				newOrientations[k] = orientations[newOrder[k]];
			}
			orientations = newOrientations;
		} else {
			this.files = files;
			if (targetCount == -1) targetCount = this.files.length;
		}

		if (scaleLabel != null) { scaleLabel.setText("Initializing"); }

		sizes = new int[this.files.length][2];
		angles = new double[this.files.length];

		int[] rotations = new int[this.files.length];
		int maxSize = -1;

		Random rnd = new Random();

		for (int i = 0; i < this.files.length; i++) {

			// Rejection sampling keeps the tilt inside ±maxAngle.
			do {
				angles[i] = rnd.nextGaussian() * angleSigma;
			} while (Math.abs(angles[i]) > maxAngle);

			try {
				// maxSize ends as the largest width or height over all readable files.
				int[] dims = ImageUtils.readImageSize(this.files[i]);
				sizes[i][0] = dims[0];
				sizes[i][1] = dims[1];
				if (sizes[i][0] > maxSize) {
					maxSize = sizes[i][0];
				}
				if (sizes[i][1] > maxSize) {
					maxSize = sizes[i][1];
				}

				// The EXIF orientation minus the requested orientation is treated as degrees and
				// folded into the tilt as radians.
				rotations[i] = ExifOrientationReader.getExifOrientation(this.files[i]) - orientations[i];

				angles[i] -= rotations[i] * Math.PI / 180;

			} catch (IOException e) {
				// An unreadable file keeps a zero size, is left out below, and skips the cancel
				// check for that step.
				e.printStackTrace();
				sizes[i][0] = 0;
				sizes[i][1] = 0;
				continue;
			}

			if (cancelled) {
				return;
			}
		}

		// Unreadable files leave the layout, so no zero-size slot is optimized or rendered.
		int readable = 0;
		File[] readableFiles = new File[this.files.length];
		for (int i = 0; i < this.files.length; i++) {
			if (sizes[i][0] > 0 && sizes[i][1] > 0) {
				readableFiles[readable] = this.files[i];
				sizes[readable] = sizes[i];
				angles[readable] = angles[i];
				rotations[readable++] = rotations[i];
			}
		}
		this.files = Arrays.copyOf(readableFiles, readable);
		sizes = Arrays.copyOf(sizes, readable);
		angles = Arrays.copyOf(angles, readable);
		rotations = Arrays.copyOf(rotations, readable);
		// An exact target count shrinks to the number of readable files.
		if (targetCount > 0) targetCount = readable;

		boolean autoSize = false;

		// Auto mode starts at native size and rescales below once the solver has given a factor.
		if (targetSize < 0) {
			scale = 1;
			targetSize = maxSize;
			autoSize = true;
		} else {
			// For example, targetSize 500 with a largest side of 4000 gives scale 0.125 for every
			// image.
			scale = (double)targetSize / maxSize;
		}

		// For example, a ratio of 1/30 with targetSize 600 gives 20 pixels of border per side.
		padding = (int)Math.round(borderRatio * targetSize);
		if (borderRatio > 0) padding = Math.max(padding, 1);

		if (uniformScale) {
			for (int i = 0; i < this.files.length; i++) {
				// For example, a 4000×3000 image with targetSize 600 becomes 600×450, and 640×490
				// after 20 pixels of padding.
				double scaled = (double)targetSize / Math.max(sizes[i][0], sizes[i][1]);
				sizes[i][0] = (int)Math.round(scaled * sizes[i][0]);
				sizes[i][1] = (int)Math.round(scaled * sizes[i][1]);

				sizes[i][0] += padding << 1;
				sizes[i][1] += padding << 1;
			}
		} else {
			for (int i = 0; i < this.files.length; i++) {
				sizes[i][0] = (int)Math.round(scale * sizes[i][0]);
				sizes[i][1] = (int)Math.round(scale * sizes[i][1]);

				sizes[i][0] += padding << 1;
				sizes[i][1] += padding << 1;
			}
		}

		// Sums, per image, the length of the line through the padded rectangle's center at its
		// tilt angle (meanShapeSize[0]) and at the tilt plus 90 degrees (meanShapeSize[1]). The sums
		// are then averaged. For a 400×300 box at angle 0, this gives 400 and 300.
		double[][] lims = new double[3][2];
		meanShapeSize = new double[]{0, 0};

		for (int i = 0; i < this.files.length; i++) {

			// ang is the corner angle of the padded box, and the three lims ranges bound the
			// directions whose line leaves through a given pair of edges.
			double ang = Math.atan((double)sizes[i][1] / sizes[i][0]);
			lims[0][0] = -ang;
			lims[0][1] = ang;
			lims[1][0] = ang;
			lims[1][1] = -ang + Math.PI;
			lims[2][0] = ang - Math.PI;
			lims[2][1] = -ang;

			double b, A, theta = angles[i];

			// Normalizes theta into (-π, π] so it can be tested against the fixed sector ranges.
			while (theta > Math.PI)
				theta -= 2 * Math.PI;
			while (theta < -Math.PI) {
				theta += 2 * Math.PI;
			}
			// Sector 0 crosses the left and right sides (b = 0, width A). Sectors 1 and 2 cross
			// top and bottom (b = ±π/2, height A). The leftover band near ±π crosses the sides
			// again with b = ±π, so cos(theta - b) stays positive.
			if (lims[0][0] <= theta && theta < lims[0][1]) {
				b = lims[0][0] + lims[0][1];
				b /= 2;
				A = (double)sizes[i][0];
			} else {
				if (lims[1][0] <= theta && theta < lims[1][1]) {
					b = lims[1][0] + lims[1][1];
					b /= 2;
					A = (double)sizes[i][1];
				} else {
					if (lims[2][0] <= theta && theta < lims[2][1]) {
						b = lims[2][0] + lims[2][1];
						b /= 2;
						A = (double)sizes[i][1];
					} else {
						if (theta < 0) {
							b = -Math.PI;
						} else {
							b = Math.PI;
						}
						A = (double)sizes[i][0];
					}
				}
			}
			meanShapeSize[0] += A / Math.cos(theta - b);

			// Same test for the perpendicular direction, a quarter turn further.
			theta = angles[i] + (Math.PI / 2);
			while (theta > Math.PI) {
				theta -= 2 * Math.PI;
			}
			while (theta < -Math.PI) {
				theta += 2 * Math.PI;
			}
			if (lims[0][0] <= theta && theta < lims[0][1]) {
				b = lims[0][0] + lims[0][1];
				b /= 2;
				A = (double)sizes[i][0];
			} else {
				if (lims[1][0] <= theta && theta < lims[1][1]) {
					b = lims[1][0] + lims[1][1];
					b /= 2;
					A = (double)sizes[i][1];
				} else {
					if (lims[2][0] <= theta && theta < lims[2][1]) {
						b = lims[2][0] + lims[2][1];
						b /= 2;
						A = (double)sizes[i][1];
					} else {
						if (theta < 0) {
							b = -Math.PI;
						} else {
							b = Math.PI;
						}
						A = (double)sizes[i][0];
					}
				}
			}
			meanShapeSize[1] += A / Math.cos(theta - b);
		}

		meanShapeSize[0] /= this.files.length;
		meanShapeSize[1] /= this.files.length;

		// Strips the old padding, scales the bare image by the solver's factor, then pads again
		// with a border recomputed from the new targetSize.
		if (autoSize) {
			double sc = solver.computeScale(canvasSize, meanShapeSize, targetCount, spacing);

			meanShapeSize[0] *= sc;
			meanShapeSize[1] *= sc;

			targetSize = (int)(targetSize * sc);
			scale *= sc;

			int old_padding = padding;
			padding = (int)Math.round(borderRatio * targetSize);

			if (borderRatio > 0) padding = Math.max(padding, 1);

			for (int i = 0; i < this.files.length; i++) {

				sizes[i][0] -= old_padding << 1;
				sizes[i][1] -= old_padding << 1;
				sizes[i][0] = (int)Math.round(sizes[i][0] * sc);
				sizes[i][1] = (int)Math.round(sizes[i][1] * sc);
				sizes[i][0] += padding << 1;
				sizes[i][1] += padding << 1;
			}
		}

		// Integer division comes before rounding. For example, targetSize 600 with padding 20
		// gives 640/50 = 12, so the kernel is 25×25.
		int blurRadius = Math.max(Math.round(((targetSize + 2 * padding) / 50)), 1);
		shadowKernel = new float[(blurRadius << 1) + 1][(blurRadius << 1) + 1];
		shadowKernelSums = new float[(blurRadius << 1) + 1][(blurRadius << 1) + 1];
		// sigma ends as twice the radius and divides 2·(i²+j²), so it acts as a variance. For
		// radius 12 the weights are exp(-(i²+j²)/48).
		double sigma = blurRadius;
		sigma *= 2;
		float sum = 0;
		for (int i = -blurRadius; i <= blurRadius; i++) {
			for (int j = -blurRadius; j <= blurRadius; j++) {
				shadowKernel[i + blurRadius][j + blurRadius] = (float)Math.exp(-(i * i + j * j) / 2.0 / sigma);
				sum += shadowKernel[i + blurRadius][j + blurRadius];
			}
		}
		// After normalizing, each cell of shadowKernelSums holds the kernel sum over rows 0..i and
		// columns 0..j. The last row and last column therefore rise to 1.
		for (int i = 0; i < shadowKernel.length; i++) {
			for (int j = 0; j < shadowKernel[0].length; j++) {
				shadowKernel[i][j] /= sum;

				// summed-area table of the kernel
				shadowKernelSums[i][j] = shadowKernel[i][j];
				if (i > 0)
					shadowKernelSums[i][j] += shadowKernelSums[i - 1][j];
				if (j > 0)
					shadowKernelSums[i][j] += shadowKernelSums[i][j - 1];
				if (i > 0 && j > 0)
					shadowKernelSums[i][j] -= shadowKernelSums[i - 1][j - 1];
			}
		}

		// Holds the same Gaussian weights flattened row by row and normalized on their own.
		flatKernel = new float[(int)Math.pow((blurRadius << 1) + 1, 2)];
		sum = 0;
		int ind = 0;
		for (int i = -blurRadius; i <= blurRadius; i++) {
			for (int j = -blurRadius; j <= blurRadius; j++) {
				flatKernel[ind] = (float)Math.exp(-(i * i + j * j) / 2.0 / sigma);
				sum += flatKernel[ind];
				ind++;
			}
		}
		for (int i = 0; i < flatKernel.length; i++) {
			flatKernel[i] /= sum;
		}

		// A single tile with no given canvas gets a canvas just large enough for its padded box
		// plus the shadow margin, rotated by its tilt.
		if (canvasSize == null && targetCount == 1) {
			canvasSize = new int[2];
			int[] size = new int[]{sizes[0][0] + (int)Math.round(blurRadius / 2.0) + shadowKernel.length - 1,
					sizes[0][1] + (int)Math.round(blurRadius / 2.0) + shadowKernel.length - 1};
			// Corners of a box sit at angles cornerAngle and π−cornerAngle from its center. The rotated
			// height and width are the diameter times the larger |sin| and |cos| of those corner angles.
			double radius = Math.sqrt((size[0] * size[0] + size[1] * size[1])) / 2;
			double cornerAngle = Math.atan(size[1] / (double)size[0]), otherCornerAngle = Math.PI - cornerAngle;
			canvasSize[1] = (int)Math.ceil(2 * radius * Math.max(Math.abs(Math.sin(cornerAngle + angles[0])),
					Math.abs(Math.sin(otherCornerAngle + angles[0]))));
			canvasSize[0] = (int)Math.ceil(2 * radius * Math.max(Math.abs(Math.cos(cornerAngle + angles[0])),
					Math.abs(Math.cos(otherCornerAngle + angles[0]))));
		}

		// With no canvas the solver derives one from the aspect ratio, and the result is read back
		// from solver.size in both cases.
		if (canvasSize == null) {
			solver.fit(aspectRatio, meanShapeSize, targetCount, spacing);
		} else {
			solver.setSize(canvasSize, meanShapeSize);
		}

		canvasSize = solver.size;

		
		// Solver-chosen count: truncates the lists when fewer tiles fit, or repeats files the way
		// the exact-count branch does.
		if (targetCount == -2) {

			targetCount = solver.countShapes(canvasSize, meanShapeSize, spacing);
			if (targetCount <= 0) {
				targetCount = 1;
			}
			File[] nfiles = new File[targetCount];
			int[][] nsizes = new int[targetCount][2];
			double[] nangles = new double[targetCount];

			if (targetCount < this.files.length) {
				System.arraycopy(this.files, 0, nfiles, 0, targetCount);
				System.arraycopy(sizes, 0, nsizes, 0, targetCount);
				System.arraycopy(angles, 0, nangles, 0, targetCount);
			} else {
				// Repeated tiles reuse the source's size and EXIF rotation but draw a fresh random
				// tilt. Only the first angles.length entries keep their original tilts.
				int filled = 0;
				int[] nrotations = new int[targetCount];
				for (int r = 0; r < targetCount / this.files.length; r++) {
					System.arraycopy(this.files, 0, nfiles, filled, this.files.length);
					System.arraycopy(sizes, 0, nsizes, filled, sizes.length);
					System.arraycopy(rotations, 0, nrotations, filled, rotations.length);
					filled += this.files.length;
				}
				if (nfiles.length > filled) {
					int[] new_order = randomPermutation(this.files.length);
					for (int i = 0; i < (targetCount - filled); i++) {
						nfiles[filled + i] = this.files[new_order[i]];
						nsizes[filled + i] = sizes[new_order[i]];
						nrotations[filled + i] = rotations[new_order[i]];
					}
				}
				System.arraycopy(angles, 0, nangles, 0, angles.length);
				for (int i = angles.length; i < nangles.length; i++) {
					do {
						nangles[i] = rnd.nextGaussian() * angleSigma;
					} while (Math.abs(nangles[i]) > maxAngle);

					nangles[i] -= nrotations[i] * Math.PI / 180;
				}
			}

			this.files = nfiles;
			sizes = nsizes;
			angles = nangles;
		}

		
		// Starting centres come from the solver, one per tile.
		positions = solver.samplePoints(this.files.length);

		order = randomPermutation(this.files.length);
	}

	/**
	 * Fisher–Yates shuffle: position i swaps with a uniform j in [i, size). A size of 0 returns an
	 * empty array.
	 */
	private static int[] randomPermutation(int size) {

		Random rnd = new Random();
		int rp[] = new int[size], tmp;

		for (int i = 0; i < rp.length; i++) rp[i] = i;

		// j is reset to i on each step so the random offset counts from the current position.
		for (int i = 0, j = i; i < rp.length; i++, j = i) {
			j += rnd.nextInt(rp.length - i);
			tmp = rp[i];
			rp[i] = rp[j];
			rp[j] = tmp;
		}
		return rp;
	}

	int workerCount;

	private int threadCount;
	/**
	 * Reset to 0 by render before the loader threads start.
	 */
	int nextIndex;
	/**
	 * Cleared by render before loading and rethrown by it once set.
	 */
	OutOfMemoryError error;
	/**
	 * Volatile so the render and optimize loops see a cancel made on another thread.
	 */
	volatile boolean cancelled;

	/**
	 * Runs up to 250 passes. Each pass jitters every centre, pushes it away from the others by a
	 * density-weighted direction, lets the solver place it, and scores the layout. The loop stops
	 * early after two settled passes in a row. It returns the positions array, which is updated in
	 * place.
	 */
	public final double[][] optimize(JProgressBar pb, JLabel lbl, int size, Color bgcolor, File f) {

		double decay = 0.9, cost_old = 0;

		int lastBarValue = 10;
		double pb_scale = 0;
		long time_old = 0;

		if (pb != null) {
			pb.setValue(0);
			pb.setMaximum(100);
		}
		int n = sizes.length;

		// A single tile is simply centred.
		if (n == 1) {
			positions[0][0] = canvasSize[0] / 2;
			positions[0][1] = canvasSize[1] / 2;
			return positions;
		}

		// For example, 16 tiles give perSide 4, so maxOffset is 0.3 mean tile widths expressed as
		// a fraction of canvas width.
		double perSide = n < 10 ? Math.ceil(Math.sqrt(n)) : Math.sqrt(n);
		double maxOffset = ((int)perSide - 1) * 0.1 * meanShapeSize[0] / canvasSize[0];
		double meanOffset = maxOffset / 2.0;

		halfExtents = new double[n][2];
		double[][][] covs = new double[n][2][2];
		int[][] offsets = new int[n][2];

		double a, b, c, s;
		for (int i = 0; i < n; i++) {

			// Each tile is modelled as a 2D Gaussian with half sides a and b rotated by its tilt,
			// so the covariance is R·diag(a², b²)·Rᵀ.
			a = Math.ceil(sizes[i][0] / 2.0);
			b = Math.ceil(sizes[i][1] / 2.0);
			c = Math.cos(angles[i]);
			s = Math.sin(angles[i]);
			covs[i][0][0] = a * a * c * c + b * b * s * s;
			covs[i][0][1] = (a * a - b * b) * s * c;
			covs[i][1][0] = covs[i][0][1];
			covs[i][1][1] = a * a * s * s + b * b * c * c;
			// These are the largest x and y reach of the rotated corners (±a, ±b).
			halfExtents[i][0] = Math.max(Math.abs(a * c - b * s), Math.abs(a * c + b * s));
			halfExtents[i][1] = Math.max(Math.abs(a * s + b * c), Math.abs(a * s - b * c));

			// Random start: an exponential draw with mean meanOffset, redrawn above maxOffset and
			// scaled by each canvas side, becomes an offset passed to placeShape.
			if (randomStart) {
				double r;
				do {
					r = -Math.log(Math.random()) * meanOffset;
				} while (r > maxOffset);
				offsets[i][0] = (int)Math.round(canvasSize[0] * r);
				offsets[i][1] = (int)Math.round(canvasSize[1] * r);
			} else {
				offsets[i][0] = 0;
				offsets[i][1] = 0;
			}
		}

		// step starts at a fifth of the canvas's shorter side in tile units and shrinks by 2.5%
		// per pass, so it falls to about 8% after 100 passes. drift, the jitter sigma, shrinks by
		// 10% per pass.
		final double dw = Math.min(canvasSize[0] / (double)targetSize, canvasSize[1] / (double)targetSize);
		double step = dw / 5.0, stepDecay = 0.975;
		double drift = Math.max(meanShapeSize[0], meanShapeSize[1]) / 2;

		int settledPasses = 0;
		double grad[] = new double[2], delta[] = new double[2], ncovs[][] = new double[2][2], logDensity[] = new double[n],
				pushDirs[][] = new double[2][n], sums[] = new double[2], signs[] = new double[2], p[] = new double[2];

		
		Random rn = new Random();

		// minimum time between preview frames in milliseconds, shrinking each iteration
		double delay = 100.0;
		// Backdating the time lets the first preview frame show without a wait.
		time_old = System.currentTimeMillis() - (long)delay;

		for (int iter = 0; iter < 250; iter++) {

			if (livePreview && lbl != null) {

				BufferedImage img = renderPreview(size, bgcolor, f, null);

				// Sleeps only for whatever remains of the frame delay. The delay shrinks 5% per
				// pass, starting at 100, then 95 ms.
				if (iter > 0 && System.currentTimeMillis() - time_old < delay) {

					long wait = (long)(delay - (System.currentTimeMillis() - time_old));
					try {
						if (wait > 0) {
							Thread.sleep(wait);
						}
					} catch (InterruptedException ex) {
					}
				}

				time_old = System.currentTimeMillis();

				lbl.setIcon(new ImageIcon(img));
			}

			delay *= 0.95;

			// Positive corner codes returned by placeShape during this pass. A second shape given
			// a code already taken is moved to the canvas centre.
			ArrayList<Integer> occupied = new ArrayList<>();

			int rp[] = randomPermutation(n);

			for (int i = 0; i < n; i++) {

				int k = rp[i];

				// Gaussian jitter, clamped so the tile's bounding box stays on the canvas.
				positions[k][0] = Math.min(Math.max(positions[k][0] + rn.nextGaussian() * drift, halfExtents[k][0]),
						canvasSize[0] - halfExtents[k][0] - 1);
				positions[k][1] = Math.min(Math.max(positions[k][1] + rn.nextGaussian() * drift, halfExtents[k][1]),
						canvasSize[1] - halfExtents[k][1] - 1);

				grad[0] = 0;
				grad[1] = 0;

				for (int j = 0; j < n; j++) {

					if (k == j) {
						continue;
					}
					delta[0] = positions[k][0] - positions[j][0];
					delta[1] = positions[k][1] - positions[j][1];

					// a and b both evaluate the determinant of covs[j]. c is the quadratic form of
					// delta under ncovs, and logDensity[j] has the shape of a 2D Gaussian log
					// density.
					if (delta[0] != 0 || delta[1] != 0) {
						a = covs[j][0][0] * covs[j][1][1] - covs[j][0][1] * covs[j][1][0];
						b = -covs[j][0][1] * covs[j][0][1] + covs[j][0][0] * covs[j][1][1];
						ncovs[0][0] = covs[j][1][1] / b;
						ncovs[0][1] = covs[j][0][1] / b;
						ncovs[1][0] = ncovs[0][1];
						ncovs[1][1] = covs[j][0][0] / b;
						c = delta[0] * delta[0] * ncovs[0][0] + 2 * delta[0] * delta[1] * ncovs[0][1] +
								delta[1] * delta[1] * ncovs[1][1];
						logDensity[j] = -Math.log(2 * Math.PI * Math.sqrt(a)) - c / 2;

						p[0] = ncovs[0][0] * delta[0] + ncovs[0][1] * delta[1];
						p[1] = ncovs[1][0] * delta[0] + ncovs[1][1] * delta[1];

						double p_len = Math.sqrt(p[0] * p[0] + p[1] * p[1]);
						double dist_len = Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1]);
						// Each pushDirs column points along Σ⁻¹·d, away from j. Its length is |d|
						// divided by the square root of the Mahalanobis distance.
						c = 1 / Math.sqrt(c / dist_len / dist_len);
						pushDirs[0][j] = p[0] / p_len * c;
						pushDirs[1][j] = p[1] / p_len * c;
					}
				}

				// The shift c puts the largest weight at sqrt(Double.MAX_VALUE)/(n-1)², so the sum
				// of up to n-1 weights cannot overflow. For n = 5 the top weight is sqrt(MAX)/16.
				c = Double.NEGATIVE_INFINITY;

				for (int j = 0; j < logDensity.length; j++) {
					if (logDensity[j] > c && j != k) {
						c = logDensity[j];
					}
				}

				c -= Math.log(Double.MAX_VALUE) / 2;
				c += 2 * Math.log((logDensity.length - 1));

				b = 0;
				sums[0] = 0;
				sums[1] = 0;

				// grad becomes the weighted mean of the push directions, with weights
				// exp(logDensity[j]), worked out in log space.
				for (int j = 0; j < logDensity.length; j++) {
					if (j == k) {
						continue;
					}
					a = Math.exp(logDensity[j] - c);
					b += a;
					sums[0] += a * pushDirs[0][j];
					sums[1] += a * pushDirs[1][j];
				}

				double logSum = Math.log(b) + c;
				// Signs are kept apart because only magnitudes can be logged. A zero sum gives log
				// 0 = -∞, which turns into a zero step.
				signs[0] = Math.signum(sums[0]);
				signs[1] = Math.signum(sums[1]);
				sums[0] = Math.log(Math.abs(sums[0])) + c;
				sums[1] = Math.log(Math.abs(sums[1])) + c;
				grad[0] = signs[0] * Math.exp(sums[0] - logSum);
				grad[1] = signs[1] * Math.exp(sums[1] - logSum);
				grad[0] *= step;
				grad[1] *= step;

				positions[k][0] += grad[0];
				positions[k][1] += grad[1];

				// The solver may adjust the proposed centre and reports a corner code. Only a
				// positive code is tracked.
				int corner = solver.placeShape(positions[k], halfExtents[k], sizes[k], offsets[k], grad);

				if (corner > 0) {
					if (occupied.contains(new Integer(corner))) {
						positions[k][0] = canvasSize[0] / 2.0;
						positions[k][1] = canvasSize[1] / 2.0;
					} else {
						occupied.add(new Integer(corner));
					}
				}
			}

			step *= stepDecay;
			drift *= decay;

			// Cost: for each tile, the log of the summed densities of the other centres under that
			// tile's Gaussian, added over all tiles.
			double ent = 0;

			for (int i = 0; i < n; i++) {

				for (int j = 0; j < n; j++) {

					if (i == j) {
						continue;
					}

					delta[0] = positions[i][0] - positions[j][0];
					delta[1] = positions[i][1] - positions[j][1];

					a = covs[i][0][0] * covs[i][1][1] - covs[i][0][1] * covs[i][1][0];
					b = -covs[i][0][1] * covs[i][0][1] + covs[i][0][0] * covs[i][1][1];

					ncovs[0][0] = covs[i][1][1] / b;
					ncovs[0][1] = covs[i][0][1] / b;
					ncovs[1][0] = ncovs[0][1];
					ncovs[1][1] = covs[i][0][0] / b;

					c = delta[0] * delta[0] * ncovs[0][0] + 2 * delta[0] * delta[1] * ncovs[0][1] + delta[1] * delta[1] * ncovs[1][1];
					logDensity[j] = -Math.log(2 * Math.PI * Math.sqrt(a)) - c / 2;
				}

				ent += logSumExcluding(logDensity, i);
			}

			// Relative change in cost. At pass 0 cost_old is 0, which is why the pass count checks
			// below ignore that pass.
			double m = Math.abs((cost_old - ent) / cost_old);

			if (pb != null && iter > 0) {

				if (iter == 1) {
					// The log gap at pass 1 anchors the bar. Progress is 0 at that pass's change
					// and 100 once the change reaches 1e-5. For example, 1e-2 at pass 1 and 1e-4
					// now give 1 - ln(0.1)/ln(1e-3) ≈ 0.67, so 66.
					pb_scale = Math.log(1.0E-5 / m);
				}

				// The bar moves only on passes that lower the cost and never drops. A rise of ten
				// or more from the last computed value is shown one update late.
				if (ent < cost_old) {

					double progress = Math.floor((1 - Math.log(1.0E-5 / m) / pb_scale) * 100);

					int barValue = (int)Math.max(Math.min(progress, 100.0), pb.getValue());

					if (!(barValue - pb.getValue() < 10)) {

						if (barValue >= lastBarValue) {

							if (!(barValue - lastBarValue < 10)) {
								pb.setValue(lastBarValue);
							} else pb.setValue(barValue);
						}
					} else pb.setValue(barValue);
					lastBarValue = barValue;
				}
			}

			// From pass 10 onward, a relative change below 1e-5 counts as settled, and two settled
			// passes in a row end the loop.
			if (iter >= 10 && (m < 1.0E-5 || (ent <= cost_old && m < 1.0E-5 / 10))) {
				if (settledPasses == 1)
					break;
				settledPasses = 1;
			} else {
				settledPasses = 0;
			}
			cost_old = ent;

			// A cancel returns the current positions without filling the progress bar.
			if (cancelled) {
				return positions;
			}
		}

		if (pb != null) {
			pb.setValue(pb.getMaximum());
		}

		return positions;
	}

	/**
	 * Returns log Σ exp(z[i]) over every i except ex, shifted the same way as the inline sum in
	 * optimize. The count term only moves the shift c, which is added back, so it changes overflow
	 * headroom but not the value.
	 */
	private static double logSumExcluding(double[] z, int ex) {
		double c = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < z.length; i++) {
			if (z[i] > c && i != ex) {
				c = z[i];
			}
		}
		c -= Math.log(Double.MAX_VALUE) / 2;
		c += 2 * Math.log((z.length + (ex > 0 ? 0 : -1)));
		double sum = 0;
		for (int i = 0; i < z.length; i++) {
			if (i == ex) {
				continue;
			}
			sum += Math.exp(z[i] - c);
		}
		return Math.log(sum) + c;
	}

	/**
	 * Draws the background, then each loaded tile in draw order, onto one image. When a PSD path
	 * is given, each piece is also written as a full-size layer. Throws the loaders'
	 * OutOfMemoryError if one is recorded.
	 */
	public final BufferedImage render(Color bgColor, Color fgColor, File ovlFile, JProgressBar pb, String psdOutputPath, int psdMaxSize) throws IOException {

		borderColor = fgColor;

		if (pb != null) {
			pb.setValue(0);
			pb.setMaximum(Math.max(positions.length - 1, 1));
		}

		// Layer count: one per tile, plus one for a background photo. An opaque background colour
		// is passed to the writer instead of taking a layer.
		PsdWriter psd = null;
		if (psdOutputPath != null && psdOutputPath.length() > 0) {
			try {
				if (ovlFile != null) {
					psd = new PsdWriter(psdOutputPath, canvasSize[0], canvasSize[1], positions.length + 1);
				} else if (bgColor.getAlpha() < 255) {
					psd = new PsdWriter(psdOutputPath, canvasSize[0], canvasSize[1], positions.length);
				} else {
					psd = new PsdWriter(psdOutputPath, canvasSize[0], canvasSize[1], positions.length, bgColor);
				}
			} catch (IOException e) {
				throw new IOException("Error creating PSD file: " + e);
			}
		}

		// With a PSD the raster is shrunk so its longer side is at most psdMaxSize. For example,
		// 8000×6000 with 2000 gives 0.25 and a 2000×1500 image, while layers stay full size.
		double psdScale = 1.0;
		if (psd != null) {
			psdScale = Math.min((double)psdMaxSize / Math.max(canvasSize[0], canvasSize[1]), 1.0);
		}

		BufferedImage result;
		if (bgColor.getAlpha() < 255) {
			result = new BufferedImage((int)Math.round(canvasSize[0] * psdScale),
					(int)Math.round(canvasSize[1] * psdScale), BufferedImage.TYPE_INT_ARGB);
		} else {
			result = new BufferedImage((int)Math.round(canvasSize[0] * psdScale),
					(int)Math.round(canvasSize[1] * psdScale), BufferedImage.TYPE_INT_RGB);
		}

		Graphics2D render = result.createGraphics();
		render.setPaint(bgColor);
		render.fillRect(0, 0, result.getWidth(), result.getHeight());

		if (ovlFile != null) {
			// A background photo that cannot be read is skipped; a PSD write error ends the render.
			IOException psdError = null;
			try {
				// The background photo is scaled to cover the canvas and centred. For example, a
				// 2000×2000 photo on 4000×3000 is scaled by 2, and its top and bottom fall
				// outside.
				int[] ovlSize = ImageUtils.readOrientedSize(ovlFile);
				BufferedImage ovlImg = ImageUtils.applyExifRotation(
						ImageUtils.loadImageScaled(ovlFile, Math.max((double)canvasSize[0] / ovlSize[0], (double)canvasSize[1] / ovlSize[1]), quality),
						ovlFile);

				if (psd != null) {
					try {
						psd.addLayer(ovlImg, (int)Math.round(canvasSize[0] / 2.0 - ovlImg.getWidth() / 2.0),
								(int)Math.round(canvasSize[1] / 2.0 - ovlImg.getHeight() / 2.0));
					} catch (IOException e) {
						psdError = new IOException("Error writing PSD file: " + e);
						throw psdError;
					}
					ovlImg = ImageUtils.scaleImage(ovlImg, psdScale);
				}

				render.drawImage(ovlImg, (int)Math.round(result.getWidth() / 2.0 - ovlImg.getWidth() / 2.0),
						(int)Math.round(result.getHeight() / 2.0 - ovlImg.getHeight() / 2.0), null);
			} catch (IOException e) {
				// Only the PSD failure, recognised by identity, leaves the method. A background
				// read failure is logged and drawing goes on.
				if (e == psdError) throw psdError;
				e.printStackTrace();
			}
		}

		BufferedImage img = null;
		int[] p = new int[2];

		// Shared state is reset before any loader thread starts.
		results.clear();
		nextIndex = 0;
		error = null;

		for (int t = 0; t < threadCount; t++) {
			ImageLoaderTask task = new ImageLoaderTask(this, t);
			(new Thread(task)).start();
		}

		for (int i = 0; i < positions.length; i++) {

			if (pb != null) {
				pb.setValue(i);
			}

			// Waits under the results monitor until the first entry carries index i. After taking
			// it, wakes every thread waiting on results. A cancel or a recorded error breaks the
			// wait.
			while (true) {
				if (cancelled || error != null) {
					break;
				}

				synchronized (results) {

					if (!results.isEmpty() && ((IndexedImage)results.first()).index == i) {
						img = ((IndexedImage)results.first()).image;
						results.remove(results.first());

						results.notifyAll();

						break;
					}
					try {
						results.wait();
					} catch (InterruptedException ex) {}
				}
			}

			// The PSD is finished before leaving so the file is closed. A recorded error is then
			// thrown; a plain cancel returns the partial image.
			if (cancelled || error != null) {
				if (psd != null) {
					try {
						psd.finish();
					} catch (IOException e) {
						throw new IOException("Error closing PSD file: " + e);
					}
				}
				if (error != null) {
					throw error;
				}
				return result;
			}

			// The i-th loaded image is placed at the centre of shape order[i], clamped so the
			// whole image stays on the canvas.
			int k = order[i];
			p[0] = (int)Math.min(Math.max(Math.round(positions[k][0]), img.getWidth() / 2), canvasSize[0] - img.getWidth() / 2 - 1);

			p[1] = (int)Math.min(Math.max(Math.round(positions[k][1]), img.getHeight() / 2), canvasSize[1] - img.getHeight() / 2 - 1);

			if (psd != null) {
				try {
					psd.addLayer(img, p[0] - img.getWidth() / 2, p[1] - img.getHeight() / 2);
				} catch (IOException e) {

					try {
						psd.finish();
					} catch (IOException e1) {
						throw new IOException("Error closing PSD file: " + e1);
					}
					throw new IOException("Error writing PSD file: " + e);
				}

				// The PSD layer used full-size coordinates. The raster gets scaled coordinates and
				// a scaled image.
				p[0] = (int)(p[0] * psdScale);
				p[1] = (int)(p[1] * psdScale);
				img = ImageUtils.scaleImage(img, psdScale);
			}

			render.drawImage(img, p[0] - img.getWidth() / 2, p[1] - img.getHeight() / 2, null);

			img = null;
		}

		if (psd != null) {
			try {
				psd.finish();
			} catch (IOException e) {
				throw new IOException("Error closing PSD file: " + e);
			}
		}

		return result;
	}

	/**
	 * Draws every tile as a light grey box with a grey outline at its centre and tilt, scaled down
	 * so the longer canvas side is at most size. Works from positions alone, so optimize can call
	 * it every pass.
	 */
	public final BufferedImage renderPreview(int size, Color bgColor, File ovlFile, JProgressBar pb) {

		if (pb != null) {
			pb.setValue(0);
			pb.setMaximum(Math.max(positions.length - 1, 1));
		}

		double scale = Math.min((double)size / Math.max(canvasSize[0], canvasSize[1]), 1.0);

		BufferedImage result = new BufferedImage((int)Math.round(canvasSize[0] * scale),
				(int)Math.round(canvasSize[1] * scale), BufferedImage.TYPE_INT_ARGB);


		Graphics2D render = result.createGraphics();
		render.setPaint(bgColor);
		render.fillRect(0, 0, result.getWidth(), result.getHeight());

		if (ovlFile != null) {

			BufferedImage img = null;
			// The cached photo is reused only for the same File object, and it was loaded at this
			// preview scale.
			if (ovlFile == cachedFile) {
				img = cachedImage;
			} else {
				try {
					int[] ovlSize = ImageUtils.readOrientedSize(ovlFile);
					img = ImageUtils.applyExifRotation(
							ImageUtils.loadImageScaled(ovlFile, Math.max((double)canvasSize[0] / ovlSize[0], (double)canvasSize[1] / ovlSize[1]) * scale, Integer.MAX_VALUE),
							ovlFile);
					cachedFile = ovlFile;
					cachedImage = img;
				} catch (IOException e) {
					img = null;
					e.printStackTrace();
				}
			}
			if (img != null) render.drawImage(img,
					(int)Math.round(result.getWidth() / 2.0 - img.getWidth() / 2.0),
					(int)Math.round(result.getHeight() / 2.0 - img.getHeight() / 2.0),
					img.getWidth(), img.getHeight(), null);
		}

		int[] p = new int[2], s = new int[2];

		for (int i = 0; i < positions.length; i++) {

			if (pb != null) {
				pb.setValue(i);
			}


			int k = order[i];

			// Each tile resets the transform and then rotates about its own scaled centre.
			render.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			render.setTransform(new AffineTransform());
			render.rotate(-angles[k], positions[k][0] * scale, positions[k][1] * scale);


			// Boxes are shrunk 2 pixels, to at least 2, and inset by 1 so neighbouring outlines
			// stay apart.
			s[0] = (int)Math.max(Math.round(sizes[k][0] * scale - 2.0), 2L);
			s[1] = (int)Math.max(Math.round(sizes[k][1] * scale - 2.0), 2L);

			p[0] = (int)Math.round(positions[k][0] * scale - (sizes[k][0] * scale) / 2.0 + 1.0);
			p[1] = (int)Math.round(positions[k][1] * scale - (sizes[k][1] * scale) / 2.0 + 1.0);

			render.setPaint(new Color(0.95f, 0.95f, 0.95f));

			render.fillRect(p[0], p[1], s[0], s[1]);

			render.setPaint(Color.GRAY);
			render.drawRect(p[0], p[1], s[0], s[1]);
		}

		return result;
	}

	/**
	 * Returns a transparent image holding the tile rotated by angle: a soft black shadow, the
	 * border and the picture, with the tile shifted up-left from the shadow. It reads padding,
	 * borderColor and the kernel tables set by prepare.
	 */
	public final BufferedImage applyShadow(BufferedImage image, double angle) {

		double offset_ratio = 5.0;
		float alpha = 0.75f;
		double blur_ratio = 2.0;

		// The kernel side is 2r+1, so r is recovered from its length.
		int blurRadius = (shadowKernel.length - 1) / 2;
		int[] size = new int[]{image.getWidth() + (padding << 1) + (int)Math.round(blurRadius / blur_ratio) , image.getHeight() + (padding << 1) + (int)Math.round(blurRadius / blur_ratio)};

		// For example, r = 12 gives ceil(24/5) = 5 pixels of shadow offset on each axis.
		int[] offset = new int[]{(int)Math.ceil((blurRadius << 1) / offset_ratio), (int)Math.ceil((blurRadius << 1) / offset_ratio)};

		// A margin of 2r pixels around the shadow holds its blurred fade.
		BufferedImage shadow = new BufferedImage(size[0] + shadowKernel.length - 1, size[1] + shadowKernel.length - 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D overlay = shadow.createGraphics();
		int color_alpha = (int)Math.round(255.0 * alpha);
		overlay.setColor(new Color((color_alpha << 24), true));
		// The shadow core is solid black at alpha 191, which is 0.75 × 255, and only the alpha
		// bits are ever set.
		overlay.fillRect(shadowKernel.length - 1, shadowKernel.length - 1, size[0] - shadowKernel.length + 1, size[1] - shadowKernel.length + 1);

		int[] data = ((DataBufferInt)shadow.getRaster().getDataBuffer()).getData();

		// Straight edges: column i of the border gets the kernel's cumulative column sum times
		// 191, rising from near 0 at the outside to about full alpha, like a blurred step. The
		// same ramp is written on all four sides.
		for (int i = 0; i < shadowKernelSums.length - 1; i++) {
			int val = Math.round(shadowKernelSums[shadowKernelSums.length - 1][i] * color_alpha) << 24;
			for (int j = shadowKernel.length - 1; j <= shadow.getHeight() - shadowKernel.length; j++) {
				data[j * shadow.getWidth() + i] = val;
				data[j * shadow.getWidth() + shadow.getWidth() - i - 1] = val;
			}
			for (int j = shadowKernel.length - 1; j <= shadow.getWidth() - shadowKernel.length; j++) {
				data[i * shadow.getWidth() + j] = val;
				data[(shadow.getHeight() - i - 1) * shadow.getWidth() + j] = val;
			}
		}

		// Corners take alpha from the 2D summed-area table, mirrored into each of the four
		// corners.
		for (int i = 0; i < shadowKernelSums[0].length; i++)
			for (int j = 0; j < shadowKernelSums.length; j++) {
				data[j * shadow.getWidth() + i] = Math.round(shadowKernelSums[j][i] * color_alpha) << 24;
			}
		for (int i = 0; i < shadowKernelSums[0].length; i++)
			for (int j = 0; j < shadowKernelSums.length; j++) {
				data[(shadow.getHeight() - j - 1) * shadow.getWidth() + i] = Math.round(shadowKernelSums[j][i] * color_alpha) << 24;
			}

		for (int i = 0; i < shadowKernelSums[0].length; i++)
			for (int j = 0; j < shadowKernelSums.length; j++) {
				data[j * shadow.getWidth() + shadow.getWidth() - i - 1] = Math.round(shadowKernelSums[j][i] * color_alpha) << 24;
			}
		for (int i = 0; i < shadowKernelSums[0].length; i++)
			for (int j = 0; j < shadowKernelSums.length; j++) {
				data[(shadow.getHeight() - j - 1) * shadow.getWidth() + shadow.getWidth() - i - 1] = Math.round(shadowKernelSums[j][i] * color_alpha) << 24;
			}

		size[0] = shadow.getWidth();
		size[1] = shadow.getHeight();

		// finalSize[0] is the rotated height and finalSize[1] the rotated width, which is why the
		// image is built as (finalSize[1], finalSize[0]).
		double magnitude = Math.sqrt(size[0] * size[0] + size[1] * size[1]) / 2.0;
		double cornerAngle = Math.atan(size[1] / (double)size[0]), otherCornerAngle = Math.PI - cornerAngle;
		int[] finalSize = new int[]{(int)Math.ceil(2 * magnitude * Math.max(Math.abs(Math.sin(cornerAngle + angle)),
				Math.abs(Math.sin(otherCornerAngle + angle)))),

				(int)Math.ceil(2 * magnitude * Math.max(Math.abs(Math.cos(cornerAngle + angle)),
						Math.abs(Math.cos(otherCornerAngle + angle))))};

		BufferedImage finalImage = new BufferedImage(finalSize[1], finalSize[0], BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = finalImage.createGraphics();
		graphics.setColor(new Color(1f, 1f, 1f, 0f));
		graphics.fillRect(0, 0, finalImage.getWidth(), finalImage.getHeight());
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.rotate(-angle, Math.round(finalSize[1] / 2.0), Math.round(finalSize[0] / 2.0));
		graphics.drawImage(shadow, (int)Math.floor(finalSize[1] / 2.0 - shadow.getWidth() / 2.0), (int)Math.floor(finalSize[0] / 2.0 - shadow.getHeight() / 2.0), shadow.getWidth(), shadow.getHeight(), null);
		graphics.setTransform(new AffineTransform());
		// Rotating about a pivot shifted by the offset applies the same rotation moved up-left, so
		// the tile covers all but one corner band of its shadow.
		graphics.rotate(-angle, Math.round(finalSize[1] / 2.0) - offset[0], Math.round(finalSize[0] / 2.0) - offset[1]);
		if (padding > 0) {
			graphics.setPaint(borderColor);
			graphics.fillRect((int)Math.round(finalSize[1] / 2.0 - image.getWidth() / 2.0 - padding - offset[0]),
					(int)Math.round(finalSize[0] / 2.0 - image.getHeight() / 2.0 - padding - offset[1]),
					image.getWidth() + (padding << 1), image.getHeight() + (padding << 1));
		}

		// The picture is first copied onto a margin of border colour, or of full transparency
		// without a border, 2 pixels wide or 1 when padding is 1. Antialiased rotated edges then
		// blend into that colour.
		int aa_padding = 2;
		if (padding == 1) aa_padding = 1;

		BufferedImage aaImage = new BufferedImage(image.getWidth() + (aa_padding << 1),
				image.getHeight() + (aa_padding << 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D aaGraphics = aaImage.createGraphics();
		if (padding > 0) aaGraphics.setColor(borderColor);
		else aaGraphics.setColor(new Color(0.25f, 0.25f, 0.25f, 0.0f));

		aaGraphics.fillRect(0, 0, aaImage.getWidth(), aaImage.getHeight());
		aaGraphics.drawImage(image, aa_padding, aa_padding, image.getWidth(), image.getHeight(), null);

		aaGraphics.dispose();

		graphics.drawImage(aaImage, (int)Math.round(finalSize[1] / 2.0 - aaImage.getWidth() / 2.0 - offset[0]),
				(int)Math.round(finalSize[0] / 2.0 - aaImage.getHeight() / 2.0 - offset[1]),
				aaImage.getWidth(), aaImage.getHeight(), null);

		return finalImage;
	}

	/**
	 * Setting the flag wakes threads waiting on results, so render's wait loop sees the cancel
	 * without waiting for another image.
	 */
	public final void setCancelled(boolean v) {
		cancelled = v;
		if (cancelled) {
			synchronized (results) {
				results.notifyAll();
			}
		}
	}
}
