/*
 * Runs one collage job: it builds a CloudLayout from the photo settings, relaxes it and draws a
 * preview into the frame's preview label. When saveToFile is set, it also renders the full-size
 * collage, writes it as PNG or JPEG and shows a thumbnail of it. Progress, status text and the
 * dimensions label are updated along the way, and problems end in dialogs. The layout lives in
 * gui.layout, and gui.rendering records whether it can be reused, so a save run that follows a
 * finished preview run skips straight to rendering.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Builds the collage layout, renders the preview and saves the collage.
 */
public final class CollageWorker implements Runnable
{
    /** Parent frame. */
    private ShapeCollageGUI gui;

    /** Whether the collage will be saved to a file (as opposed to only showing the preview). */
    private boolean saveToFile;

    /**
     * The values from layoutSettings to borderWidth are used only as arguments to the CloudLayout
     * constructor, so they matter only when a new layout is built, not when a save run reuses
     * gui.layout.
     */
    private LayoutSettings layoutSettings;

    private int[] photoSizes;

    private double targetRatio;

    private int columns;

    private int rows;

    private double spacing;

    private double margin;

    private boolean rotatePhotos;

    private boolean fillBackground;

    private int shapeType;

    private int sizeLimit;

    private double borderWidth;

    /**
     * Passed to setLivePreview on a newly built layout.
     */
    private boolean showProgress;

    /**
     * photoFiles and photoOrder are handed to the layout's layout call and are unused when the
     * layout is reused.
     */
    private Object[] photoFiles;

    private int[] photoOrder;

    /**
     * The background colour and logo file are passed to relax, renderPreview and render alike.
     */
    private Color backgroundColor;

    private File logoFile;

    /** Output file. */
    private File outputFile;

    /** Whether the renderer is given the output path instead of the image being saved here. */
    private boolean writeToDisk;

    /**
     * zoom, offsetY, tile and borderColor feed only the full-size render on save runs.
     */
    private double zoom;

    private double offsetY;

    private boolean tile;

    private Color borderColor;

    /** JPEG quality in percent. */
    private int jpegQuality;

    /**
     * Stores every argument as given; nothing is checked here.
     */
    public CollageWorker(
        ShapeCollageGUI gui,
        boolean saveToFile,
        LayoutSettings layoutSettings,
        int[] photoSizes,
        double targetRatio,
        int columns,
        int rows,
        double spacing,
        double margin,
        boolean rotatePhotos,
        boolean fillBackground,
        int shapeType,
        int sizeLimit,
        double borderWidth,
        boolean showProgress,
        Object[] photoFiles,
        int[] photoOrder,
        Color backgroundColor,
        File logoFile,
        File outputFile,
        boolean writeToDisk,
        double zoom,
        double offsetY,
        boolean tile,
        Color borderColor,
        int jpegQuality
    )
    {
        this.gui = gui;
        this.saveToFile = saveToFile;
        this.layoutSettings = layoutSettings;
        this.photoSizes = photoSizes;
        this.targetRatio = targetRatio;
        this.columns = columns;
        this.rows = rows;
        this.spacing = spacing;
        this.margin = margin;
        this.rotatePhotos = rotatePhotos;
        this.fillBackground = fillBackground;
        this.shapeType = shapeType;
        this.sizeLimit = sizeLimit;
        this.borderWidth = borderWidth;
        this.showProgress = showProgress;
        this.photoFiles = photoFiles;
        this.photoOrder = photoOrder;
        this.backgroundColor = backgroundColor;
        this.logoFile = logoFile;
        this.outputFile = outputFile;
        this.writeToDisk = writeToDisk;
        this.zoom = zoom;
        this.offsetY = offsetY;
        this.tile = tile;
        this.borderColor = borderColor;
        this.jpegQuality = jpegQuality;
    }

    /**
     * Every early return leaves gui.rendering as it stood at that point; only a run that reaches
     * the end sets it from saveToFile.
     */
    public final void run()
    {
        try
        {
            // Reset the progress bar and set up the collage layout.
            ShapeCollageGUI.getProgressBar(gui).setValue(0);
            // A save run reuses gui.layout only if the previous run left rendering true, and
            // clearing the cancel flag keeps an earlier cancel from stopping this render; any
            // other run builds a new layout.
            if (gui.rendering && saveToFile)
            {
                // Reuse the existing layout.
                gui.layout.setCancelled(false);
            }
            else
            {
                // Create the initial layout.
                ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Calculating_photo_sizes"));
                // The live-preview setting and thread count are applied before layout(), the step
                // that places photoFiles using photoOrder and reports on the progress bar.
                gui.layout = new CloudLayout(layoutSettings, photoSizes, targetRatio, columns, rows,
                    spacing, margin, rotatePhotos, fillBackground, shapeType, sizeLimit, borderWidth);
                gui.layout.setLivePreview(showProgress);
                gui.layout.setThreadCount(gui.threadCount);
                gui.layout.layout(photoFiles, photoOrder, ShapeCollageGUI.getProgressBar(gui));
                // Cancellation is checked after each long step (layout, relax, preview, render),
                // so a cancel stops the run before the next step starts.
                if (gui.layout.isCancelled())
                {
                    ShapeCollageGUI.onCancelled(gui);
                    return;
                }
                // Zero placed photos means none could be read: the run ends with an error dialog
                // and status and leaves rendering unchanged.
                if (gui.layout.getPlacedCount() <= 0)
                {
                    Object[] options = { ShapeCollageGUI.getMessages().getString("OK") };
                    JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                        ShapeCollageGUI.getMessages().getString("None_of_the_photos_could_be_read"),
                        ShapeCollageGUI.getMessages().getString("Error"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, options, options[0]);
                    ShapeCollageGUI.setStatus(gui, ShapeCollageGUI.getMessages().getString("Error"));
                    return;
                }

                ShapeCollageGUI.getProgressBar(gui).setStringPainted(true);
                ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Creating_the_layout"));
                ShapeCollageGUI.getDimensionsLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Dimensions") +
                    gui.layout.getWidth() + " x " + gui.layout.getHeight2() +
                    ", " + ShapeCollageGUI.getMessages().getString("#_Photos") + gui.layout.getPlacedCount());

                // Show a warning if the image is too big.
                if (gui.layout.getWidth() * gui.layout.getHeight2() > 200000000)
                {
                    Object[] options = {
                        ShapeCollageGUI.getMessages().getString("Yes"),
                        ShapeCollageGUI.getMessages().getString("No") };
                    // Example: 20000 x 12000 = 240,000,000 pixels is over the 200,000,000 limit.
                    // No is the default button, and any answer other than Yes (index 0), including
                    // closing the dialog, cancels the run.
                    int n = JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                        ShapeCollageGUI.getMessages().getString("Big_collage_message"),
                        ShapeCollageGUI.getMessages().getString("Warning"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
                    if (n != 0)
                    {
                        ShapeCollageGUI.setStatus(gui, ShapeCollageGUI.getMessages().getString("Cancelled"));
                        return;
                    }
                }

                // Relax the layout.
                gui.layout.relax(
                    ShapeCollageGUI.getProgressBar(gui),
                    ShapeCollageGUI.getPreviewLabel(gui),
                    backgroundColor,
                    logoFile);
                if (gui.layout.isCancelled())
                {
                    ShapeCollageGUI.onCancelled(gui);
                    return;
                }

                // Render the preview.
                ShapeCollageGUI.getProgressBar(gui).setValue(0);
                ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Drawing_the_preview"));
                BufferedImage image = gui.layout.renderPreview(
                    ShapeCollageGUI.getPreviewLabel(gui),
                    backgroundColor,
                    logoFile,
                    ShapeCollageGUI.getProgressBar(gui));
                if (gui.layout.isCancelled())
                {
                    ShapeCollageGUI.onCancelled(gui);
                    return;
                }
                // The new preview icon is set only after the cancel check, so a cancelled preview
                // never replaces the one already shown.
                ShapeCollageGUI.getPreviewLabel(gui).setIcon(new ImageIcon(image));
            }

            // Both paths reach this check; on the reuse path the flag was just cleared, so it
            // catches a cancel that arrives in between.
            if (gui.layout.isCancelled())
            {
                ShapeCollageGUI.onCancelled(gui);
                return;
            }

            // Set before drawing, so a save run that fails or is cancelled from here on leaves the
            // layout marked reusable; the end of run sets the final value.
            gui.rendering = true;

            BufferedImage collageImage;

            ShapeCollageGUI.getProgressBar(gui).setStringPainted(true);
            ShapeCollageGUI.getProgressBar(gui).setValue(0);

            if (saveToFile)
            {
                ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Drawing_the_collage"));

                // Without gui.watermark, the layout gets a fixed caption string; with it, the
                // caption is cleared.
                if (!gui.watermark)
                {
                    gui.layout.caption = "PhotoMontage.example";
                }
                else
                {
                    gui.layout.caption = null;
                }
                outputFile.mkdirs();
                String fileName = outputFile.getAbsolutePath();
                // With writeToDisk, the renderer receives the absolute output path and this class
                // writes nothing itself; otherwise null is passed and the returned image is
                // encoded below.
                if (writeToDisk)
                {
                    collageImage = gui.layout.render(
                        zoom,
                        offsetY,
                        tile,
                        backgroundColor,
                        borderColor,
                        logoFile,
                        ShapeCollageGUI.getProgressBar(gui),
                        fileName,
                        ShapeCollageGUI.getPreviewLabel(gui));
                }
                else
                {
                    collageImage = gui.layout.render(
                        zoom,
                        offsetY,
                        tile,
                        backgroundColor,
                        borderColor,
                        logoFile,
                        ShapeCollageGUI.getProgressBar(gui),
                        null,
                        ShapeCollageGUI.getPreviewLabel(gui));
                }
                // A cancelled render skips both the writing and afterSave, but the thumbnail below
                // is still attempted.
                if (!gui.layout.isCancelled())
                {
                    ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Saving_the_collage"));

                    // The extension is the text after the last dot of the file name,
                    // lower-cased. index > 0 ignores a dot at position 0, and a dot in a folder
                    // name gives none. Example: "/out/Collage.JPG" gives "jpg".
                    int index = fileName.lastIndexOf('.');
                    String extension = "";
                    if (index > 0 && index > fileName.lastIndexOf(File.separatorChar))
                    {
                        extension = fileName.substring(index + 1).toLowerCase();
                    }
                    // This class encodes the image only here. An empty extension gives PNG, "png"
                    // gives PNG, and any other extension goes through the JPEG writer; each branch
                    // first deletes any existing file at the path.
                    if (!writeToDisk)
                    {
                        if (extension.length() > 0)
                        {
                            outputFile.delete();
                            if (extension.equals("png"))
                            {
                                ImageIO.write(collageImage, extension, outputFile);
                            }
                            else
                            {
                                // Save the file with the specified JPEG quality.
                                ImageOutputStream imageOut = ImageIO.createImageOutputStream(outputFile);
                                // If no JPEG writer is installed, iter.next() throws
                                // NoSuchElementException, which is handled by the generic error
                                // handler below.
                                Iterator<ImageWriter> iter = ImageIO.getImageWritersBySuffix("jpeg");
                                ImageWriter writer = iter.next();
                                try
                                {
                                    writer.setOutput(imageOut);
                                    ImageWriteParam iwparam = writer.getDefaultWriteParam();
                                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                                    // Quality is a percent converted to ImageIO's 0 to 1 range,
                                    // e.g. 85 becomes 0.85.
                                    iwparam.setCompressionQuality(jpegQuality / 100.0f);
                                    writer.write(null, new IIOImage(collageImage, null, null), iwparam);
                                }
                                finally
                                {
                                    // A failed write closes the file too.
                                    writer.dispose();
                                    imageOut.close();
                                }
                            }
                        }
                        else
                        {
                            outputFile.delete();
                            ImageIO.write(collageImage, "png", outputFile);
                        }
                    }
                    // afterSave runs after every render that was not cancelled, including when
                    // writeToDisk left the writing to the renderer.
                    ShapeCollageGUI.afterSave(gui);
                }

                ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Creating_the_collage_thumbnail"));

                // Show a thumbnail of the collage.
                BufferedImage thumbnail;
                Graphics2D thumbnailG;

                boolean failed = false;
                try
                {
                    // The image is scaled with the preview label's current width and height as the
                    // target, and a one-pixel outline in the parent's background paint is drawn
                    // around its edge.
                    thumbnail = ImageScaler.scale(
                        collageImage,
                        new int[] { ShapeCollageGUI.getPreviewLabel(gui).getWidth(), ShapeCollageGUI.getPreviewLabel(gui).getHeight() }, 1.0);
                    thumbnailG = thumbnail.createGraphics();
                    thumbnailG.setPaint(BackgroundPaints.getPaint(ShapeCollageGUI.getPreviewLabel(gui).getParent()));
                    thumbnailG.drawRect(0, 0, thumbnail.getWidth() - 1, thumbnail.getHeight() - 1);
                    ShapeCollageGUI.getPreviewLabel(gui).setIcon(new ImageIcon(thumbnail));
                }
                catch (Exception | OutOfMemoryError e)
                {
                    // Memory errors are caught here too, so a collage too large to scale falls
                    // back to reading the file below instead of reaching the outer handler.
                    failed = true;
                }

                // If the thumbnail couldn't be made from the image, read it back from the saved file.
                if (failed && !writeToDisk && !gui.layout.isCancelled())
                {
                    // This fallback needs a file written by this class, so it is skipped when
                    // writeToDisk left the path to the renderer or when the render was cancelled.
                    thumbnail = ImageScaler.loadScaled(
                        outputFile,
                        new int[] { ShapeCollageGUI.getPreviewLabel(gui).getWidth(), ShapeCollageGUI.getPreviewLabel(gui).getHeight() });
                    thumbnailG = thumbnail.createGraphics();
                    thumbnailG.setPaint(BackgroundPaints.getPaint(ShapeCollageGUI.getPreviewLabel(gui).getParent()));
                    thumbnailG.drawRect(0, 0, thumbnail.getWidth() - 1, thumbnail.getHeight() - 1);
                    ShapeCollageGUI.getPreviewLabel(gui).setIcon(new ImageIcon(thumbnail));
                }
            }

            // A cancel during the render is reported only now, after the thumbnail step.
            if (gui.layout.isCancelled())
            {
                ShapeCollageGUI.onCancelled(gui);
                return;
            }

            ShapeCollageGUI.getProgressBar(gui).setValue(0);
            ShapeCollageGUI.getProgressBar(gui).setStringPainted(false);
            ShapeCollageGUI.getStatusLabel(gui).setText(ShapeCollageGUI.getMessages().getString("Done"));

            if (gui.layout.hasFailures())
            {
                ArrayList<?> failures = gui.layout.getFailures();
                String message = ShapeCollageGUI.getMessages().getString("File_error_message");
                message += "\n\n";
                // At most the first five failures are listed, files by absolute path and other
                // entries by their string form; e.g. seven failures give five lines followed by
                // "...".
                for (int i = 0; i < failures.size() && i < 5; i++)
                {
                    Object failure = failures.get(i);
                    if (failure instanceof File)
                    {
                        message += ((File)failure).getAbsolutePath();
                    }
                    else
                    {
                        message += failure;
                    }
                    message += "\n";
                }
                if (failures.size() > 5)
                {
                    message += "...\n";
                }
                message += "\n";
                Object[] options = { ShapeCollageGUI.getMessages().getString("OK") };
                JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                    message,
                    ShapeCollageGUI.getMessages().getString("File_error"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
            }
        }
        catch (Exception e)
        {
            boolean showPrompt = true;
            // IOException, IllegalStateException and IllegalArgumentException first get a
            // save-error dialog, and only choosing Show Error (index 1) goes on to the stack
            // trace; OK or closing skips it. Any other exception goes straight to the trace
            // dialog.
            if (e instanceof IOException)
            {
                Object[] options = {
                    ShapeCollageGUI.getMessages().getString("OK"),
                    ShapeCollageGUI.getMessages().getString("Show_Error") };
                int n = JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                    ShapeCollageGUI.getMessages().getString("Save_File_Error") + "\n\n",
                        ShapeCollageGUI.getMessages().getString("Error"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
                if (n != 1)
                {
                    showPrompt = false;
                }
            }
            else if (e instanceof IllegalStateException || e instanceof IllegalArgumentException)
            {
                Object[] options = {
                    ShapeCollageGUI.getMessages().getString("OK"),
                    ShapeCollageGUI.getMessages().getString("Show_Error") };
                int n = JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                    ShapeCollageGUI.getMessages().getString("Save_File_Error") + "\n\n",
                    ShapeCollageGUI.getMessages().getString("Error"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
                if (n != 1)
                {
                    showPrompt = false;
                }
            }

            if (showPrompt)
            {
                // The trace is printed to standard output and also built into an HTML message with
                // one stack frame per line for the dialog.
                StackTraceElement[] stack = e.getStackTrace();
                System.out.println(e);
                String message = "<html>" + e.toString() + "<br><br>";
                for (int i = 0; i < stack.length; i++)
                {
                    message += (stack[i] + "<br>");
                    System.out.println(stack[i]);
                }
                message += "</html>";
                Object[] options = {
                    ShapeCollageGUI.getMessages().getString("Ignore"),
                    ShapeCollageGUI.getMessages().getString("Report") };
                int n = JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                    message,
                    ShapeCollageGUI.getMessages().getString("Error"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, options, options[0]);
                // Report (index 1) opens a mailto link whose subject and body hold the exception,
                // the stack frames, the OS name and version, and the Java version.
                if (n == 1)
                {
                    System.out.println(ShapeCollageGUI.getMessages().getString("Report"));

                    String body = "";
                    String subject = "";

                    try
                    {
                        // URLEncoder turns spaces into plus signs, which do not mean a space in a
                        // mailto URI, so they are replaced with %20; %0D%0A is an encoded line
                        // break.
                        subject = URLEncoder.encode(e.toString(), "UTF-8").replaceAll("\\+", "%20");
                        subject = "Shape%20Collage%20Error%3a%20" + subject;
                        body = subject + "%0D%0A%0D%0A";

                        for (int i = 0; i < stack.length; i++)
                        {
                            body += URLEncoder.encode(stack[i].toString(), "UTF-8").replaceAll("\\+", "%20");
                            body += "%0D%0A";
                        }
                        body += "%0D%0A";
                        body += URLEncoder.encode("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"), "UTF-8").replaceAll("\\+", "%20");
                        body += "%0D%0A";
                        body += URLEncoder.encode("Java: " + System.getProperty("java.version"), "UTF-8").replaceAll("\\+", "%20");
                        body += "%0D%0A";
                    }
                    catch (Exception e1)
                    {
                    }
                    // If encoding throws, the subject and body built up to that point are used as
                    // they stand.
                    ShapeCollageGUI.openUrl("mailto:support@photomontage.example?subject=" + subject + "&body=" + body);
                }
            }

            ShapeCollageGUI.setStatus(gui, "Error");
            return;
        }
        catch (OutOfMemoryError error)
        {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler; it
            // shows a fixed out-of-memory dialog with no trace.
            Object[] options = { ShapeCollageGUI.getMessages().getString("OK") };
            JOptionPane.showOptionDialog(ShapeCollageGUI.getMainPanel(gui).getParent(),
                ShapeCollageGUI.getMessages().getString("Out_of_memory_message"),
                ShapeCollageGUI.getMessages().getString("Out_of_memory"),
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                null, options, options[0]);
            ShapeCollageGUI.setStatus(gui, ShapeCollageGUI.getMessages().getString("Error"));
            return;
        }

        // Reached only by a run that was neither cancelled nor stopped by an error.
        ShapeCollageGUI.setStatus(gui, null);

        // A finished preview run leaves rendering true so the next save run reuses this layout; a
        // finished save run sets it false so the next run builds a new one.
        if (saveToFile)
        {
            gui.rendering = false;
        }
        else
        {
            gui.rendering = true;
        }
    }
}
