/*
 * Runs one collage job on its own thread. Unless a layout can be reused, it puts a new
 * CollageRenderer in gui.workerTask, calls prepare, optimize and renderPreview in that order, and
 * shows the preview. When saveCollage is set, it then renders the full collage, writes it as PNG
 * or JPEG (or, for PSD, passes the output path to render and writes nothing itself) and shows a
 * thumbnail. State is shared through the GUI's public fields, and the renderer's cancelled flag is
 * checked after each long step.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

// Worker thread for generating the collage image.
public final class CollageTask implements Runnable
{
	/**
	 * When false, the run only builds and previews a layout; when true, it also renders the
	 * collage and writes outputFile.
	 */
	private boolean saveCollage;
	private Layout shape;
	private int[] collageSize;
	private double aspectRatio;
	private int photoSize;
	private int photoCount;
	private double spacing;
	private double borderRatio;
	private boolean randomStart;
	private boolean uniformScale;
	private boolean livePreview;
	private File[] photoFiles;
	private int[] photoRotations;
	private Color backgroundColor;
	private File backgroundPhoto;
	private File outputFile;
	private boolean savePsd;
	private Color borderColor;
	/**
	 * Percent from 0 to 100, divided by 100 for the JPEG writer, so 85 becomes 0.85; the writer
	 * rejects values outside 0.0 to 1.0.
	 */
	private int jpegQuality;
	private ShapeCollageGUI gui;
	
	public CollageTask(ShapeCollageGUI gui, boolean saveCollage, Layout shape, int[] collageSize, double aspectRatio, int photoSize, int photoCount, double spacing, double borderRatio, boolean randomStart, boolean uniformScale, boolean livePreview, File[] photoFiles, int[] photoRotations, Color backgroundColor, File backgroundPhoto, File outputFile, boolean savePsd, Color borderColor, int jpegQuality)
	{
		this.gui = gui;
		this.saveCollage = saveCollage;
		this.shape = shape;
		this.collageSize = collageSize;
		this.aspectRatio = aspectRatio;
		this.photoSize = photoSize;
		this.photoCount = photoCount;
		this.spacing = spacing;
		this.borderRatio = borderRatio;
		this.randomStart = randomStart;
		this.uniformScale = uniformScale;
		this.livePreview = livePreview;
		this.photoFiles = photoFiles;
		this.photoRotations = photoRotations;
		this.backgroundColor = backgroundColor;
		this.backgroundPhoto = backgroundPhoto;
		this.outputFile = outputFile;
		this.savePsd = savePsd;
		this.borderColor = borderColor;
		this.jpegQuality = jpegQuality;
	}
	
	/**
	 * Runs on its own thread. Every early exit goes through cancelCollage or resetState so the
	 * GUI is put back into a usable state.
	 */
	public final void run()
	{
		try
		{
			gui.progressBar.setValue(0);
			
			// The layout is rebuilt unless a reusable layout exists and saveCollage is set.
			if (!gui.canReuseLayout || !saveCollage)
			{
				gui.statusLabel.setText("Scanning through photos");
				// A fresh renderer replaces any previous one in gui.workerTask, and
				// ThreadingToggleAction reads this same field to update the worker count.
				gui.workerTask = new CollageRenderer(shape, collageSize, aspectRatio, photoSize, photoCount, spacing, borderRatio, randomStart, uniformScale);
				gui.workerTask.livePreview = livePreview;
				gui.workerTask.workerCount = gui.threadCount;
				gui.workerTask.prepare(photoFiles, photoRotations, gui.statusLabel);
				
				if (gui.workerTask.cancelled)
				{
					ShapeCollageGUI.cancelCollage(gui);
					return;
				}
				else if (gui.workerTask.targetCount <= 0)
				{
					// A targetCount of zero or below means no photo could be read, so the user is
					// told and the GUI is reset before any layout is built.
					JOptionPane.showMessageDialog(gui.statusPanel.getParent(), "None of the photos could be read.  Please verify the photos and try again.", "Error", JOptionPane.ERROR_MESSAGE);
					gui.resetState("Error");
					return;
				}
				
				gui.progressBar.setStringPainted(true);  // Displays the progress percentage next to the progress bar.
				
				gui.statusLabel.setText("Creating the layout");
				gui.infoLabel.setText("Dimensions: " + gui.workerTask.canvasSize[0] + " x " + gui.workerTask.canvasSize[1] + ", # Photos: " + gui.workerTask.targetCount);
				// Fits the longer canvas side into previewSize, capped at 1 so that small canvases
				// are never enlarged. With previewSize 400, a 2000 x 1000 canvas gives 0.2 and a
				// 400 x 200 label; a 300 x 200 canvas gives 1.33, which is capped to 1.
				double min = Math.min(((double)gui.previewSize / Math.max(gui.workerTask.canvasSize[0], gui.workerTask.canvasSize[1])), 1);
				gui.dropHintLabel.setPreferredSize(new Dimension((int)Math.round(gui.workerTask.canvasSize[0]*min), (int)Math.round(gui.workerTask.canvasSize[1]*min)));
				gui.dropHintLabel.setBorder(gui.defaultStatusBorder);
				gui.workerTask.optimize(gui.progressBar, gui.dropHintLabel, gui.previewSize, backgroundColor, backgroundPhoto);
				
				if (gui.workerTask.cancelled)
				{
					ShapeCollageGUI.cancelCollage(gui);
					return;
				}
				
				// Show a preview of the collage.
				gui.progressBar.setValue(0);
				gui.statusLabel.setText("Drawing the preview");
				BufferedImage image = gui.workerTask.renderPreview(gui.previewSize, backgroundColor, backgroundPhoto, gui.progressBar);
				
				if (gui.workerTask.cancelled)
				{
					ShapeCollageGUI.cancelCollage(gui);
					return;
				}
				else
				{
					gui.dropHintLabel.setIcon(new ImageIcon(image));
				}
			}
			else
			{
				// Reuse the existing layout.
				gui.workerTask.setCancelled(false);
			}
			
			if (gui.workerTask.cancelled)
			{
				ShapeCollageGUI.cancelCollage(gui);
				return;
			}
			
			// Because this is set before saving, a save that ends in either catch handler leaves
			// the layout marked reusable; at the end it is cleared only after a completed save
			// run.
			gui.canReuseLayout = true;
			
			gui.progressBar.setStringPainted(true);
			gui.progressBar.setValue(0);
			
			if (saveCollage)
			{
				gui.statusLabel.setText("Drawing the collage");
				String outputPath = outputFile.getAbsolutePath();
				// The two calls differ only in the path argument: the output path when savePsd is
				// set, otherwise null. The returned image is used for the thumbnail in both cases.
				BufferedImage image = savePsd ? gui.workerTask.render(backgroundColor, borderColor, backgroundPhoto, gui.progressBar, outputPath, gui.previewSize) : gui.workerTask.render(backgroundColor, borderColor, backgroundPhoto, gui.progressBar, null, gui.previewSize);
				
				if (!gui.workerTask.cancelled)
				{
					gui.statusLabel.setText("Saving the collage");
					
					// The extension is the text after the last period, lower-cased, so
					// "/out/a.JPG" gives "jpg"; with no period, or a period only at index 0, it is
					// empty.
					int periodIndex = outputPath.lastIndexOf('.');
					String extension = periodIndex > 0 ? outputPath.substring(periodIndex+1).toLowerCase() : "";
					
					if (!savePsd)
					{
						// Save the image file.
						if (extension.length() > 0)
						{
							// Only png goes through ImageIO's own format writer; every other
							// non-empty extension, such as bmp or gif, is written as JPEG data.
							if (extension.equals("png"))
							{
								// PNG images are not affected by the JPEG quality setting.
								ImageIO.write(image, extension, outputFile);
							}
							else
							{
								// Deleting first makes the stream start from an empty file, so
								// bytes from a longer earlier file are not left after the new
								// data.
								outputFile.delete();
								ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile);
								// Takes the first writer registered for the jpeg suffix. If none
								// is registered, next() throws NoSuchElementException, which the
								// outer Exception handler reports.
								ImageWriter writer = (ImageWriter)ImageIO.getImageWritersBySuffix("jpeg").next();
								try
								{
									writer.setOutput(ios);
									
									ImageWriteParam param = writer.getDefaultWriteParam();
									param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); 
									param.setCompressionQuality(jpegQuality / 100.0f);
									writer.write(null, new IIOImage(image, null, null), param);
								}
								finally
								{
									// A failed write closes the file too.
									writer.dispose();
									ios.close();
								}
							}
						}
						else
						{
							// Save a PNG file if no extension was given.
							ImageIO.write(image, "png", outputFile);
						}
					}
				}
				
				gui.statusLabel.setText("Creating the collage thumbnail");
				
				// Display the generated collage photo.
				boolean fail = false;
				
				try
				{
					// Scales the rendered image to fit a previewSize square. An exception or
					// OutOfMemoryError here only marks failure instead of ending the run.
					gui.dropHintLabel.setIcon(new ImageIcon(ImageUtils.scaleImageWithin(image, new int[] {gui.previewSize, gui.previewSize}, 1.0)));
				}
				catch (Exception | OutOfMemoryError ex)
				{
					fail = true;
				}
				
				// The fallback reloads outputFile from disk at preview size. It is skipped after a
				// cancel, since a cancelled render also skips the save above.
				if (fail && !gui.workerTask.cancelled)
				{
					// If the thumbnail could not be made from memory, preview the photo saved to disk.
					gui.dropHintLabel.setIcon(new ImageIcon(ImageUtils.loadImageToSize(outputFile, new int[] {gui.previewSize, gui.previewSize})));
				}
			}
			
			if (gui.workerTask.cancelled)
			{
				ShapeCollageGUI.cancelCollage(gui);
				return;
			}
			
			gui.progressBar.setValue(0);
			gui.progressBar.setStringPainted(false);
			gui.statusLabel.setText("Done");
		}
		catch (Exception e)
		{
			// Programming error.
			StackTraceElement[] stackTrace = e.getStackTrace();
			
			// Each stack frame is printed to standard output and also added as one HTML line of
			// the dialog message.
			System.out.println(e);
			
			String message = "<html>" + e.toString() + "<br><br>";
			
			for (int i = 0; i < stackTrace.length; i += 1)
			{
				message += stackTrace[i] + "<br>";
				System.out.println(stackTrace[i]);
			}
			message += "</html>";
			String[] choices = {"Ignore", "Report"};
			// Index 1 of the choices is Report; closing the dialog returns -1, which is treated
			// like Ignore.
			if (JOptionPane.showOptionDialog(gui.statusPanel.getParent(), message, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, choices, choices[0]) == 1)
			{
				System.out.println("Report");
				
				String to = "shapecollageerror@collage-maker.example";
				String subject = "";
				String body = "";
				
				try
				{
					// If encoding throws, the empty catch keeps whatever subject and body were
					// built so far, and the link is still opened.
					subject = URLEncoder.encode(e.toString(), "UTF-8").replaceAll("\\+", "%20");
					body = subject + "%0D%0A%0D%0A";
					
					for (int i = 0; i < stackTrace.length; i += 1)
					{
						// The encoder leaves a plus symbol for spaces.  These are replaced with %20.
						String encoded = URLEncoder.encode(stackTrace[i].toString(), "UTF-8").replaceAll("\\+", "%20");
						body += encoded + "%0D%0A";
					}
				}
				catch (Exception ex) { }
				
				subject = "Shape%20Collage%20Error%3a%20" + subject;
				String link = "mailto:" + to + "?subject=" + subject + "&body=" + body;
				ShapeCollageGUI.openBrowser(link);
			}
			
			gui.resetState("Error");
			return;
		}
		catch (OutOfMemoryError e)
		{
			JOptionPane.showMessageDialog(gui.statusPanel.getParent(), "Out of memory. The collage is too big.\n\nTry saving the collage in PSD format, not using a backgound photo, and disabling multithreading in the options."
					+ "\nIf you still encounter problems, then reduce the size of the collage.", "Out of Memory", JOptionPane.ERROR_MESSAGE);
			gui.resetState("Error");
			return;
		}
		
		// Only a run that finishes without error or cancel reaches this point; the error paths
		// pass "Error" instead of null.
		gui.resetState((String)null);
		// After a saveCollage run the next run rebuilds the layout; after any other run the layout
		// can be reused.
		if (saveCollage)
			gui.canReuseLayout = false;
		else
			gui.canReuseLayout = true;
	}
}
