package unnamed;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public abstract class ImageUtils
{
	/**
	 * Decodes the file to fit inside targetSize, keeping aspect ratio. subsampleCap limits the
	 * read-time step; scaleCap limits the final scale, so 1 never enlarges the decoded image.
	 */
	public static BufferedImage loadImage(final File file, final int[] targetSize, int subsampleCap, double scaleCap) throws IOException
	{
		// read the image size
		final ImageInputStream iis= new FileImageInputStream(file);
		try
		{
			final Iterator iter = ImageIO.getImageReaders(iis);
			if (!iter.hasNext())
			{
				throw new IOException( "No image reader found" );
			}
			
			final ImageReader reader = (ImageReader)iter.next();
			reader.setInput(iis , true, true);

			final int width = reader.getWidth(0);
			final int height = reader.getHeight(0);
			
			// compute subsample rate
			final int subsampleRate = (int)Math.min(Math.max(Math.floor(Math.max(width / (double)targetSize[0] / 2, height / (double)targetSize[1] / 2)), 1), subsampleCap);
			
			// read the image with subsampling
			final ImageReadParam param = reader.getDefaultReadParam();
			// Reads every n-th pixel while keeping at least twice the target in the limiting axis.
			// Example: 4000x3000 into 500x500 gives max(4, 3) = 4, decoding 1000x750, later scaled to
			// 500x375.
			param.setSourceSubsampling(subsampleRate, subsampleRate, 0, 0);
			
			BufferedImage image = reader.read(0, param);
			reader.dispose();
			
			// color convert if necessary
			image= toSRGB(image);
			
			// scale
			image= scaleImageWithin(image, targetSize, scaleCap);
			
			return image;
		}
		finally
		{
			// The file is closed on every path, a failed read included.
			iis.close();
		}
	}
	
	/**
	 * Decodes the file scaled by targetScale, subsampling at read time by at most subsampleCap.
	 */
	public static BufferedImage loadImageScaled(final File file, double targetScale, int subsampleCap) throws IOException
	{
		// read the image size
		final ImageInputStream iis= new FileImageInputStream(file);
		try
		{
			final Iterator iter = ImageIO.getImageReaders(iis);
			if (!iter.hasNext())
			{
				throw new IOException( "No image reader found" );
			}
			
			final ImageReader reader = (ImageReader)iter.next();
			reader.setInput(iis, true, true);
			
			final int width = reader.getWidth(0);
			final int height = reader.getHeight(0);
			
			// compute subsample rate
			final int subsampleRate = (int)Math.min(Math.max(1 / targetScale / 2, 1), subsampleCap);
			
			// read the image with subsampling
			final ImageReadParam param = reader.getDefaultReadParam();
			// Step is 1/targetScale/2, at least 1: scale 0.1 reads every 5th pixel, 0.5 or more reads
			// all. The final size comes from the original dimensions, not the subsampled ones.
			param.setSourceSubsampling(subsampleRate, subsampleRate, 0, 0);
			
			BufferedImage image = reader.read(0, param);
			reader.dispose();
			
			// color convert if necessary
			image= toSRGB(image);
			
			// scale
			image= resizeImage(image, new int[] {(int)Math.round(width * targetScale), (int)Math.round(height * targetScale)});
			
			return image;
		}
		finally
		{
			// The file is closed on every path, a failed read included.
			iis.close();
		}
	}
	
	public static BufferedImage loadImageToSize(final File file, final int[] targetSize) throws IOException
	{
		// Unlimited subsampling; scale cap 1 never enlarges the decoded image.
		return loadImage(file, targetSize, Integer.MAX_VALUE, 1);
	}
	
	public static BufferedImage scaleImage(BufferedImage image, final double scale)
	{
		if (image == null)
		{
			return null;
		}
		
		return resizeImage(image, new int[] {(int)Math.round(image.getWidth() * scale), (int)Math.round(image.getHeight() * scale)});
	}
	
	public static BufferedImage scaleImageToSize(BufferedImage image, final int[] targetSize)
	{
		return scaleImageWithin(image, targetSize, Double.MAX_VALUE);
	}
	
	public static BufferedImage scaleImageWithin(BufferedImage image, final int[] targetSize, double scaleCap)
	{
		if (image == null)
		{
			return null;
		}
		
		// Largest uniform scale fitting both axes, then capped: 800x600 into 400x400 gives 0.5, so
		// 400x300. Neither side drops below one pixel, so a thin strip keeps its row.
		final double scale = Math.min(Math.min(targetSize[0] / (double)image.getWidth(), targetSize[1] / (double)image.getHeight()), scaleCap);
		return resizeImage(image, new int[] {Math.max(1, (int)Math.round(image.getWidth() * scale)), Math.max(1, (int)Math.round(image.getHeight() * scale))});
	}
	
	private static BufferedImage resizeImage(BufferedImage image, final int[] targetSize)
	{
		// Null or an already matching size returns the same instance.
		if (image == null ||
			image.getWidth() == targetSize[0] &&
			image.getHeight() == targetSize[1])
		{
			return image;
		}
		
		// upscaling
		if (image.getWidth() < targetSize[0] &&
			image.getHeight() < targetSize[1])
		{
			// Enlarges only when both axes grow; one bicubic pass into ARGB.
			BufferedImage scaledImage = new BufferedImage(targetSize[0], targetSize[1], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaledImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(image, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
			g.dispose();
			
			return scaledImage;
		}
		else
		{
			// downscale in steps of at most half each
			final double scale = Math.min(targetSize[0] / (double)image.getWidth(), targetSize[1] / (double)image.getHeight());
			// Bilinear drawImage shrinking by more than half skips source pixels, so each step
			// shrinks by at most half. Scale 0.1 needs ceil(3.32) = 4 steps of about 0.562: 1000
			// wide goes 562, 316, 178, then the exact target 100. Scale 1 (one axis grows, the other
			// stays) still takes the one step to the target.
			final int steps = Math.max(1, (int)Math.ceil(Math.log(scale) / Math.log(0.5)));
			final double targetStepScale = Math.pow(scale, 1.0 / steps);
			int stepWidth;
			int stepHeight;
			for (int step= 0; step < steps; step++)
			{
				final BufferedImage scaledImage;
				// Intermediate sizes round from the previous step; the last step snaps to
				// targetSize.
				if (step < steps - 1)
				{
					// scale by step scale
					stepWidth = (int)Math.round(image.getWidth() * targetStepScale);
					stepHeight = (int)Math.round(image.getHeight() * targetStepScale);
				}
				else
				{
					// last step, downscale to target size
					stepWidth = targetSize[0];
					stepHeight = targetSize[1];
				}
				
				scaledImage = new BufferedImage(stepWidth, stepHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaledImage.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, stepWidth, stepHeight, null);
				g.dispose();
				image = scaledImage;
			}
			
			return image;
		}
	}
	
	private static BufferedImage toSRGB(BufferedImage image)
	{
		// Drawing onto an ARGB image converts other color spaces, such as grayscale, to sRGB.
		if (!image.getColorModel().getColorSpace().isCS_sRGB())
		{
			BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = convertedImage.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = convertedImage;
		}
		
		return image;
	}
	
	/**
	 * The angle is used as degrees; a quarter turn swaps the canvas sides, and the image is drawn
	 * centered, rotated about the canvas center.
	 */
	public static BufferedImage applyExifRotation(BufferedImage image, final File file) throws IOException
	{
		int rotationAngle = ExifOrientationReader.getExifOrientation(file);
		
		if (rotationAngle != 0)
		{
			BufferedImage rotatedImage;
			if (rotationAngle == 90 ||
				rotationAngle == -90)
			{
				rotatedImage = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
			}
			else
			{
				rotatedImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
			}
			
			Graphics2D g = rotatedImage.createGraphics();
			g.rotate(rotationAngle * Math.PI / 180, rotatedImage.getWidth() / 2.0, rotatedImage.getHeight() / 2.0);
			g.drawImage(image, (int)Math.round(rotatedImage.getWidth() / 2.0 - image.getWidth() / 2.0), (int)Math.round(rotatedImage.getHeight() / 2.0 - image.getHeight() / 2.0), null);
			image= rotatedImage;
		}
		
		return image;
	}
	
	public static BufferedImage rotateImage(final BufferedImage image, double angle)
	{
		final double centerX = image.getWidth() / 2.0;
		final double centerY = image.getHeight() / 2.0;
		
		// compute the canvas size to fit rotation
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		// Bounding box from the rotated half-extents, doubled so the image stays centered. 400x300
		// at pi/2 gives a 300x400 canvas.
		int width= (int)Math.ceil(Math.max(Math.abs(centerX * cos - centerY * sin), Math.abs(centerX * cos + centerY * sin))) << 1;
		int height= (int)Math.ceil(Math.max(Math.abs(centerX * sin + centerY * cos), Math.abs(centerX * sin - centerY * cos))) << 1;
		
		// A custom type, such as a 16-bit PNG's, can't be created by type, so it turns into ARGB.
		BufferedImage rotatedImage = new BufferedImage(width, height, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		
		Graphics2D g = rotatedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.rotate(-angle, rotatedImage.getWidth() / 2.0, rotatedImage.getHeight() / 2.0);
		g.drawImage(image, (int)Math.round(rotatedImage.getWidth() / 2.0 - image.getWidth() / 2.0), (int)Math.round(rotatedImage.getHeight() / 2.0 - image.getHeight() / 2.0), null);
		
		return rotatedImage;
	}
	
	public static int[] readImageSize(File file) throws IOException
	{
		final ImageInputStream iis= new FileImageInputStream(file);
		try
		{
			final Iterator iter = ImageIO.getImageReaders(iis);
			if (!iter.hasNext())
			{
				throw new IOException( "No image reader found" );
			}
			
			final ImageReader reader = (ImageReader)iter.next();
			reader.setInput(iis , true, true);
			
			int[] size = new int[] {reader.getWidth(0), reader.getHeight(0)};
			reader.dispose();
			
			return size;
		}
		finally
		{
			// The file is closed on every path, a failed read included.
			iis.close();
		}
	}
	
	public static int[] readOrientedSize(File file) throws IOException
	{
		int[] size = readImageSize(file);
		
		int rotationAngle = ExifOrientationReader.getExifOrientation(file);
		// Swapped for a quarter turn so the size matches the output of applyExifRotation.
		if (rotationAngle == 90 ||
			rotationAngle == -90)
		{
			int temp = size[0];
			size[0] = size[1];
			size[1] = temp;
		}
		
		return size;
	}
}
