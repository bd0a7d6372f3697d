/*
 * Runs one collage job on a worker thread, driving the shared GUI state through sizing, layout,
 * preview and an optional export. Unless the GUI is already busy and this is an export, it builds
 * a new WordCloud into gui.collageModel, then calls arrange, optimize and renderPreview in that
 * order and shows the result in gui.previewLabel. On export it calls renderFinal, writes a single
 * image as PNG or JPEG unless tiles are on, and then shows a scaled thumbnail. After each stage
 * the model's cancelled flag is checked, and a cancel ends through ShapeCollageGUI.onCancelled.
 * Exceptions and out-of-memory end through finishCollage with an error status.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The collage rendering background task. First, the photo sizes are
 * calculated. Then the layout is created and the preview is drawn,
 * which can be viewed on screen. Finally, the full scale collage is
 * drawn and saved if it is being exported.
 */
public final class CollageRenderTask implements Runnable
{
	/** Creates a new collage rendering task. */
	public CollageRenderTask(ShapeCollageGUI gui, boolean export,
							 CollageLayout layoutSettings, int[] photoSize,
							 double photoScale, int textSpacing, int textMargin, double textScale,
							 double textJitter, boolean textRotate, boolean textTrim, int textAttempts,
							 int photoSpacing, double photoJitter, double photoJitterAngle, double photoScaleVariance,
							 boolean bestOrder, boolean covering,
							 Object[] photoFiles, int[] photoAngles, Color backgroundColor,
							 File templateFile, File outputFile, boolean tiles, Color borderColor, int jpegQuality)
	{
		// The constructor only stores its arguments; nothing is computed until run, where every
		// setting is read on the worker thread.
		this.gui = gui;
		
		this.export = export;
		this.layoutSettings = layoutSettings;
		this.photoSize = photoSize;
		this.photoScale = photoScale;
		this.textSpacing = textSpacing;
		this.textMargin = textMargin;
		this.textScale = textScale;
		this.textJitter = textJitter;
		this.textRotate = textRotate;
		this.textTrim = textTrim;
		this.textAttempts = textAttempts;
		this.photoSpacing = photoSpacing;
		this.photoJitter = photoJitter;
		this.photoJitterAngle = photoJitterAngle;
		this.photoScaleVariance = photoScaleVariance;
		this.bestOrder = bestOrder;
		this.covering = covering;
		
		// photoFiles and photoAngles are handed together to WordCloud.arrange.
		this.photoFiles = photoFiles;
		this.photoAngles = photoAngles;
		this.backgroundColor = backgroundColor;
		this.templateFile = templateFile;
		// With tiles true, outputFile's path goes to renderFinal and this task saves no single
		// image; otherwise outputFile receives the whole collage.
		this.outputFile = outputFile;
		this.tiles = tiles;
		this.borderColor = borderColor;
		// jpegQuality is a percentage that is divided by 100 before use, so 85 becomes a
		// compression quality of 0.85f.
		this.jpegQuality = jpegQuality;
	}
	
	/**
	 * Invoked when this task is started from the background thread.
	 */
	public final void run() {
		try {
			gui.progressBar.setValue(0);
			
			// Preview generation, skipped when exporting an existing layout
			if(gui.busy && export) {
				// The export reuses the model from the last preview, so its cancelled flag is
				// cleared here; otherwise a stale true would stop the export at the first check.
				gui.collageModel.setCancelled(false);
			} else {
				// In every other case a fresh model replaces gui.collageModel, which discards any
				// earlier layout.
				gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Calculating_photo_sizes"));
				
				// Photo sizes
				gui.collageModel = new WordCloud(layoutSettings, photoSize, photoScale, textSpacing, textMargin, textScale,
												 textJitter, textRotate, textTrim, textAttempts, photoSpacing, photoJitter, photoJitterAngle,
												 photoScaleVariance, bestOrder);
				WordCloud collageModel = gui.collageModel;
				collageModel.showProgress = covering;
				collageModel.workerCount = gui.copies;
				// After arrange, the code below reads cancelled, targetCount, size and skipped
				// from the model.
				collageModel.arrange(photoFiles, photoAngles, gui.progressBar);
				
				if(gui.collageModel.cancelled) {
					ShapeCollageGUI.onCancelled(gui);
					return;
				}
				
				// A count of zero or less means no photo could be used, so the user gets an error
				// dialog and the job ends with an error status instead of laying out an empty
				// collage.
				if(gui.collageModel.targetCount <= 0) {
					JOptionPane.showMessageDialog(gui.errorPanel.getParent(), ShapeCollageGUI.messages.getString("None_of_the_photos_could_be_read"),
												  ShapeCollageGUI.messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
					gui.finishCollage(ShapeCollageGUI.messages.getString("Error"));
					return;
				}
				
				gui.progressBar.setStringPainted(true);
				gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Creating_the_layout"));
				
				gui.statusLabel.setText(ShapeCollageGUI.messages.getString("Dimensions") + collageModel.size[0]+" x "+collageModel.size[1]
					+ ", " + ShapeCollageGUI.messages.getString("#_Photos") + collageModel.targetCount);
				
				// Layout
				double previewScale = Math.min((double) gui.maxCollageSize / Math.max(collageModel.size[0], collageModel.size[1]), 1.0);
				// previewScale shrinks the longer side to maxCollageSize but never enlarges. With
				// maxCollageSize 600, a 2400 x 1800 collage gives 600 / 2400 = 0.25 and a 600 x
				// 450 label, while a 400 x 300 collage keeps a scale of 1.0.
				gui.previewLabel.setPreferredSize(new Dimension((int) Math.round(collageModel.size[0] * previewScale),
																(int) Math.round(collageModel.size[1] * previewScale)));
				gui.previewLabel.setBorder(gui.labelBorder);
				
				collageModel.optimize(gui.progressBar, gui.previewLabel, gui.maxCollageSize, backgroundColor, templateFile);
				
				if(gui.collageModel.cancelled) {
					ShapeCollageGUI.onCancelled(gui);
					return;
				}
				
				// Preview
				gui.progressBar.setValue(0);
				gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Drawing_the_preview"));
				// The preview image goes into previewLabel only if the cancel check after
				// rendering passes.
				BufferedImage previewImage = gui.collageModel.renderPreview(gui.maxCollageSize, backgroundColor, templateFile, gui.progressBar);
				
				if(gui.collageModel.cancelled) {
					ShapeCollageGUI.onCancelled(gui);
					return;
				}
				
				gui.previewLabel.setIcon(new ImageIcon(previewImage));
			}
			
			// This check also covers the export-only path, which skipped every stage check above.
			if(gui.collageModel.cancelled) {
				ShapeCollageGUI.onCancelled(gui);
				return;
			}
			
			// busy is set once a layout exists. The end of run decides whether it stays set.
			gui.busy = true;
			gui.progressBar.setStringPainted(true);
			gui.progressBar.setValue(0);
			
			// Export
			if(export) {
				gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Drawing_the_collage"));
				outputFile.mkdirs();
				// outputPath serves both as the tile destination for renderFinal and as the source
				// of the file type below.
				String outputPath = outputFile.getAbsolutePath();
				
				BufferedImage finalImage;
				
				// Render the collage
				if(tiles) {
					// With tiles, renderFinal gets the output path; without, it gets null and the
					// code below saves the returned image.
					finalImage = gui.collageModel.renderFinal(backgroundColor, borderColor, templateFile, gui.progressBar,
															   outputPath, gui.maxCollageSize);
				} else {
					finalImage = gui.collageModel.renderFinal(backgroundColor, borderColor, templateFile, gui.progressBar,
															   null, gui.maxCollageSize);
				}
				
				// A cancelled render skips saving, but the thumbnail step below still runs. The
				// cancel itself is handled at the check after the export block.
				if(!gui.collageModel.cancelled) {
					gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Saving_the_collage"));
					
					// Find the collage export type
					String type;
					// The type is the lowercased text after the last dot of the file name, so
					// "C:\out\collage.PNG" gives "png". A dot at index 0 or in a folder name gives no
					// type.
					int dot = outputPath.lastIndexOf('.');
					if(dot > 0 && dot > outputPath.lastIndexOf(File.separatorChar))
						type = outputPath.substring(dot + 1).toLowerCase();
					else
						type = "";
					
					// Write the collage to file
					if(!tiles) {
						// A name with no type is saved as PNG. "png" goes through ImageIO.write,
						// and every other type, such as "gif" or "bmp", goes through the JPEG
						// writer with the chosen quality, whatever the suffix.
						if(type.length() > 0) {
							if(type.equals("png")) {
								ImageIO.write(finalImage, type, outputFile);
							} else {
								// The old file is deleted first so that no bytes of a longer
								// earlier file remain after the new data.
								outputFile.delete();
								ImageOutputStream writer = ImageIO.createImageOutputStream(outputFile);
								// next() takes the first JPEG writer registered with ImageIO.
								ImageWriter imageWriter = ImageIO.getImageWritersBySuffix("jpeg").next();
								try {
									imageWriter.setOutput(writer);
									ImageWriteParam param = imageWriter.getDefaultWriteParam();
									// MODE_EXPLICIT must be set before a compression quality is
									// accepted; a jpegQuality of 90 becomes 0.9f.
									param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
									param.setCompressionQuality(jpegQuality / 100.0f);
									imageWriter.write(null, new IIOImage(finalImage, null, null), param);
								} finally {
									// A failed write closes the file too.
									imageWriter.dispose();
									writer.close();
								}
							}
						} else {
							ImageIO.write(finalImage, "png", outputFile);
						}
					}
				}
				
				// Fall back to loading the thumbnail from the saved file if scaling the image fails
				boolean drawThumbnail = false;
				gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Creating_the_collage_thumbnail"));
				try {
					// The image is scaled to fit a square of maxCollageSize per side. Any
					// exception or out-of-memory here only sets the fallback flag and does not end
					// the job.
					gui.previewLabel.setIcon(new ImageIcon(ImageTools.fitImageLimited(finalImage, new int[] {gui.maxCollageSize, gui.maxCollageSize}, 1.0)));
				} catch(Exception e) {
					drawThumbnail = true;
				} catch(OutOfMemoryError e) {
					drawThumbnail = true;
				}
				if(drawThumbnail && !gui.collageModel.cancelled) {
					// The fallback reads the saved file back at the same bound, and it is skipped
					// after a cancel, when nothing was saved.
					gui.previewLabel.setIcon(new ImageIcon(ImageTools.loadFitted(outputFile, new int[] {gui.maxCollageSize, gui.maxCollageSize})));
				}
			}
			
			// This final check also catches a cancel during the full-size render.
			if(gui.collageModel.cancelled) {
				ShapeCollageGUI.onCancelled(gui);
				return;
			}
			
			gui.progressBar.setValue(0);
			gui.progressBar.setStringPainted(false);
			gui.errorLabel.setText(ShapeCollageGUI.messages.getString("Done"));
			
			// Entries in skipped that are File objects are shown by absolute path, and any other
			// entry by its string form. At most five are listed, so with 7 skipped the dialog
			// shows the first 5 and then "...".
			if(!gui.collageModel.skipped.isEmpty()) {
				ArrayList errorFiles = gui.collageModel.skipped;
				String errorMessage = ShapeCollageGUI.messages.getString("File_error_message") + "\n\n";
				
				for(int count = 0; count < errorFiles.size() && count < 5; count++) {
					Object errorFile = errorFiles.get(count);
					if(errorFile instanceof File) {
						errorMessage += ((File) errorFile).getAbsolutePath();
					} else {
						errorMessage += errorFile;
					}
					errorMessage += "\n";
				}
				if(errorFiles.size() > 5) errorMessage += "...\n";
				
				errorMessage += "\n";
				
				JOptionPane.showMessageDialog(gui.errorPanel.getParent(), errorMessage, ShapeCollageGUI.messages.getString("File_error"), JOptionPane.ERROR_MESSAGE);
			}
		} catch(Exception e) {
			// -1 means no short dialog was shown, so the stack trace dialog below always opens for
			// other exception types.
			int errorDialogResult = -1;
			Object[] options;
			// IO, illegal-state and illegal-argument errors first get a short file-error dialog.
			// OK (index 0) ends there, while "See Error" or closing the dialog leads on to the
			// stack trace.
			if(e instanceof IOException || e instanceof IllegalStateException || e instanceof IllegalArgumentException) {
				options = new Object[] {ShapeCollageGUI.messages.getString("OK"), ShapeCollageGUI.messages.getString("See_Error")};
				errorDialogResult = JOptionPane.showOptionDialog(gui.errorPanel.getParent(), ShapeCollageGUI.messages.getString("File_Error"),
																 ShapeCollageGUI.messages.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
			}
			if(errorDialogResult != 0) {
				StackTraceElement[] trace = e.getStackTrace();
				System.out.println(e);
				// The trace is printed to standard output and also built as HTML with one frame
				// per line for the dialog.
				String stackTrace = "<html>" + e.toString() + "<br><br>";
				for(int count = 0; count < trace.length; count++) {
					stackTrace += trace[count] + "<br>";
					System.out.println(trace[count]);
				}
				stackTrace += "</html>";
				
				options = new Object[] {ShapeCollageGUI.messages.getString("Ignore"), ShapeCollageGUI.messages.getString("Report")};
				errorDialogResult = JOptionPane.showOptionDialog(gui.errorPanel.getParent(), stackTrace, ShapeCollageGUI.messages.getString("Error"),
															JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
				// Index 1 is "Report", which opens a mail link whose subject and body carry the
				// URL-encoded error and trace.
				if(errorDialogResult == 1) {
					System.out.println(ShapeCollageGUI.messages.getString("Report"));
					
					String errorDescription = "";
					String errorDetails = "";
					// If encoding fails, the message is sent with whatever text was built up to
					// that point.
					try {
						// URLEncoder turns spaces into "+", and a literal plus is already encoded
						// as %2B, so replacing "+" with "%20" changes only spaces. "%0D%0A" is an
						// encoded line break.
						errorDescription = URLEncoder.encode(e.toString(), "UTF-8").replaceAll("\\+", "%20");
						errorDetails = errorDescription + "%0D%0A%0D%0A";
						for(int count = 0; count < trace.length; count++) {
							errorDetails += URLEncoder.encode(trace[count].toString(), "UTF-8").replaceAll("\\+", "%20");
							errorDetails += "%0D%0A";
						}
					} catch(Exception e2) {}
					
					String emailSubject = "Shape%20Collage%20Error%3a%20" + errorDescription;
					
					ShapeCollageGUI.openBrowser("mailto:errors@collage-app.example?subject=" + emailSubject + "&body=" + errorDetails);
				}
			}
			gui.finishCollage("Error");
			return;
		} catch(OutOfMemoryError e) {
			// An out-of-memory error from anywhere outside the guarded thumbnail step lands here
			// with its own dialog.
			JOptionPane.showMessageDialog(gui.errorPanel.getParent(), ShapeCollageGUI.messages.getString("Out_of_memory_message"),
										  ShapeCollageGUI.messages.getString("Out_of_memory"), JOptionPane.ERROR_MESSAGE);
			gui.finishCollage(ShapeCollageGUI.messages.getString("Error"));
			return;
		}
		
		// finishCollage gets null on success, whereas the error paths pass a status string.
		gui.finishCollage((String) null);
		// After a preview, busy stays true, so a later export run (busy and export both true)
		// skips straight to rendering with this layout. After an export it resets to false, so the
		// next run builds a new layout.
		if(export)
			gui.busy = false;
		else
			gui.busy = true;
	}
	
	private ShapeCollageGUI gui;
	
	private boolean export;
	private CollageLayout layoutSettings;
	private int[] photoSize;
	private double photoScale;
	private int textSpacing;
	private int textMargin;
	private double textScale;
	private double textJitter;
	private boolean textRotate, textTrim;
	private int textAttempts;
	private int photoSpacing;
	private double photoJitter;
	private double photoJitterAngle;
	private double photoScaleVariance;
	private boolean bestOrder;
	private boolean covering;
	
	private Object[] photoFiles;
	private int[] photoAngles;
	private Color backgroundColor;
	private File templateFile;
	private File outputFile;
	private boolean tiles;
	private Color borderColor;
	private int jpegQuality;
}
