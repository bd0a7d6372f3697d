package unnamed;

import java.io.File;

import javax.swing.JProgressBar;

/**
 * Probe workers share placedCount; each claims the next image under the words lock.
 */
final class ImageSizeProbe implements Runnable {
	private int limit2;

	private JProgressBar progressBar;

	private int[] sizes;

	private WordCloud loader;

	/**
	 * Constructs an image size probe object.<br>
	 * <br>
	 * 
	 * @param size
	 *            the number of images to examine
	 * @param progress
	 *            a progress bar component to report progress to, or null, if no progress
	 *            reporting is necessary
	 * @param fileSizes
	 *            an array receiving a value for each image read from a file
	 */
	ImageSizeProbe(WordCloud l2, int size, JProgressBar progress, int[] fileSizes) {
		this.loader = l2;
		this.limit2 = size;
		this.progressBar = progress;
		this.sizes = fileSizes;
	}

	/**
	 * This reads the dimensions of the images up to <i>limit</i> into the loader's boxes;
	 * unreadable or empty images get zero dimensions.<br>
	 * <br>
	 */
	@Override
	public final void run() {
		while (!loader.cancelled && loader.placedCount < limit2) {
			int ix;
			synchronized (loader.words) {
				// Re-checked inside the lock because another probe may have advanced placedCount
				// since the loop test.
				if (loader.cancelled || loader.placedCount >= limit2) {
					break;
				}
				if (progressBar != null) {
					progressBar.setValue(loader.placedCount);
				}
				ix = loader.placedCount++;
			}
			int wordIndex = loader.wordIndices[ix];
			try {
				// Only File sources get a size recorded; other sources keep their entry in sizes.
				int[] dims = ImageTools.readDimensions(loader.words[wordIndex]);
				loader.boxes[wordIndex][0] = dims[0];
				loader.boxes[wordIndex][1] = dims[1];
				if (loader.words[wordIndex] instanceof File) {
					sizes[wordIndex] = FileUtils.readSize((File) loader.words[wordIndex]);
				}
			} catch (Exception e) {
				loader.boxes[wordIndex][0] = 0;
				loader.boxes[wordIndex][1] = 0;
				sizes[wordIndex] = 0;
				continue;
			}
			// A nonpositive width or height zeroes both, so both slots are zero whenever either is
			// not positive.
			if (loader.boxes[wordIndex][0] <= 0 || loader.boxes[wordIndex][1] <= 0) {
				loader.boxes[wordIndex][0] = 0;
				loader.boxes[wordIndex][1] = 0;
			}
		}
	}
}
