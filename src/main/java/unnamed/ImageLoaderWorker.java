package unnamed;

import java.awt.image.BufferedImage;

/**
 * A worker thread that loads and scales the images of a collage and queues them for
 * rendering.<br>
 * <br>
 * Each loaded image gets a shadow added before it is put into the loader's pending results.
 */
final class ImageLoaderWorker implements Runnable {
	private int index;

	private WordCloud loader;

	/**
	 * This constructs a worker for the given loader.<br>
	 * <br>
	 * 
	 * @param l
	 *            the loader whose images are processed
	 * @param workerIndex
	 *            the index of this worker
	 */
	ImageLoaderWorker(WordCloud l, int workerIndex) {
		this.loader = l;
		index = workerIndex;
	}

	/**
	 * This keeps loading images until all are done, the loader is cancelled or an error
	 * occurred.<br>
	 * <br>
	 */
	@Override
	public final void run() {
		try {
			// Stops once the loader is cancelled or any worker has recorded an error.
			while (!loader.cancelled && loader.error == null) {
				int taskIndex;
				// Take the next image index from the shared counter.
				synchronized (loader.pendingResults) {

					// Once every position has been handed out, no task remains and the worker
					// ends.
					if (loader.renderedCount >= loader.positions.length) {
						break;
					}

					// Wait while this worker is beyond the worker count
					// or the results queue is full.
					if (index >= loader.workerCount || loader.pendingResults.size() >= loader.workerCount) {
						try {

							// After waking, the loop re-checks every condition, so an interrupt
							// leads to the same re-check.
							loader.pendingResults.wait();
						} catch (InterruptedException ie) {
							// nothing can be done here
						}
						continue;
					} else {
						// Read and incremented under the lock so no two workers get the same task
						// index.
						taskIndex = loader.renderedCount++;
					}
				}
				int itemIndex = loader.order[taskIndex];
				int wordIndex = loader.wordIndices[itemIndex];
				BufferedImage im;
				// A failed load still queues a result for this task index, with a null image.
				try {
					if (loader.scaleByMax) {
						im = ImageTools.loadFittedImage(loader.words[wordIndex], new int[] {
								loader.targetSize,
								loader.targetSize }, loader.imageScaleQuality,
								Double.MAX_VALUE);
					} else {
						im = ImageTools.loadScaledImage(loader.words[wordIndex],
								loader.scale, loader.imageScaleQuality);
					}
					im = loader.addShadow(im, loader.angles[itemIndex]);
				} catch (Exception e) {
					// the image could not be loaded
					im = null;
				}
				// Queue the loaded image
				synchronized (loader.pendingResults) {
					// Queued under the lock the waiting workers use; notifyAll lets them re-check
					// the queue size.
					loader.pendingResults.add(new LoadedImage(taskIndex, im));
					loader.pendingResults.notifyAll();
				}
			}
		} catch (OutOfMemoryError oome) {
			// Record the error and wake the waiting threads
			synchronized (loader.pendingResults) {
				// Setting error ends the loop in every worker once it wakes.
				loader.error = oome;
				loader.pendingResults.notifyAll();
			}
		}
	}
}
