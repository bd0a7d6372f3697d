package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Worker that claims indices under the results monitor, loads images and posts IndexedImage
 * results; stops on cancel, error, or when every index is claimed.
 */
final class ImageLoaderTask implements Runnable
{
	private CollageRenderer owner;
	private int workerIndex;
	
	ImageLoaderTask(final CollageRenderer owner, final int index)
	{
		this.owner= owner;
		workerIndex= index;
	}
	
	public final void run()
	{
		try
		{
			while (!owner.cancelled && owner.error == null)
			{
				// check for available workload in blocking fashion
				final int index;
				synchronized (owner.results)
				{
					if (owner.nextIndex >= owner.positions.length)
					{
						// no more workload
						return;
					}
					
					// Parks workers numbered at or past workerCount and caps pending results at
					// workerCount; only notifyAll on results wakes it, then all checks rerun.
					if (workerIndex >= owner.workerCount ||
						owner.results.size() >= owner.workerCount)
					{
						// wait while this worker is beyond the active count or enough results are pending
						try{owner.results.wait();}catch(InterruptedException e){}
						continue;
					}
					
					// Claimed under the lock, so each index goes to exactly one worker.
					index= owner.nextIndex++;
				}
				
				// load and transform the image
				final int fileIndex= owner.order[index];
				BufferedImage image= null;
				try
				{
					if (owner.uniformScale)
					{
						// load scaled to fit within the target size
						image= ImageUtils.loadImage(owner.files[fileIndex], new int[] {owner.targetSize, owner.targetSize}, owner.quality, Double.MAX_VALUE);
					}
					else
					{
						// load scaled by the given factor
						image= ImageUtils.loadImageScaled(owner.files[fileIndex], owner.scale, owner.quality);
					}
					
					image= owner.applyShadow(image, owner.angles[fileIndex]);
				}
				catch (final Exception e)
				{
					System.out.println(owner.files[fileIndex]);
					e.printStackTrace();
					// A failed load still posts a null image, so every claimed index gets a
					// result.
					image= null;
				}
				
				// hand the result over and wake waiting threads
				synchronized(owner.results)
				{
					owner.results.add(new IndexedImage(index, image));
					owner.results.notifyAll();
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			synchronized (owner.results)
			{
				// Set under the lock and broadcast so waiting workers see it and stop.
				owner.error= e;
				owner.results.notifyAll();
			}
		}
	}
}
