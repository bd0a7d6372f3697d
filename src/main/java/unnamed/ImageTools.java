package unnamed;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * Static functions for common Java ImageIO manipulations.
 */
public abstract class ImageTools {
	
	/**
	 * Loads and scales image, limiting its size and increasing subsampling factor to retain quality. 
	 * @param ref image to return, can be String (http URL) or File
	 * @param limits size to fit image within
	 * @param quality upper limit on the subsampling factor
	 * @param maxScale maximum scale (<i>e.g.</i> use 1.0 to avoid image upscaling)
	 * @return image that fits into limits
	 * @throws IOException if no reader is found
	 */
	public static BufferedImage loadFitted(Object ref, int[] limits, int quality, double maxScale) 
			throws IOException {
		
	    // Open any type of input stream
		ImageInputStream iis;
		InputStream urlStream = null;
	    // Only File or String references are accepted; a String is opened as a URL and anything
	    // else throws IOException.
	    if (ref instanceof File) {
	        iis = new FileImageInputStream((File)ref);
	    } else if (ref instanceof String) {
		    iis = ImageIO.createImageInputStream(urlStream = openUrlStream((String)ref));
	    } else {
	    	throw new IOException("Invalid image reference");
	    }

		try {
		    // Get image reader
		    Iterator<?> iterator = ImageIO.getImageReaders(iis);
		    if (!iterator.hasNext()) throw new IOException("No image reader found");
		    ImageReader reader = (ImageReader)iterator.next();
		    // Forward-only seeking with metadata ignored; only image index 0 is read afterwards.
		    reader.setInput(iis, true, true);

		    // Convert source of subsample factor
		    final int width = reader.getWidth(0);
		    final int height = reader.getHeight(0);
		    // Subsamples only enough to keep at least twice the limit. E.g. 4000x3000 into 1000x1000
		    // gives floor(max(2, 1.5)) = 2, clamped to 1..quality, so 2000x1500 is read and then
		    // fitted to 1000x750.
		    int subsample = 
		    	(int)Math.min(Math.max(Math.floor(Math.max((double)width / limits[0] / 2, (double)height / limits[1] / 2)), 1), quality);
		    ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(subsample, subsample, 0, 0);

			// Read image data with subsampling 
			BufferedImage image = reader.read(0, param);
			reader.dispose();
			return fitImageLimited(convertToRgb(image), limits, maxScale);
		} finally {
			// Closing the image stream leaves a URL stream open, so both are closed, on every
			// path.
			iis.close();
			if (urlStream != null) urlStream.close();
		}
	}

	/**
	 * Loads and scales image, increasing subsampling factor to retain quality.
	 * @param ref image to return, can be String (http URL) or File
	 * @param scale scaling factor
	 * @param quality upper limit on the subsampling factor
	 * @return scaled image
	 * @throws IOException if no reader is found
	 */
	public static BufferedImage loadScaled(Object ref, double scale, int quality) 
			throws IOException {
		
	    // Open any type of input stream
		ImageInputStream iis;
		InputStream urlStream = null;
	    if (ref instanceof File) {
	        iis = new FileImageInputStream((File)ref);
	    } else if (ref instanceof String) {
		    iis = ImageIO.createImageInputStream(urlStream = openUrlStream((String)ref));
	    } else {
	    	throw new IOException("Invalid image reference");
	    }

		try {
		    // Get image reader
		    Iterator<?> iterator = ImageIO.getImageReaders(iis);
		    if (!iterator.hasNext()) throw new IOException("No image reader found");
		    ImageReader reader = (ImageReader)iterator.next();
		    reader.setInput(iis, true, true);

		    // Convert source of subsample factor
		    final int width = reader.getWidth(0);
		    final int height = reader.getHeight(0);
		    // Same idea as loadFitted, driven by scale alone: scale 0.25 gives subsample 2, and any
		    // scale of 0.5 or more gives 1.
		    int subsample = (int)Math.min(Math.max(1 / scale / 2, 1), quality);
		    ImageReadParam param = reader.getDefaultReadParam();
			param.setSourceSubsampling(subsample, subsample, 0, 0);

			// Read image data with subsampling 
			BufferedImage image = reader.read(0, param);
			reader.dispose();
			// Target size comes from the original dimensions, not the subsampled ones: 4000x3000 at
			// 0.25 is always 1000x750.
			return resizeImage(convertToRgb(image), 
				new int[] { (int)Math.round(width * scale), (int)Math.round(height * scale) });
		} finally {
			// Closing the image stream leaves a URL stream open, so both are closed, on every
			// path.
			iis.close();
			if (urlStream != null) urlStream.close();
		}
	}
	
	/**
	 * Loads and scales image.
	 * @param ref image to return, can be String (http URL) or File
	 * @param limits size to fit image within
	 * @return image that fits into limits
	 * @throws IOException if no reader is found
	 */
	public static BufferedImage loadFitted(Object ref, int[] limits) 
			throws IOException {
		// MAX_VALUE leaves the subsampling uncapped, and maxScale 1.0 means small images are never
		// enlarged.
		return loadFitted(ref, limits, Integer.MAX_VALUE, 1.0);
	}

	/**
	 * Scales image by given factor.
	 * @param image original image
	 * @param scale scaling factor
	 * @return scaled image
	 */
	public static BufferedImage scaleImage(BufferedImage image, double scale) {
		// A null image passes straight through as null.
		if (image == null) {
			return null;
		} else {
			return resizeImage(image, 
				new int[] { (int)Math.round(image.getWidth() * scale), (int)Math.round(image.getHeight() * scale) } );
		}
	}

	/**
	 * Scales image to fit within limits.
	 * @param image original image
	 * @param limits size to fit
	 * @return scaled image
	 */
	public static BufferedImage fitImage(BufferedImage image, int[] limits) {
		// Double.MAX_VALUE puts no cap on the scale, so small images are enlarged to fill the
		// limits.
		return fitImageLimited(image, limits, Double.MAX_VALUE);
	}

	/**
	 * Scales image to fit within limits.
	 * @param image original image
	 * @param limits size to fit
	 * @param maxScale maximum scaling factor
	 * @return scaled image
	 */
	public static BufferedImage fitImageLimited(BufferedImage image, int[] limits, double maxScale) {
		if (image == null) {
			return null;
		} else {
			// The smaller ratio wins, so the aspect ratio is kept: 800x600 into 400x400 gives
			// min(0.5, 0.667) = 0.5, i.e. 400x300. Neither side drops below one pixel, so a thin
			// strip keeps its row.
			double scale = Math.min(Math.min((double)limits[0] / image.getWidth(), (double)limits[1] / image.getHeight()), maxScale);
			return resizeImage(image, 
				new int[] { Math.max(1, (int)Math.round(image.getWidth() * scale)), Math.max(1, (int)Math.round(image.getHeight() * scale)) } );
		}
	}

	/**
	 * Workhorse function for scaling image to target size.
	 * @param original original image
	 * @param size target size
	 * @return scaled image
	 */
	private static BufferedImage resizeImage(BufferedImage original, int[] size) {
		BufferedImage scaled = original;
		// When the size already matches, the same instance is returned rather than a copy.
		if ((original == null) || (original.getWidth() == size[0] && original.getHeight() == size[1])) {
			return original;
		} else 
		if (original.getWidth() < size[0] && original.getHeight() < size[1]) {
			// Use bicubic method when upscaling 
			scaled = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
			// This branch runs only when both dimensions grow; any other mix takes the stepwise
			// path below.
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.drawImage(original, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
			g.dispose();
		} else {
			// Use incremental rescaling method when downscaling
			double peakScale = Math.min((double)size[0] / original.getWidth(), (double)size[1] / original.getHeight());
			// Each step at most halves the size. E.g. peakScale 0.2 gives ceil(2.32) = 3 steps of
			// about 0.585 each. At least one step runs, so a peakScale of exactly 1 (one side grows,
			// the other stays) still gives the requested size.
			int iterations = Math.max(1, (int)Math.ceil(Math.log(peakScale) / Math.log(0.5)));
			double targetScale = Math.pow(peakScale, 1.0 / iterations);
			for (int i = 0; i < iterations; i++) {
				// The last step always uses the exact requested size, so rounding in earlier steps
				// cannot change the final dimensions.
				int[] targetSize = (i < iterations - 1) ? 
					new int[] { (int)Math.round(scaled.getWidth() * targetScale), (int)Math.round(scaled.getHeight() * targetScale) } :
					new int[] { size[0], size[1] };
				BufferedImage step = new BufferedImage(targetSize[0], targetSize[1], BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = step.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(scaled, 0, 0, targetSize[0], targetSize[1], null);
				g.dispose();
				scaled = step;
			}
		} 
		return scaled;
	}

	/**
	 * Converts image to sRGB colour space.
	 * @param image image to convert
	 * @return converted image
	 */
	private static BufferedImage convertToRgb(BufferedImage image) {
		// sRGB images are returned unchanged, whatever their type; any other colour space is
		// redrawn into a new ARGB image.
		if (image.getColorModel().getColorSpace().isCS_sRGB()) {
			return image;
		} else {
			BufferedImage scaled = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			return scaled;
		}
	}
	
	/**
	 * Applies the orientation of the referenced image to image.
	 * @param image image to apply transform
	 * @param ref image to obtain orientation from
	 * @return transformed image
	 * @throws IOException 
	 */
	public static BufferedImage applyOrientation(BufferedImage image, Object ref) 
			throws IOException {
		int orientation = ExifOrientationReader.getExifOrientation((File) ref);
		// Orientation 0 returns the same instance; ±90 swaps the canvas dimensions and other
		// angles keep them.
		if (orientation == 0) return image;
		BufferedImage transformed = 
			(orientation == 90 || orientation == -90) ?
			(new BufferedImage(image.getHeight(), image.getWidth(), image.getType())) :
			(new BufferedImage(image.getWidth(), image.getHeight(), image.getType()));
		Graphics2D g2d = transformed.createGraphics();
		// The image is rotated about the canvas centre and drawn centred on it. E.g. 400x300 at 90
		// gives a 300x400 canvas, drawn at (-50, 50).
		g2d.rotate(Math.PI * orientation / 180, transformed.getWidth() / 2d, transformed.getHeight() / 2d);
		g2d.drawImage(image, 
			(int)Math.round(transformed.getWidth() / 2d - image.getWidth() / 2d),
			(int)Math.round(transformed.getHeight() / 2d - image.getHeight() / 2d),
			null);
		return transformed;
	}
	
	/**
	 * Rotates image about its centre by angle anticlockwise, onto a canvas large enough to hold the rotated image.
	 * @param image input image
	 * @param angle rotation angle
	 * @return rotated image
	 */
	public static BufferedImage rotateImage(BufferedImage image, double angle) {
		double dx = image.getWidth() / 2d;
		double dy = image.getHeight() / 2d;
		double cosA = Math.cos(angle);
		double sinA = Math.sin(angle);
		// These are half-extents of the rotated corners; the shift below doubles them, so the
		// canvas always has even sides. The angle is in radians.
		int newWidth  = (int)Math.ceil(Math.max(Math.abs(dx * cosA - dy * sinA), Math.abs(dx * cosA + dy * sinA)));
		int newHeight = (int)Math.ceil(Math.max(Math.abs(dx * sinA + dy * cosA), Math.abs(dx * sinA - dy * cosA)));
		// A custom type, such as a 16-bit PNG's, can't be created by type, so it turns into ARGB.
		BufferedImage transformed = new BufferedImage(newWidth << 1, newHeight << 1,
			image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
		Graphics2D g2d = transformed.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Java2D's y axis points down, so a negative angle turns the image anticlockwise on
		// screen.
		g2d.rotate(-angle, transformed.getWidth() / 2d, transformed.getHeight() / 2d);
		g2d.drawImage(image, 
			(int)Math.round(transformed.getWidth() / 2d - image.getWidth() / 2d), 
			(int)Math.round(transformed.getHeight() / 2d - image.getHeight() / 2d),
			null);
		return transformed;
	}
	
	/**
	 * Gets dimensions of image.
	 * @param ref File or String pointing to HTTP URL
	 * @return dimensions
	 * @throws IOException if unable to read dimensions
	 */
	public static int[] readDimensions(Object ref) throws IOException {
		
	    // Open any type of input stream
		ImageInputStream iis;
		InputStream urlStream = null;
	    if (ref instanceof File) {
	        iis = new FileImageInputStream((File)ref);
	    } else if (ref instanceof String) {
		    iis = ImageIO.createImageInputStream(urlStream = openUrlStream((String)ref));
	    } else {
	    	throw new IOException("Invalid image reference");
	    }

		try {
		    // Get image reader
		    Iterator<?> iterator = ImageIO.getImageReaders(iis);
		    if (!iterator.hasNext()) throw new IOException("No image reader found");
		    ImageReader reader = (ImageReader)iterator.next();
		    reader.setInput(iis, true, true);
			// Reads only the header dimensions of image 0; no pixels are decoded.
			int[] size = new int[] { reader.getWidth(0), reader.getHeight(0) };
			reader.dispose();
			return size;
		} finally {
			// Closing the image stream leaves a URL stream open, so both are closed, on every
			// path.
			iis.close();
			if (urlStream != null) urlStream.close();
		}
	}

	/**
	 * Gets dimensions of image accounting for its orientation.
	 * @param ref File or String pointing to HTTP URL
	 * @return dimensions
	 * @throws IOException  
	 */
	public static int[] readOrientedDimensions(Object ref) 
			throws IOException {
		int[] size = readDimensions(ref);
		int orientation = ExifOrientationReader.getExifOrientation((File) ref);
		// A quarter turn either way swaps width and height; 180 keeps them.
		if (orientation == 90 || orientation == -90) {
			int swap = size[0];
			size[0] = size[1];
			size[1] = swap;
		}
		return size;
	}

	// *************************************************
	// Downloading 
	
	/**
     * Opens URL stream for image parsing.
     * @param address URL to open
     * @return input stream
     * @throws IOException if error
     */
    protected static InputStream openUrlStream(String address) 
    		throws IOException {
    	try {
    		// Any failure, including a non-HTTP URL failing the cast, surfaces as an IOException
    		// carrying the original exception's text.
    		HttpURLConnection connection = (HttpURLConnection)((new URI(address)).toURL().openConnection());
    		// A fixed browser-style User-Agent is sent, with a 10-second limit each for connecting
    		// and for reading.
    		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; nl; rv:1.9.0.6) Gecko/2009011913 Firefox/3.0.6");
    		connection.setConnectTimeout(10000);
    		connection.setReadTimeout(10000);
		    return connection.getInputStream();
    	} catch (Exception e) {
    		throw new IOException(e.toString());
    	}
    }
    
    /**
	 * Searches web pages for images within URLs provided
	 * @param pages list of web pages to search
	 * @return image locations
	 */
	public static ArrayList findImages(String[] pages) {
		ArrayList images = new ArrayList();
		for (int i = 0; i < pages.length; i++) {
			String page = pages[i];
			try {
				// Make HTTP connection
				if (page.indexOf("/") != -1 || page.indexOf("\\") != -1) {
					// Nothing
				} else {
					// Allow no path after domain 
					page += "/";
				}
				if (!page.matches("(?i)^(ftp|http|https|file):.*")) {
					// Allow no protocol (assumed HTTP)
					page = "http://" + page;
				}
				URL pageUrl = new URL(page);
				// Non-HTTP pages fail this cast and are dropped by the outer catch, as is any
				// other error for that page.
				HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
				connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; nl; rv:1.9.0.6) Gecko/2009011913 Firefox/3.0.6");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// A missing content type throws on startsWith and the page is skipped.
				String type = connection.getContentType();
				if (type.startsWith("text/html")) {
					// Web page case: regex images from links like <img src="..."></img>
					String html = readStreamAsString(connection.getInputStream());
					// Splits at each img tag up to its src=; parts[0] is the text before the first
					// tag, so the loop starts at 1.
					String[] parts = html.split("<[Ii][Mm][Gg][^>]*[Ss][Rr][Cc]\\s*=\\s*");
					for (int i2 = 1; i2 < parts.length; i2++) {
    		        	// Trim to content within quotes or spaces
    		        	char quoteChar = parts[i2].charAt(0);
    		        	int start = (quoteChar == '"' || quoteChar == '\'') ? 1 : 0;
    		        	int quoteIndex = (start == 1) ? parts[i2].indexOf(quoteChar, 1) : parts[i2].split("[\\s>]", 2)[0].length();
    		        	// A quoted value ends at its closing quote, an unquoted one at a space or the
    		        	// tag's end; an empty value or one with no closing quote is skipped.
    		        	if (quoteIndex <= start) continue;
						String imageUrl = parts[i2].substring(start, quoteIndex);
						try {
							// Resolve relative link against the page
							imageUrl = (new URL(pageUrl, imageUrl)).toString();
						} catch (MalformedURLException e) {
							// URL errors fail silently
    		        	}
						// Links from img tags are added without a duplicate check; only the direct
						// matches below are de-duplicated.
						images.add(imageUrl);
					}
					// Also get image links directly
					Pattern urlPattern = Pattern.compile("(?i)((ftp|http|https|file):(([A-Za-z0-9$_.+!*(),;/?:@&~=-])|%[A-Fa-f0-9]{2}){2,}(#([a-zA-Z0-9][a-zA-Z0-9$_.+!*(),;/?:@&~=%-]*))?([A-Za-z0-9$_+!*();/?:~-]))[.](jpe?g|png|gif|bmp|tiff)");
					Matcher urlMatcher = urlPattern.matcher(html);
					while (urlMatcher.find()) {
						String imageUrl = urlMatcher.group();
    		        	if (!images.contains(imageUrl)) {
    		        		images.add(imageUrl);
    		        	}
					}
				} else {
					if (type.startsWith("image")) {
						// Direct image case
						images.add(page);
					}
					connection.disconnect();
				}
			} catch (Exception e) {
				// Continue on...
			}
		}
		// This is never null: a raw list of String URLs, empty when no page yields anything.
		return images;
	}
	
	/**
	 * Reads InputStream into string.
	 * @param in input stream to read
	 * @return string consisting of stream
	 * @throws IOException if error
	 */
	private static String readStreamAsString(InputStream in) 
			throws IOException {
		byte[] b = new byte[1024];
		int length;
		// The bytes are decoded once at the end, so a character split between two reads stays whole.
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		while (true) {
	    	try {
				// A read timeout ends the read like any other IOException, so a stalled server
				// can't hold the search.
				if ((length = in.read(b)) == -1) break;
				result.write(b, 0, length);
			} catch (SocketTimeoutException e1) {
				in.close();
				throw e1;
			}
		}
		in.close();
		return result.toString("UTF8");
	}

}
