/*
 * Lays out and renders a word cloud in three stages that share this object's fields. arrange
 * measures each word through ImageSizeProbe threads, picks random rotations, scales and pads the
 * boxes, and asks CloudLayout for an area size and starting positions. optimize then pushes words
 * apart along a Gaussian repulsion, with the layout resolving collisions, until an energy value
 * stops changing. renderPreview draws the boxes as rotated rectangles, while renderFinal takes
 * word images from ImageLoaderWorker threads in draw order through the pendingResults monitor and
 * composites them, optionally into PSD layers. addShadow uses the blur kernels built in arrange,
 * so arrange must run before the other stages, and the volatile cancelled flag stops any of them.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public final class WordCloud {
	
	/**
	 * Pixels added to each side of every box: round(paddingRatio * targetSize), and at least 1
	 * whenever paddingRatio is positive.
	 */
	private int padding;

	public Color background = new Color(0.95f, 0.95f, 0.95f);
	private double paddingRatio = 2.0/60.0;
	
	/**
	 * Area width and height; null lets the layout pick them, and arrange replaces the value with
	 * layout.areaSize in either case.
	 */
	int[] size;
	private double startAngle;
	/**
	 * Width and height per distinct word, indexed by word index rather than by slot, so a word
	 * that repeats shares one box.
	 */
	int[][] boxes;
	/**
	 * Centre coordinates per slot, where a slot is one entry of wordIndices.
	 */
	double[][] positions;
	double[] angles;
	/**
	 * Mean rotated width (x) and height (y) over all slots, computed in arrange and fed to the
	 * layout.
	 */
	private double[] centroid;
	
	/**
	 * -1 means one slot per word, -2 means the layout estimates the count once the area is known,
	 * and a positive value repeats words cyclically.
	 */
	int targetCount;
	
	/**
	 * Random permutation of slots that sets the drawing order in both render methods.
	 */
	int[] order;
	
	private double angleTolerance;
	boolean scaleByMax;
	int targetSize;
	double scale;
	private boolean randomizeStart;
	private double baseAngle;
	private double angleLimit;
	private double angleSigma;
	
	private double kernelRatio = 0.02;
	private double shadowXRatio = 0.008, shadowYRatio = 0.008;
	
	private boolean outlineOnly;
	
	Object[] words;
	/**
	 * Maps each slot to an index into words, so one word can fill several slots.
	 */
	int[] wordIndices;
	
	private CloudLayout layout;
	
	int imageScaleQuality = 3;
	
	/**
	 * Preview background cache, matched by File identity (==) rather than by path.
	 */
	private File cachedFile = null;
	private BufferedImage cachedImage = null;
	
	private float[] kernelFlat;
	/**
	 * kernel holds normalised Gaussian weights and summedKernel their two-dimensional running
	 * sums; addShadow reads both.
	 */
	private float[][] kernel, summedKernel;
	private int[] shadowOffset;
	
	/**
	 * Volatile because worker threads and the long loops poll it while another thread sets it.
	 */
	volatile boolean cancelled;
	
	/**
	 * Per slot half width and half height of the axis-aligned box around the rotated word, used to
	 * keep centres inside the area.
	 */
	private double[][] halfExtents;
	
	boolean showProgress = false;
	/**
	 * Monitor shared with the loader threads; the render loop takes an image only when the set's
	 * first element carries the index it is waiting for.
	 */
	TreeSet pendingResults = new TreeSet();
	int renderedCount;
	private int threadCount;
	/**
	 * Number of probe threads arrange may start; starts as the processor count.
	 */
	int workerCount;
	int placedCount;
	/**
	 * When a loader stores this, renderFinal closes the PSD file and rethrows it.
	 */
	OutOfMemoryError error = null;
	
	/**
	 * Words whose loaded image came back null during the last final render.
	 */
	ArrayList skipped = new ArrayList();
	
	
	/**
	 * Angles arrive in degrees and are stored in radians, and the spread is a fraction of the
	 * limit: AngleLimit 90 with AngleStdDev 0.5 gives angleLimit π/2 and angleSigma π/4.
	 */
	public WordCloud(CloudLayout Layout, int[] Size, double StartAngle, int TargetSize, int TargetCount, double AngleTolerance, double PaddingRatio, boolean RandomizeStart, boolean ScaleByMax, int BaseAngle, int AngleLimit, double AngleStdDev, double ShadowXRatio, double ShadowYRatio, boolean OutlineOnly) {
		
		layout = Layout;
		size = Size;
		startAngle = StartAngle;
		targetSize = TargetSize;
		targetCount = TargetCount;
		angleTolerance = AngleTolerance;
		paddingRatio = PaddingRatio;
		randomizeStart = RandomizeStart;
		scaleByMax = ScaleByMax;
		baseAngle = (double)BaseAngle / 180 * Math.PI;
		angleLimit = (double)AngleLimit / 180 * Math.PI;
		angleSigma = angleLimit * AngleStdDev;
		shadowXRatio = ShadowXRatio;
		shadowYRatio = ShadowYRatio;
		outlineOnly = OutlineOnly;
		
		threadCount = Runtime.getRuntime().availableProcessors();
		workerCount = threadCount;
		
	}
	
	
	/**
	 * Prepares all layout state: slot mapping, measured and scaled boxes, rotations, padding, blur
	 * kernels, area size, starting positions and draw order. A cancel during angle sampling
	 * returns early and leaves this state only partly built.
	 */
	public final void arrange(Object[] inputWords, int[] rotations, JProgressBar progressBar) {
		
		cancelled = false;
		
		words = inputWords;
		// Missing or mismatched per-word rotations fall back to zero for every word.
		if(rotations == null || rotations.length != words.length) {
			rotations = new int[words.length];
			Arrays.fill(rotations, 0);
		}
		// For -1 and -2 the mapping is the identity, so every word gets measured; -2 is resolved
		// further down once the area size is known.
		if(targetCount <= 0) {
			if(targetCount == -1)
				targetCount = words.length;
			wordIndices = new int[words.length];
			for(int i = 0; i < wordIndices.length; i++)
				wordIndices[i] = i;
		} else {
			// For example, 3 words and a count of 7 give 0,1,2,0,1,2 plus one index taken at
			// random.
			wordIndices = cyclicIndices(words.length, targetCount);
		}
		boxes = new int[words.length][2];
		angles = new double[wordIndices.length];
		// Filled per word by the probe threads, then reduced by the requested rotations below.
		int[] rotationAngles = new int[words.length];
		
		Random rand = new Random();
		
		placedCount = 0;
		
		// Only the first slots are measured; when the count is at least the number of words, the
		// cyclic mapping's first pass already covers every word.
		int loadWords = Math.min(words.length, wordIndices.length);
		
		if(progressBar != null) {
			progressBar.setValue(0);
			progressBar.setMaximum(loadWords);
		}
		
		// No more threads than words to load; with nothing to load no thread starts.
		int threads = Math.min(workerCount, loadWords);
		
		Thread[] workers = new Thread[threads];
		
		for(int i = 0; i < workers.length; i++) {
			workers[i] = new Thread(new ImageSizeProbe(this, loadWords, progressBar, rotationAngles));
			workers[i].start();
		}
		
		for(int i = 0; i < workers.length; i++) {
			try {
				workers[i].join();
			} catch(InterruptedException exc) { }
		}
		
		// Longest side over all measured boxes, the reference for the uniform scale; it stays -1
		// if nothing was measured.
		int largestDimension = -1;
		
		for(int i = 0; i < loadWords; i++) {
			
			int wordIndex = wordIndices[i];
			
			if(boxes[wordIndex][0] > largestDimension)
				largestDimension = boxes[wordIndex][0];
			if(boxes[wordIndex][1] > largestDimension)
				largestDimension = boxes[wordIndex][1];
			
			rotationAngles[wordIndex] = rotationAngles[wordIndex] - rotations[wordIndex];
			
		}
		
		for(int i = 0; i < angles.length; i++) {
			
			int wordIndex = wordIndices[i];
			
			// Rejection sampling: a normal draw with deviation angleSigma, repeated until it lies
			// within ±angleLimit, then shifted by baseAngle and by the word's own rotation given
			// in degrees.
			do {
				angles[i] = rand.nextGaussian() * angleSigma;
			} while(Math.abs(angles[i]) > angleLimit);
			
			angles[i] += baseAngle;
			
			angles[i] = angles[i] - rotationAngles[wordIndex] * Math.PI / 180;
			
			if(cancelled)
				return;
			
		}
		
		boolean autoScaling = false;
		
		// A negative target keeps the measured sizes at scale 1 for now; fitScale rescales
		// everything further down once the layout has seen the centroid.
		if(targetSize < 0) {
			targetSize = largestDimension;
			scale = 1;
			autoScaling = true;
		} else {
			// For example, a target of 200 with a longest side of 400 gives scale 0.5.
			scale = (double)targetSize / largestDimension;
		}
		
		// For example, a ratio of 2/60 and a target of 300 give 10 pixels per side.
		padding = (int)Math.round(paddingRatio * targetSize);
		
		if(paddingRatio > 0)
			padding = Math.max(padding, 1);
		
		// With scaleByMax each word is stretched until its longer side equals targetSize, so
		// relative sizes are lost; otherwise one scale keeps proportions. Both add padding on both
		// sides.
		if(scaleByMax) {
			for(int i = 0; i < Math.min(words.length, wordIndices.length); i++) {
				int wordIndex = wordIndices[i];
				double scaleFactor = (double)targetSize / Math.max(boxes[wordIndex][0], boxes[wordIndex][1]);
				boxes[wordIndex][0] = (int)Math.round(boxes[wordIndex][0] * scaleFactor);
				boxes[wordIndex][1] = (int)Math.round(boxes[wordIndex][1] * scaleFactor);
				boxes[wordIndex][0] += padding << 1;
				boxes[wordIndex][1] += padding << 1;
			}
		} else {
			for(int i = 0; i < Math.min(words.length, wordIndices.length); i++) {
				int wordIndex = wordIndices[i];
				boxes[wordIndex][0] = (int)Math.round(boxes[wordIndex][0] * scale);
				boxes[wordIndex][1] = (int)Math.round(boxes[wordIndex][1] * scale);
				boxes[wordIndex][0] += padding << 1;
				boxes[wordIndex][1] += padding << 1;
			}
		}
		
		// The diagonal angle a = atan(h/w) splits directions into sectors, and a ray in each
		// sector leaves the box through a known side. The code takes the chord through the centre
		// along the word's direction (x) and its normal (y), side / cos(angle - sector middle).
		// For a 100×50 box at angle 0 this gives 100 across and 50 down; at angle 0.2 the first
		// value is 100 / cos 0.2 ≈ 102.
		double[][] boundingAngle = new double[3][2];
		
		centroid = new double[] { 0, 0 };
		for(int i = 0; i < angles.length; i++) {
			
			int wordIndex = wordIndices[i];
			
			double a = Math.atan((double)boxes[wordIndex][1] / boxes[wordIndex][0]);
			boundingAngle[0][0] = -a;
			boundingAngle[0][1] = a;
			boundingAngle[1][0] = a;
			boundingAngle[1][1] = -a + Math.PI;
			boundingAngle[2][0] = a - Math.PI;
			boundingAngle[2][1] = -a;
			
			// Brings the angle into [-π, π] so it can be compared with the sector limits.
			double angle = angles[i];
			while(angle > Math.PI) angle -= Math.PI * 2;
			while(angle < -Math.PI) angle += Math.PI * 2;
			
			double relAngle;
			double side;
			
			if(boundingAngle[0][0] <= angle && angle < boundingAngle[0][1]) {
				relAngle = (boundingAngle[0][0] + boundingAngle[0][1]) / 2;
				side = boxes[wordIndex][0];
			} else if(boundingAngle[1][0] <= angle && angle < boundingAngle[1][1]) {
				relAngle = (boundingAngle[1][0] + boundingAngle[1][1]) / 2;
				side = boxes[wordIndex][1];
			} else if(boundingAngle[2][0] <= angle && angle < boundingAngle[2][1]) {
				relAngle = (boundingAngle[2][0] + boundingAngle[2][1]) / 2;
				side = boxes[wordIndex][1];
			} else {
				// Directions near ±π leave through the left side, which has the width as its
				// length.
				relAngle = (angle < 0 ? -Math.PI : Math.PI);
				side = boxes[wordIndex][0];
			}
			
			double normDist = side / Math.cos(angle - relAngle);
			
			centroid[0] += normDist;
			
			
			// Repeats the chord measurement along the perpendicular direction for the y component.
			angle = angles[i] + Math.PI/2;
			while(angle > Math.PI) angle -= Math.PI * 2;
			while(angle < -Math.PI) angle += Math.PI * 2;
			
			if(boundingAngle[0][0] <= angle && angle < boundingAngle[0][1]) {
				relAngle = (boundingAngle[0][0] + boundingAngle[0][1]) / 2;
				side = boxes[wordIndex][0];
			} else if(boundingAngle[1][0] <= angle && angle < boundingAngle[1][1]) {
				relAngle = (boundingAngle[1][0] + boundingAngle[1][1]) / 2;
				side = boxes[wordIndex][1];
			} else if(boundingAngle[2][0] <= angle && angle < boundingAngle[2][1]) {
				relAngle = (boundingAngle[2][0] + boundingAngle[2][1]) / 2;
				side = boxes[wordIndex][1];
			} else {
				relAngle = (angle < 0 ? -Math.PI : Math.PI);
				side = boxes[wordIndex][0];
			}
			
			normDist = side / Math.cos(angle - relAngle);
			
			centroid[1] += normDist;
			
		}
		
		centroid[0] /= wordIndices.length;
		centroid[1] /= wordIndices.length;
		
		// Scales centroid, target, scale and boxes by the layout's factor. Each box loses its old
		// padding, is scaled, and gets padding recomputed from the new target: a 120 box with old
		// padding 10 and factor 1.5 becomes 150 + 2*15 = 180 when the target goes 300 → 450.
		if(autoScaling) {
			double scaleFactor = layout.fitScale(size, centroid, targetCount, angleTolerance);
			centroid[0] *= scaleFactor;
			centroid[1] *= scaleFactor;
			targetSize *= scaleFactor;
			scale *= scaleFactor;
			// redo padding calculations
			int oldPadding = padding;
			padding = (int)Math.round(paddingRatio * targetSize);
			if(paddingRatio > 0)
				padding = Math.max(padding, 1);
			for(int i = 0; i < Math.min(words.length, wordIndices.length); i++) {
				int wordIndex = wordIndices[i];
				boxes[wordIndex][0] -= oldPadding << 1;
				boxes[wordIndex][1] -= oldPadding << 1;
				boxes[wordIndex][0] = (int)Math.round(boxes[wordIndex][0] * scaleFactor) + (padding << 1);
				boxes[wordIndex][1] = (int)Math.round(boxes[wordIndex][1] * scaleFactor) + (padding << 1);
			}
		}
		
		// Blur radius and shadow offset follow the padded target size: 320 * 0.02 rounds to a
		// radius of 6, giving a 13×13 kernel, and 320 * 0.008 rounds to an offset of 3.
		int blurRadius = (int)Math.max(Math.round((targetSize + 2 * padding) * kernelRatio), 1);
		shadowOffset = new int[] {
				(int)Math.round((targetSize + 2 * padding) * shadowXRatio),
				(int)Math.round((targetSize + 2 * padding) * shadowYRatio)
		};
		
		kernel = new float[(blurRadius << 1) + 1][(blurRadius << 1) + 1];
		
		summedKernel = new float[(blurRadius << 1) + 1][(blurRadius << 1) + 1];
		
		float kernelSum = 0;
		for(int i = -blurRadius; i <= blurRadius; i++)
			for(int j = -blurRadius; j <= blurRadius; j++) {
				// Gaussian with variance 2·radius; the weights are then divided by their sum so
				// they total 1.
				kernel[i + blurRadius][j + blurRadius] = (float)Math.exp(-(double)(i*i + j*j) / 2 / (blurRadius * 2.0));
				kernelSum += kernel[i + blurRadius][j + blurRadius];
			}
		for(int i = 0; i < kernel.length; i++)
			for(int j = 0; j < kernel[0].length; j++) {
				kernel[i][j] /= kernelSum;
				// Summed-area table: each entry is the kernel mass in rows 0..i and columns 0..j,
				// so the last row holds the cumulative column sums, which is the blurred profile
				// of a straight edge, and the last entry is 1.
				summedKernel[i][j] = kernel[i][j];
				if(i > 0)
					summedKernel[i][j] += summedKernel[i - 1][j];
				if(j > 0)
					summedKernel[i][j] += summedKernel[i][j - 1];
				if(i > 0 && j > 0)
					summedKernel[i][j] -= summedKernel[i - 1][j - 1];
			}
		
		// The same normalised weights, flattened row by row into (2r+1)² entries.
		kernelFlat = new float[(int)Math.pow((blurRadius << 1) + 1, 2)];
		kernelSum = 0;
		int index = 0;
		for(int i = -blurRadius; i <= blurRadius; i++)
			for(int j = -blurRadius; j <= blurRadius; j++) {
				kernelFlat[index] = (float)Math.exp(-(double)(i*i + j*j) / 2 / (blurRadius * 2.0));
				kernelSum += kernelFlat[index];
				index++;
			}
		for(int i = 0; i < kernelFlat.length; i++)
			kernelFlat[i] /= kernelSum;
		
		// With one word and no given size, the area becomes the bounding box of the rotated padded
		// word plus blur margin. The box's half diagonal R and diagonal angle a give height
		// 2R·max(|sin(a+θ)|, |sin(π−a+θ)|): a 30×40 box at θ = 0 has R = 25 and yields 40 high by
		// 30 wide.
		if(size == null && targetCount == 1) {
			size = new int[2];
			int wordIndex = wordIndices[0];
			int[] dimensions = new int[] { boxes[wordIndex][0] + (int)Math.round(blurRadius / 2.0) + kernel.length - 1, boxes[wordIndex][1] + (int)Math.round(blurRadius / 2.0) + kernel.length - 1 };
			double radius = Math.sqrt(dimensions[0] * dimensions[0] + dimensions[1] * dimensions[1]) / 2;
			double a = Math.atan((double)dimensions[1] / dimensions[0]);
			double a2 = Math.PI - a;
			size[1] = (int)Math.ceil(radius * 2 * Math.max(Math.abs(Math.sin(a + angles[0])), Math.abs(Math.sin(a2 + angles[0]))));
			size[0] = (int)Math.ceil(radius * 2 * Math.max(Math.abs(Math.cos(a + angles[0])), Math.abs(Math.cos(a2 + angles[0]))));
		}
		
		if(size == null) {
			layout.initAutoSize(startAngle, centroid, targetCount, angleTolerance);
		} else {
			layout.initWithSize(size, centroid);
		}
		
		// From here on the area size is whatever the layout settled on, including any size passed
		// in.
		size = layout.areaSize;
		
		// The layout estimates how many slots fit, with at least 1. Existing slots keep their
		// angles because the identity mapping matched the first cyclic pass, and new slots draw
		// angles the same way; all words were measured earlier, so every new slot has a box.
		if(targetCount == -2) {
			targetCount = layout.estimateCount(size, centroid, angleTolerance);
			if(targetCount <= 0) targetCount = 1;
			double[] newAngles = null;
			newAngles = new double[targetCount];
			int[] newWordIndices = cyclicIndices(words.length, targetCount);
			for(int i = 0; i < Math.min(angles.length, newAngles.length); i++) {
				newAngles[i] = angles[i];
			}
			for(int i = angles.length; i < newAngles.length; i++) {
				int wordIndex = newWordIndices[i];
				do {
					newAngles[i] = rand.nextGaussian() * angleSigma;
				} while(Math.abs(newAngles[i]) > angleLimit);
				newAngles[i] += baseAngle;
				newAngles[i] = newAngles[i] - rotationAngles[wordIndex] * Math.PI / 180;
			}
			wordIndices = newWordIndices;
			angles = newAngles;
		}
		
		positions = layout.initialPositions(targetCount);
		
		order = shuffledIndices(targetCount);
		
	}

	
	/**
	 * Fisher–Yates shuffle: each position swaps with a random one at or after it, giving a uniform
	 * permutation of 0..size-1.
	 */
	private static int[] shuffledIndices(int size) {
		
		Random rand = new Random();
		
		int[] indices = new int[size];
		
		for(int i = 0; i < indices.length; i++)
			indices[i] = i;
		
		for(int i = 0; i < indices.length; i++) {
			int r = i + rand.nextInt(indices.length - i);
			int swap = indices[i];
			indices[i] = indices[r];
			indices[r] = swap;
		}
		
		return indices;
		
	}


	/**
	 * Takes count/size full passes over 0..size-1, then fills the rest from one random permutation
	 * so the leftover slots never repeat a word. A count of zero or less returns null.
	 */
	private int[] cyclicIndices(int size, int count) {
		
		if(count <= 0)
			return null;
		
		int[] indices = new int[count];
		
		int index = 0;
		for(int r = 0; r < count / size; r++) {
			for(int j = 0; j < size; j++) {
				indices[index++] = j;
			}
		}
		if(count > index) {
			int[] rand = shuffledIndices(size);
			int r = 0;
			while(index < count) {
				indices[index++] = rand[r++];
			}
		}
		
		return indices;
		
	}


	/**
	 * Moves each slot to reduce overlap and returns the positions array, which it updates in
	 * place. Every pass visits the points in random order: a shrinking random step, then a step
	 * along the density-weighted repulsion from all other points, then a collision fix by the
	 * layout. It stops after two converged passes in a row, after 250 passes, or on cancel.
	 */
	public final double[][] optimize(JProgressBar progressBar, JLabel label, int previewSize, Color background, File backgroundImage) {
		
		if(progressBar != null) {
			progressBar.setValue(0);
			progressBar.setMaximum(100);
		}
		
		int pointCount = wordIndices.length;
		
		if(pointCount == 1) {
			// A single word is simply centred; integer division drops half a pixel on odd sizes.
			positions[0][0] = size[0] / 2;
			positions[0][1] = size[1] / 2;
			return positions;
		}
		
		int maxSteps = 250;
		int[][] jitterAmount;
		
		// Jitter cap grows with grid width: 16 points give 4, so with centroid x 100 and width 800
		// the cap is 3 * 0.1 * 100 / 800 = 0.0375 of the area, and the mean is half of that.
		double gridStep = pointCount < 10 ? Math.ceil(Math.sqrt(pointCount)) : Math.sqrt(pointCount);
		double maxJitter = ((int)gridStep - 1) * 0.1 * centroid[0] / size[0];
		double jitterMean = maxJitter / 2;
		
		int previousProgress = 10;
		
		// precompute ellipse parameters
		halfExtents = new double[pointCount][2];
		// Each slot's covariance is R·diag(a², b²)·Rᵀ with a and b the half sides rounded up, so
		// its density contours share the rotated word's shape. The half extents follow the rotated
		// corners: a = 50 and b = 25 give (50, 25) at angle 0 and (25, 50) at π/2.
		double[][][] vMx = new double[pointCount][2][2]; // covariance matrices for multivariate normal distributions
		jitterAmount = new int[pointCount][2];
		for(int i = 0; i < pointCount; i++) {
			int wordIndex = wordIndices[i];
			double a = Math.ceil((double)boxes[wordIndex][0] / 2);
			double b = Math.ceil((double)boxes[wordIndex][1] / 2);
			double cosA = Math.cos(angles[i]), sinA = Math.sin(angles[i]);
			vMx[i][0][0] = a*a*cosA*cosA + b*b*sinA*sinA;
			vMx[i][0][1] = (a*a - b*b) * sinA * cosA;
			vMx[i][1][0] = vMx[i][0][1];
			vMx[i][1][1] = a*a*sinA*sinA + b*b*cosA*cosA;
			halfExtents[i][0] = Math.max(Math.abs(a * cosA - b * sinA), Math.abs(a * cosA + b * sinA));
			halfExtents[i][1] = Math.max(Math.abs(a * sinA + b * cosA), Math.abs(a * sinA - b * cosA));
			// Exponential draw with mean jitterMean, redrawn while it exceeds the cap, then
			// converted to pixels per axis for resolveCollision.
			if(randomizeStart) {
				double jitterFactor;
				do {
					jitterFactor = -Math.log(Math.random()) * jitterMean;
				} while(jitterFactor > maxJitter);
				jitterAmount[i][0] = (int)Math.round(size[0] * jitterFactor);
				jitterAmount[i][1] = (int)Math.round(size[1] * jitterFactor);
			} else {
				jitterAmount[i][0] = 0;
				jitterAmount[i][1] = 0;
			}
		}
		
		// Step scale relative to the target word size: an 800×600 area with target 200 gives
		// min(4, 3)/5 = 0.6, shrinking by 2.5% each pass.
		double initialStepSize = Math.min((double)size[0] / targetSize, (double)size[1] / targetSize) / 5;
		double decayRate = 0.975;
		
		double stepSize = initialStepSize;
		
		// Random-walk deviation starts at half the larger centroid component and shrinks by 10%
		// each pass, so early passes explore and later ones settle.
		double initialMoveRadius = Math.max(centroid[0], centroid[1]) / 2;
		double moveRadiusDecay = 0.9;
		
		double moveRadius = initialMoveRadius;
		
		double stopAt = 1e-05;
		
		int successCount = 0;
		
		double[] mu = new double[2];
		double[] diff = new double[2];
		double[][] inv = new double[2][2];
		double[] logProb = new double[pointCount];
		double[][] dir = new double[2][pointCount];
		double[] posEstimate = new double[2];
		double[] sign = new double[2];
		double[] v = new double[2];
		double det, quadForm, maxLogProb, sumTerm;
		double norm, mag1, mag2;
		double sMx;
		double logSumExp;
		double prevEnergy = 0, funcEnergy = 0;
		double newEnergy;
		double logScale = 0;
		Random rand = new Random();
		int updateFreq = 10;
		double frameTime = 100;
		// Set one frame back so the first preview is not delayed; the frame time then shrinks 5%
		// per pass, so later previews come faster.
		long lastFrame = System.currentTimeMillis() - (long)frameTime;
		for(int i = 0; i < maxSteps; i++) {
			
			if(showProgress && label != null) {
				BufferedImage preview = renderPreview(previewSize, background, backgroundImage, null);
				if(i > 0 && System.currentTimeMillis() - lastFrame < frameTime) {
					long delay = (long)(frameTime - (System.currentTimeMillis() - lastFrame));
					try {
						if(delay > 0) Thread.sleep(delay);
					} catch(InterruptedException exc) { }
				}
				lastFrame = System.currentTimeMillis();
				label.setIcon(new ImageIcon(preview));
			}
			
			frameTime *= 0.95;
			
			ArrayList bumpedIndices = new ArrayList();
			
			// order in which points will be moved
			int[] n = shuffledIndices(pointCount);
			
			for(int l = 0; l < pointCount; l++) {
				
				int m = n[l];
				
				// jitter points
				positions[m][0] = Math.min(Math.max(positions[m][0] + rand.nextGaussian() * moveRadius, halfExtents[m][0]), size[0] - halfExtents[m][0] - 1);
				positions[m][1] = Math.min(Math.max(positions[m][1] + rand.nextGaussian() * moveRadius, halfExtents[m][1]), size[1] - halfExtents[m][1] - 1);
				
				mu[0] = 0;
				mu[1] = 0;
				
				for(int i2 = 0; i2 < pointCount; i2++) {
					
					if(m != i2) {
						
						diff[0] = positions[m][0] - positions[i2][0];
						diff[1] = positions[m][1] - positions[i2][1];
						
						// Coincident points are skipped because the direction below would divide
						// by a zero length.
						if(diff[0] != 0 || diff[1] != 0) {
							
							// determinant of variance-covariance matrix
							det = vMx[i2][0][0] * vMx[i2][1][1] - vMx[i2][0][1] * vMx[i2][1][0];
							
							// inverse of variance-covariance matrix
							sMx = -vMx[i2][0][1]*vMx[i2][0][1] + vMx[i2][0][0] * vMx[i2][1][1];
							// sMx equals the determinant because the matrix is symmetric, so inv
							// is the adjugate over the determinant.
							inv[0][0] =  vMx[i2][1][1] / sMx;
							inv[0][1] = -vMx[i2][0][1] / sMx;
							inv[1][0] = inv[0][1];
							inv[1][1] = vMx[i2][0][0] / sMx;
							
							// quadratic form in the exponent of the normal distribution pdf
							quadForm = diff[0] * diff[0] * inv[0][0] + 2 * diff[0] * diff[1] * inv[0][1] + diff[1] * diff[1] * inv[1][1];
							
							// log value of pdf
							logProb[i2] = -Math.log(2 * Math.PI * Math.sqrt(det)) - quadForm / 2;
							
							// inverse matrix times the distance vector
							v[0] = inv[0][0] * diff[0] + inv[0][1] * diff[1];
							// Σ⁻¹·diff is the outward normal of the neighbour's density contour at
							// this point, so it points away from the neighbour.
							v[1] = inv[1][0] * diff[0] + inv[1][1] * diff[1];
							
							mag1 = Math.sqrt(v[0] * v[0] + v[1] * v[1]);
							mag2 = Math.sqrt(diff[0] * diff[0] + diff[1] * diff[1]);
							
							// Equals |diff| / sqrt(quadForm), the radius of the neighbour's unit
							// ellipse along diff; each direction thus has the length of that
							// ellipse radius.
							norm = 1 / Math.sqrt(quadForm / mag2 / mag2);
							
							dir[0][i2] = v[0] / mag1 * norm;
							dir[1][i2] = v[1] / mag1 * norm;
							
						}
						
					}
					
				}
				
				// large-float normalization
				maxLogProb = Double.NEGATIVE_INFINITY;
				for(int i2 = 0; i2 < logProb.length; i2++) {
					if(logProb[i2] > maxLogProb && i2 != m) {
						maxLogProb = logProb[i2];
					}
				}
				// Shifts the logs so the largest term becomes sqrt(MAX_VALUE)/(n−1)², which keeps
				// the sums and the direction-weighted sums from overflowing; for 5 points that is
				// sqrt(MAX_VALUE)/16. The shift cancels when the ratio is taken.
				sumTerm = maxLogProb - Math.log(Double.MAX_VALUE) / 2 + 2 * Math.log(logProb.length - 1);
				
				logSumExp = 0;
				
				posEstimate[0] = 0;
				posEstimate[1] = 0;
				
				for(int i2 = 0; i2 < logProb.length; i2++) {
					if(i2 != m) {
						norm = Math.exp(logProb[i2]- sumTerm);
						logSumExp += norm;
						posEstimate[0] += norm * dir[0][i2];
						posEstimate[1] += norm * dir[1][i2];
					}
				}
				logSumExp = Math.log(logSumExp);
				
				logSumExp += sumTerm;
				
				// The weighted sum is divided by the weight total in log space, with signs kept
				// apart because a log needs a positive argument; a zero component stays zero
				// through log(0) = −∞.
				sign[0] = Math.signum(posEstimate[0]);
				sign[1] = Math.signum(posEstimate[1]);
				posEstimate[0] = Math.log(Math.abs(posEstimate[0])) + sumTerm; // log of repulsive force weighted by probability, in x and y components
				posEstimate[1] = Math.log(Math.abs(posEstimate[1])) + sumTerm;
				
				posEstimate[0] = sign[0] * Math.exp(posEstimate[0] - logSumExp); // compute absolute vectors, weighted by probability
				posEstimate[1] = sign[1] * Math.exp(posEstimate[1] - logSumExp);
				
				mu[0] = posEstimate[0];
				mu[1] = posEstimate[1];
				
				mu[0] *= stepSize;
				mu[1] *= stepSize;
				
				// step toward repulsive force center
				positions[m][0] += mu[0];
				positions[m][1] += mu[1];
				
				// The layout may move the point and returns the index it hit; within one pass a
				// second hit on the same returned index sends the point back to the area centre.
				int collidingWordIndex = layout.resolveCollision(positions[m], halfExtents[m], boxes[wordIndices[m]], jitterAmount[m], mu);
				
				if(collidingWordIndex > 0) {
					if(bumpedIndices.contains(new Integer(collidingWordIndex))) {
						positions[m][0] = size[0] / 2.0;
						positions[m][1] = size[1] / 2.0;
					} else {
						bumpedIndices.add(new Integer(collidingWordIndex));
					}
				}
				
			}
			
			stepSize *= decayRate;
			moveRadius *= moveRadiusDecay;
			
			// energy function for repulsive force
			
			newEnergy = 0;
			
			// Energy is the sum over points of the log of the summed densities of all other points
			// under that point's own covariance; it falls as the points spread out.
			for(int i2 = 0; i2 < pointCount; i2++) {
				
				for(int i3 = 0; i3 < pointCount; i3++) {
					
					if(i2 != i3) {

						diff[0] = positions[i2][0] - positions[i3][0];
						diff[1] = positions[i2][1] - positions[i3][1];
						
						// determinant of variance-covariance matrix
						det = vMx[i2][0][0] * vMx[i2][1][1] - vMx[i2][0][1] * vMx[i2][1][0];
						
						// inverse of variance-covariance matrix
						sMx = -vMx[i2][0][1]*vMx[i2][0][1] + vMx[i2][0][0] * vMx[i2][1][1];
						inv[0][0] =  vMx[i2][1][1] / sMx;
						inv[0][1] = -vMx[i2][0][1] / sMx;
						inv[1][0] = inv[0][1];
						inv[1][1] = vMx[i2][0][0] / sMx;
						
						// quadratic form in the exponent of the normal distribution pdf
						quadForm = -(diff[0] * diff[0] * inv[0][0] + 2 * diff[0] * diff[1] * inv[0][1] + diff[1] * diff[1] * inv[1][1]) / 2;
						
						// log value of pdf
						logProb[i3] = -Math.log(2 * Math.PI * Math.sqrt(det)) + quadForm;
						
					}
					
				}
				
				newEnergy += logSumExcept(logProb, i2);
				
			}
			
			funcEnergy = newEnergy;
			
			// Relative change of the energy; on the first pass it divides by zero, which the
			// pass-10 limit below keeps from mattering.
			double delta = Math.abs((prevEnergy - funcEnergy) / prevEnergy);
			
			if(progressBar != null && i > 0) {
				if(i == 1) {
					// Maps log(stopAt/delta) linearly so the first measured change reads 0% and a
					// change equal to stopAt reads 100%. With a first delta of 1e-1 the scale is
					// log 1e-4; a later delta of 1e-3 then reads 50%.
					logScale = Math.log(stopAt / delta);
				}
				if(funcEnergy < prevEnergy) {
					// Progress only rises, and only on passes where energy fell; a jump of 10
					// points or more first shows the previous reading.
					int pct = (int)Math.max(Math.min(Math.floor((1 - Math.log(stopAt / delta) / logScale) * 100), 100), progressBar.getValue());
					if(pct - progressBar.getValue() < updateFreq) {
						progressBar.setValue(pct);
					} else {
						if(pct >= previousProgress) {
							if(pct - previousProgress < updateFreq) {
								progressBar.setValue(pct);
							} else {
								progressBar.setValue(previousProgress);
							}
						}
					}
					previousProgress = pct;
				}
			}
			
			// stop after two converged iterations in a row
			if(i >= 10 && (delta < stopAt || funcEnergy <= prevEnergy && delta < stopAt / 10)) {
				if(successCount != 0)
					break;
				successCount = 1;
			} else {
				successCount = 0;
			}
			
			prevEnergy = funcEnergy;
			
			// A cancel returns the current positions without filling the progress bar.
			if(cancelled)
				return positions;
			
		}
		
		if(progressBar != null)
			progressBar.setValue(progressBar.getMaximum());
		
		return positions;
		
	}

	
	/**
	 * Log of the sum of exp over every entry except index, computed with the same overflow shift
	 * as in optimize so large or small logs stay finite.
	 */
	private static double logSumExcept(double[] initValue, int index) {
		
		double maxValue = Double.NEGATIVE_INFINITY;
		for(int j2 = 0; j2 < initValue.length; j2++) {
			if(initValue[j2] > maxValue && j2 != index) {
				maxValue = initValue[j2];
			}
		}
		double sumTerm = maxValue - Math.log(Double.MAX_VALUE) / 2 + 2 * Math.log(initValue.length + (index > 0 ? 0 : -1));
		double logExcept = 0;
		for(int j2 = 0; j2 < initValue.length; j2++)
			if(j2 != index)
				logExcept += Math.exp(initValue[j2] - sumTerm);
		logExcept = Math.log(logExcept) + sumTerm;
		return logExcept;

	}
	
	
	/**
	 * Composites the final image in draw order and can mirror each layer into a PSD file. The
	 * background parameter paints the canvas, while backgroundColor becomes the field addShadow
	 * fills padding with. It closes the writer on every exit and returns a partial image on
	 * cancel.
	 */
	public final BufferedImage renderFinal(Color background, Color backgroundColor, File backgroundImage, JProgressBar progressBar, String psdFile, int psdMaxSize) throws IOException {
		
		this.background = backgroundColor;
		
		if(progressBar != null) {
			progressBar.setValue(0);
			progressBar.setMaximum(Math.max(positions.length - 1, 1));
		}
		
		PsdWriter writer = null;
		// The layer count is one per slot, plus one for a background image; an opaque colour goes
		// to the writer as a fill rather than a layer.
		if(psdFile != null && psdFile.length() > 0) {
			try {
				if(backgroundImage != null) {
					writer = new PsdWriter(psdFile, size[0], size[1], positions.length + 1);
				} else {
					if(background.getAlpha() < 255) {
						writer = new PsdWriter(psdFile, size[0], size[1], positions.length);
					} else {
						writer = new PsdWriter(psdFile, size[0], size[1], positions.length, background);
					}
				}
			} catch(IOException exc) {
				throw new IOException("Error creating PSD file: " + exc);
			}
		}
		
		double psdImageScale = 1;
		if(writer != null) {
			// With a PSD being written the flat image shrinks so its longer side fits psdMaxSize:
			// 4000×3000 with a limit of 2000 gives 0.5, so 2000×1500. The PSD keeps full size.
			psdImageScale = Math.min((double)psdMaxSize / Math.max(size[0], size[1]), 1);
		}
		
		BufferedImage renderedImage;
		
		// Alpha is kept only when the background colour is translucent.
		if(background.getAlpha() < 255) {
			renderedImage = new BufferedImage((int)Math.round(size[0] * psdImageScale), (int)Math.round(size[1] * psdImageScale), BufferedImage.TYPE_INT_ARGB);
		} else {
			renderedImage = new BufferedImage((int)Math.round(size[0] * psdImageScale), (int)Math.round(size[1] * psdImageScale), BufferedImage.TYPE_INT_RGB);
		}
		
		Graphics2D g;
		
		g = renderedImage.createGraphics();
		
		g.setPaint(background);
		g.fillRect(0, 0, renderedImage.getWidth(), renderedImage.getHeight());
		
		if(backgroundImage != null) {
			
			IOException psdError = null;
			try {
				int[] imageSize = ImageTools.readOrientedDimensions(backgroundImage);
				// The background image is scaled to cover the area and centred, so the overhang is
				// cropped. Failures to read it are only printed, and the words are still drawn; a
				// PSD write error ends the render.
				BufferedImage image = ImageTools.loadScaled(backgroundImage, Math.max((double)size[0] / imageSize[0], (double)size[1] / imageSize[1]), imageScaleQuality);
				image = ImageTools.applyOrientation(image, backgroundImage);
				if(writer != null) {
					try {
						writer.addLayer(image, (int)Math.round(size[0] / 2.0 - image.getWidth() / 2.0), (int)Math.round(size[1] / 2.0 - image.getHeight() / 2.0));
					} catch(IOException exc) {
						psdError = new IOException("Error writing PSD file: " + exc);
						throw psdError;
					}
					BufferedImage scaledImage = ImageTools.scaleImage(image, psdImageScale);
					image = scaledImage;
				}
				g.drawImage(image, (int)Math.round(renderedImage.getWidth() / 2.0 - image.getWidth() / 2.0), (int)Math.round(renderedImage.getHeight() / 2.0 - image.getHeight() / 2.0), null);
			} catch(Exception exc) {
				// Identity check that separates the PSD failure, which must propagate, from load
				// failures, which are only printed.
				if(exc == psdError)
					throw psdError;
				exc.printStackTrace();
			}
			
		}
		
		BufferedImage image = null;
		int[] position = new int[2];
		
		// Shared state is reset before the loaders start, since they read and write it.
		pendingResults.clear();
		renderedCount = 0;
		error = null;
		skipped.clear();
		
		for(int i = 0; i < threadCount; i++) {
			// Each loader gets its own number out of threadCount; images come back keyed by draw
			// position.
			new Thread(new ImageLoaderWorker(this, i)).start();
		}
		
		for(int j = 0; j < positions.length; j++) {
			
			if(progressBar != null)
				progressBar.setValue(j);
			
			// Waits on the monitor until the image for draw position j is first in the set;
			// notifyAll after removal wakes threads waiting on the set, and setCancelled's notify
			// ends the wait on cancel.
			while(!cancelled && error == null) {
				synchronized(pendingResults) {
					if(!pendingResults.isEmpty() && ((LoadedImage)pendingResults.first()).index == j) {
						image = ((LoadedImage)pendingResults.first()).image;
						pendingResults.remove(pendingResults.first());
						pendingResults.notifyAll();
						break;
					} else {
						try {
							pendingResults.wait();
						} catch(InterruptedException exc) { }
					}
				}
			}
			
			if(cancelled || error != null) {
				if(writer != null) {
					try {
						writer.close();
					} catch(IOException exc) {
						throw new IOException("Error closing PSD file: " + exc);
					}
				}
				if(error != null)
					throw error;
				return renderedImage;
			}
			
			// Draw position j maps to slot order[j], matching the keys the loaders used.
			int i = order[j];
			
			if(image == null) {
				skipped.add(words[wordIndices[i]]);
				continue;
			}
			
			// Clamps the centre so the whole image stays inside: an image 100 wide in an 800 area
			// keeps its centre in [50, 749].
			position[0] = (int)Math.min(Math.max(Math.round(positions[i][0]), image.getWidth() / 2), size[0] - image.getWidth() / 2 - 1);
			position[1] = (int)Math.min(Math.max(Math.round(positions[i][1]), image.getHeight() / 2), size[1] - image.getHeight() / 2 - 1);
			
			if(writer != null) {
				try {
					writer.addLayer(image, position[0] - image.getWidth() / 2, position[1] - image.getHeight() / 2);
				} catch(IOException exc) {
					try {
						writer.close();
					} catch(IOException exc2) {
						throw new IOException("Error closing PSD file: " + exc2);
					}
					throw new IOException("Error writing PSD file: " + exc);
				}
				// The PSD layer used full-size coordinates; the flat canvas needs them scaled, and
				// the compound assignment truncates back to int.
				position[0] *= psdImageScale;
				position[1] *= psdImageScale;
				BufferedImage scaledImage = ImageTools.scaleImage(image, psdImageScale);
				image = scaledImage;
			}
			g.drawImage(image, position[0] - image.getWidth() / 2, position[1] - image.getHeight() / 2, null);
			
			image = null;
			
		}
		
		if(writer != null) {
			try {
				writer.close();
			} catch(IOException exc) {
				throw new IOException("Error closing PSD file: " + exc);
			}
		}
		
		return renderedImage;
		
	}


	/**
	 * Quick view of the layout: each slot becomes a light rectangle with a grey outline at its
	 * position and rotation. The result is scaled so its longer side fits previewSize and is never
	 * enlarged: 1600×1200 with 400 gives 0.25.
	 */
	public final BufferedImage renderPreview(int previewSize, Color background, File backgroundImage, JProgressBar progressBar) {
		
		if(progressBar != null) {
			progressBar.setValue(0);
			progressBar.setMaximum(Math.max(positions.length - 1, 1));
		}
		
		double realScale = Math.min((double)previewSize / Math.max(size[0], size[1]), 1);
		
		BufferedImage renderedImage = new BufferedImage((int)Math.round(size[0] * realScale), (int)Math.round(size[1] * realScale), BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = renderedImage.createGraphics();
		
		g.setPaint(background);
		g.fillRect(0, 0, renderedImage.getWidth(), renderedImage.getHeight());
		
		if(backgroundImage != null) {
			
			BufferedImage image = null;
			// Reuses the scaled background only for the same File object; the image was scaled
			// with this preview's factor, so a different factor still gets the cached size.
			if(backgroundImage == cachedFile) {
				image = cachedImage;
			} else {
				try {
					int[] imageSize = ImageTools.readOrientedDimensions(backgroundImage);
					image = ImageTools.loadScaled(backgroundImage, Math.max((double)size[0] / imageSize[0], (double)size[1] / imageSize[1]) * realScale, Integer.MAX_VALUE);
					image = ImageTools.applyOrientation(image, backgroundImage);
					cachedFile = backgroundImage;
					cachedImage = image;
				} catch(Exception exc) {
					exc.printStackTrace();
					image = null;
					cachedImage = null;
				}
			}
			if(image != null)
				g.drawImage(image, (int)Math.round(renderedImage.getWidth() / 2.0 - image.getWidth() / 2.0), (int)Math.round(renderedImage.getHeight() / 2.0 - image.getHeight() / 2.0), image.getWidth(), image.getHeight(), null);
			
		}
		
		int[] pos = new int[2];
		int[] dim = new int[2];
		
		for(int j = 0; j < positions.length; j++) {
			
			if(progressBar != null)
				progressBar.setValue(j);
			
			int i = order[j];
			
			int wordIndex = wordIndices[i];
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// The transform is reset for every word so rotations do not build up; each box turns
			// by −angle about its own scaled centre.
			g.setTransform(new AffineTransform());
			g.rotate(-angles[i], positions[i][0] * realScale, positions[i][1] * realScale);
			
			// The rectangle is inset by 1 pixel on each side, and at least 2 pixels across, so
			// neighbouring boxes stay visibly apart.
			dim[0] = (int)Math.max(Math.round(boxes[wordIndex][0] * realScale - 2), 2);
			dim[1] = (int)Math.max(Math.round(boxes[wordIndex][1] * realScale - 2), 2);
			
			pos[0] = (int)Math.round(positions[i][0] * realScale - boxes[wordIndex][0] * realScale / 2 + 1);
			pos[1] = (int)Math.round(positions[i][1] * realScale - boxes[wordIndex][1] * realScale / 2 + 1);
			
			g.setPaint(new Color(0.95f, 0.95f, 0.95f));
			g.fillRect(pos[0], pos[1], dim[0], dim[1]);
			g.setPaint(Color.GRAY);
			g.drawRect(pos[0], pos[1], dim[0], dim[1]);
			
		}
		
		return renderedImage;
		
	}


	/**
	 * Returns the word image rotated by rotationAngle inside a canvas sized to its rotated
	 * bounding box, over a blurred drop shadow unless outlineOnly is set. The word sits on a
	 * background-coloured padding rectangle shifted by −shadowOffset, so the shadow appears offset
	 * by +shadowOffset in screen space at any rotation. Needs the kernels, padding and
	 * shadowOffset set by arrange.
	 */
	public final BufferedImage addShadow(BufferedImage inputImage, double rotationAngle) {
		
		int d = (kernel.length - 1) / 2;
		
		int[] originalSize2 = new int[] { inputImage.getWidth() + (padding << 1), inputImage.getHeight() + (padding << 1) };
		
		// The shadow canvas is the padded word plus 2·radius on each axis, leaving room for the
		// blur falloff.
		BufferedImage shadow = new BufferedImage(originalSize2[0] + kernel.length - 1, originalSize2[1] + kernel.length - 1, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = shadow.createGraphics();
		// Shadow opacity is 75%, giving alpha 191 over black.
		int shadowAlpha = (int)Math.round(255 * 0.75);
		g.setColor(new Color(shadowAlpha << 24, true));
		
		// Solid core; the 2·radius-wide borders around it get the ramp values below.
		g.fillRect(kernel.length - 1, kernel.length - 1, originalSize2[0] - kernel.length + 1, originalSize2[1] - kernel.length + 1);
		
		Raster r = shadow.getRaster();
		DataBufferInt b = (DataBufferInt)r.getDataBuffer();
		// Writes pixels straight into the ARGB int buffer; a fresh TYPE_INT_ARGB image packs alpha
		// in the top byte with a row stride equal to its width.
		int[] bits = b.getData();
		int width = originalSize2[0] + kernel.length - 1;
		int height = originalSize2[1] + kernel.length - 1;
		for(int i = 0; i < summedKernel.length - 1; i++) {
			// Each edge column or row gets the cumulative column sum of the kernel times the
			// alpha, which is the blurred profile of a straight edge, mirrored on all four sides.
			int paddingValue = Math.round(shadowAlpha * summedKernel[summedKernel.length - 1][i]);
			int paddingColor = paddingValue << 24;
			for(int j = kernel.length - 1; j <= height - kernel.length; j++) {
				bits[j * width + i] = paddingColor;
				bits[j * width + width - i - 1] = paddingColor;
			}
			for(int j = kernel.length - 1; j <= width - kernel.length; j++) {
				bits[i * width + j] = paddingColor;
				bits[(height - i - 1) * width + j] = paddingColor;
			}
		}
		// The four corners take the full two-dimensional running sums, mirrored per corner,
		// overwriting the edge values where they overlap.
		for(int i = 0; i < summedKernel[0].length; i++)
			for(int j = 0; j < summedKernel.length; j++)
				bits[j * width + i] = Math.round(summedKernel[j][i] * shadowAlpha) << 24;
		for(int i = 0; i < summedKernel[0].length; i++)
			for(int j = 0; j < summedKernel.length; j++)
				bits[(height - j - 1) * width + i] = Math.round(summedKernel[j][i] * shadowAlpha) << 24;
		for(int i = 0; i < summedKernel[0].length; i++)
			for(int j = 0; j < summedKernel.length; j++)
				bits[j * width + width - i - 1] = Math.round(summedKernel[j][i] * shadowAlpha) << 24;
		for(int i = 0; i < summedKernel[0].length; i++)
			for(int j = 0; j < summedKernel.length; j++)
				bits[(height - j - 1) * width + width - i - 1] = Math.round(summedKernel[j][i] * shadowAlpha) << 24;
		
		int[] paddedSize = new int[] { shadow.getWidth(), shadow.getHeight() };
		
		double paddedRadius = Math.sqrt(paddedSize[0] * paddedSize[0] + paddedSize[1] * paddedSize[1]) / 2;
		double a = Math.atan((double)paddedSize[1] / paddedSize[0]);
		double a2 = Math.PI - a;
		// height first, then width
		int finalSize[] = new int[] { (int)Math.ceil(paddedRadius * 2 * Math.max(Math.abs(Math.sin(a + rotationAngle)), Math.abs(Math.sin(a2 + rotationAngle)))), (int)Math.ceil(paddedRadius * 2 * Math.max(Math.abs(Math.cos(a + rotationAngle)), Math.abs(Math.cos(a2 + rotationAngle)))) };
		
		BufferedImage finalImage = new BufferedImage(finalSize[1], finalSize[0], BufferedImage.TYPE_INT_ARGB);
		g = finalImage.createGraphics();
		g.setColor(new Color(1f, 1f, 1f, 0f));
		g.fillRect(0, 0, finalImage.getWidth(), finalImage.getHeight());
		
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Rotates about the centre of the final canvas, so the shadow stays centred whatever the
		// angle.
		g.rotate(-rotationAngle, Math.round(finalSize[1] / 2.0), Math.round(finalSize[0] / 2.0));
		
		int[] position = new int[] { (int)Math.round(finalSize[1] / 2.0 - shadow.getWidth() / 2.0), (int)Math.round(finalSize[0] / 2.0 - shadow.getHeight() / 2.0) };
		
		if(!outlineOnly)
			g.drawImage(shadow, position[0], position[1], shadow.getWidth(), shadow.getHeight(), null);
		
		g.setTransform(new AffineTransform());
		
		// Rotating about a centre shifted by −shadowOffset, with the word drawn shifted by the
		// same amount, equals rotating and then moving the word by −shadowOffset on screen.
		g.rotate(-rotationAngle, Math.round(finalSize[1] / 2.0) - shadowOffset[0], Math.round(finalSize[0] / 2.0) - shadowOffset[1]);
		if(padding > 0) {
			g.setPaint(background);
			g.fillRect(position[0] + d - shadowOffset[0], position[1] + d - shadowOffset[1], inputImage.getWidth() + (padding << 1), inputImage.getHeight() + (padding << 1));
		}
		// A 2-pixel border, or 1 when padding is 1, in the background colour; with no padding it
		// is fully transparent. It is drawn so the word lands at the padding inset.
		int paddingSize = 2;
		if(padding == 1)
			paddingSize = 1;
		BufferedImage paddedImage = new BufferedImage(inputImage.getWidth() + (paddingSize << 1), inputImage.getHeight() + (paddingSize << 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = paddedImage.createGraphics();
		if(padding > 0) {
			g2.setColor(background);
		} else {
			g2.setColor(new Color((float)0.25, (float)0.25, (float)0.25, (float)0));
		}
		g2.fillRect(0, 0, paddedImage.getWidth(), paddedImage.getHeight());
		g2.drawImage(inputImage, paddingSize, paddingSize, inputImage.getWidth(), inputImage.getHeight(), null);
		g2.dispose();
		
		g.drawImage(paddedImage, position[0] + d - paddingSize - shadowOffset[0] + padding, position[1] + d - paddingSize - shadowOffset[1] + padding, paddedImage.getWidth(), paddedImage.getHeight(), null);
		
		return finalImage;
		
	}


	/**
	 * The notify wakes renderFinal if it is waiting on pendingResults, so it sees the cancel
	 * without waiting for another result.
	 */
	public final void setCancelled(boolean cancel) {
		cancelled = cancel;
		if(cancel) {
			synchronized(pendingResults) {
				pendingResults.notifyAll();
			}
		}
	}
	
	
}
