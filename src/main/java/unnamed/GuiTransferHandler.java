/*
 * Accepts drops of files onto the GUI, either as a Java file list or as a text/uri-list string
 * parsed into File objects. The target component decides what the files become. The background
 * photo label sends them to loadBackgroundFromList, the custom shape icon or panel sends them to
 * loadMaskFromList, and any other component adds them as photos. The file-list flavor is tried
 * first, and the URI list is used when the file list is absent or fails to load.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public final class GuiTransferHandler extends TransferHandler {

    private ShapeCollageGUI gui;

    public GuiTransferHandler(ShapeCollageGUI gui) {
        this.gui = gui;
    }

    @Override
    public final boolean canImport(JComponent component, DataFlavor[] flavors) {
        // Import is allowed when at least one of the two flavors is offered.
        return !hasFileListFlavor(flavors) && !hasUriListFlavor(flavors) ? false : true;
    }

    @Override
    public final boolean importData(JComponent component, Transferable transferable) {
        if (hasFileListFlavor(transferable.getTransferDataFlavors())) {
            List fileList;
            try {
                fileList =  (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);

                // The background photo label takes the first file as the background photo, and
                // the custom shape box or canvas takes it as the mask. Any other component adds
                // all files as photos.
                if(component == gui.backgroundPhotoLabel) {
                    ShapeCollageGUI.loadBackgroundFromList(gui, fileList);

                } else if((component == gui.customShapeIcon) || (component == gui.customShapePanel)) {
                    ShapeCollageGUI.loadMaskFromList(gui, fileList);

                } else {
                    gui.addFiles(fileList);
                }
                return true;
            } catch (UnsupportedFlavorException | IOException e) {
                // A failed file-list read falls through, so the URI-list branch below still gets a
                // chance when that flavor is also offered.
                ;
            }
        }

        if (hasUriListFlavor(transferable.getTransferDataFlavors())) {
            List fileList;
            try {
                String s = (String)transferable.getTransferData(
                        new DataFlavor("text/uri-list;class=java.lang.String"));
                fileList = parseUriList(s);

                if (component == gui.backgroundPhotoLabel) {
                    ShapeCollageGUI.loadBackgroundFromList(gui, fileList);

                } else {
                    // Same routing as the file-list branch, written with the conditions inverted:
                    // non-mask components add photos.
                    if ((component != gui.customShapeIcon) && (component != gui.customShapePanel)) {
                        gui.addFiles(fileList);
                    } else {
                        ShapeCollageGUI.loadMaskFromList(gui, fileList);
                    }
                }
                return true;
            } catch (UnsupportedFlavorException | IOException | ClassNotFoundException e) {
                // Unlike the file-list branch, a failure here ends the import with false, since no
                // flavor remains to try.
                return false;
            }
        }

        return false;
    }

    private static boolean hasFileListFlavor(DataFlavor[] flavors) {
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasUriListFlavor(DataFlavor[] flavors) {
        DataFlavor flavor = null;
        try {
            // The flavor is rebuilt on each call; a ClassNotFoundException counts as the flavor
            // not being offered.
            flavor = new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            return false;
        }

        for (int i=0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i]))
                return true;
        }
        return false;
    }

    /**
     * Splits the string on CR and LF, so blank lines vanish, and drops lines starting with '#'.
     * Each remaining line goes through URI and File. Malformed URIs, and URIs that File rejects
     * such as non-file schemes, are silently skipped. For example, a file line, a '#' line and an
     * http line yield a one-element list.
     */
    private static List parseUriList(String uriList) {
        List fileList = new ArrayList(1);

        StringTokenizer st = new StringTokenizer(uriList, "\r\n");
        String currentToken;

        while (st.hasMoreTokens()) {
            currentToken = st.nextToken();
            if (!currentToken.startsWith("#"))
                try {
                    fileList.add(new File(new URI(currentToken)));
                } catch (URISyntaxException | IllegalArgumentException e) {
                    ;
                }
        }
        return fileList;
    }
}
