/*
 * Builds and runs the main window of a photo collage program. initComponents creates every Swing
 * control, wires each one to a listener object that receives this window, and lays it out with
 * GridBagConstraints. The constructor then reads the packed sizes to fix component sizes, records
 * default settings and starts two background threads. Photos live in three parallel Vectors
 * (files, thumbnails, rotations) plus a list model of positions, all guarded by the photoFileList
 * monitor. startCollage validates the shape, size, count, spacing, background and border controls
 * and compares them with the cached settings of the last run to decide whether the layout can be
 * reused. It then hands everything to a CollageTask on a new thread, and resetState restores the
 * controls afterwards.
 */
package ca.rentatec.shapecollage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import unnamed.NoOpFocusAdapter;
import unnamed.CheckBoxStateListener;
import unnamed.RightClickSelectListener;
import unnamed.CancelActionListener;
import unnamed.ToggleOffActionListener;
import unnamed.GuiRefreshActionListener;
import unnamed.ResetEnableActionListener;
import unnamed.GuiUpdateActionListener;
import unnamed.GuiApplyActionListener;
import unnamed.ListSelectionStateListener;
import unnamed.KeyTypedListener;
import unnamed.TextManualToggleListener;
import unnamed.FontStyleListModel;
import unnamed.ImagePanel;
import unnamed.InsertButtonListener;
import unnamed.InsertMenuItemListener;
import unnamed.WindowCloseListener;
import unnamed.GuiTransferHandler;
import unnamed.CreateButtonListener;
import unnamed.FontStyleSelectionListener;
import unnamed.FontFamilySelectionListener;
import unnamed.ListMouseListener;
import unnamed.SymbolFontComboListener;
import unnamed.ImagePreview;
import unnamed.SaveMaskAction;
import unnamed.ClearMaskAction;
import unnamed.LoadMaskAction;
import unnamed.GenerateCollageAction;
import unnamed.ResetDrawingAction;
import unnamed.SliderSyncListener;
import unnamed.HyperlinkOpener;
import unnamed.HideDialogAction;
import unnamed.SpinnerSyncListener;
import unnamed.ImageListCellRenderer;
import unnamed.RotatedShapeImage;
import unnamed.AboutAction;
import unnamed.GenerateAction;
import unnamed.CollageTask;
import unnamed.ThreadingToggleAction;
import unnamed.ResetAction;
import unnamed.DonateAction;
import unnamed.ShowDialogAction;
import unnamed.StartAction;
import unnamed.RoundedBorder;
import unnamed.PrintLinkListener;
import unnamed.SaveAsListener;
import unnamed.ImageUtils;
import unnamed.GenerateListener;
import unnamed.UpdateListener;
import unnamed.ClearListener;
import unnamed.ResetListener;
import unnamed.RotateLeftListener;
import unnamed.RotateRightListener;
import unnamed.SpinnerToSliderListener;
import unnamed.SliderToSpinnerListener;
import unnamed.ProportionalLayout;
import unnamed.QuitListener;
import unnamed.WindowCloseListener2;
import unnamed.GenerateListener2;
import unnamed.DocumentChangeListener;
import unnamed.PopupMenuStateListener;
import unnamed.GuiLauncher;
import unnamed.TextChangeListener;
import unnamed.ActionDelegateListener;
import unnamed.ShapeHoverAdapter;
import unnamed.CanvasDropTargetListener;
import unnamed.ThreadStartTask;
import unnamed.ServerConnectTask;
import unnamed.WindowCloseAdapter;
import unnamed.SliderStateListener;
import unnamed.ActionRedrawListener;
import unnamed.ActionRunListener;
import unnamed.RestoreDefaultsListener;
import unnamed.SpinnerSyncListener2;
import unnamed.SliderSyncListener2;
import unnamed.BorderColorMouseAdapter;
import unnamed.BackgroundColorMouseAdapter;
import unnamed.NoOpActionListener;
import unnamed.ClickHandlerAdapter;
import unnamed.NullCheckActionListener;
import unnamed.TextImage;
import unnamed.CollageRenderer;
import unnamed.KeyTypedAdapter;
import unnamed.WidthFieldFocusListener;
import unnamed.NoOpFocusListener;
import unnamed.IntegerSyncListener;
import unnamed.ExtensionFileFilter;
import unnamed.IntegerSpinnerListener;
import unnamed.ActionUpdateListener;
import unnamed.ImageLayout;
import unnamed.FirstFieldActionListener;
import unnamed.RefreshListener;
import unnamed.CommandActionListener;
import unnamed.SecondFieldActionListener;
import unnamed.CirclePattern;
import unnamed.Layout;
import unnamed.ToggleActionListener;
import unnamed.UpdateActionListener;
import unnamed.NoOpFocusAdapter2;
import unnamed.KeyTypedSelectListener;
import unnamed.FontDialogOpenListener;
import unnamed.MouseClickRefreshListener;
import unnamed.NoOpFocusListener2;
import unnamed.ComboSwapListener;

/**
 * The main window of Shape Collage.
 */
public class ShapeCollageGUI extends JFrame
{
	/**
	 * Loaded once when the class initializes. ResourceBundle.getBundle throws
	 * MissingResourceException when the bundle is absent, so a missing bundle makes the class fail
	 * to load rather than yielding null.
	 */
	public static ResourceBundle messages = ResourceBundle.getBundle("ca.rentatec.shapecollage.messages");
	private String  createLabel    = "Create";
	/**
	 * The create button's text doubles as state. handleCreateOrCancel compares it with cancelLabel
	 * to tell a running save from an idle window, so this string and the text startCollage sets
	 * must stay the same object value.
	 */
	public String   cancelLabel    = "Cancel";
	private String  previewLabel   = "Preview";
	/**
	 * onManualToggle and the toggle setup compare button text against these two labels. The label
	 * of a size toggle, not its selection, records which size parameter is currently automatic.
	 */
	private String  autoLabel      = "Auto";
	private String  manualLabel    = "Manual";
	/**
	 * Side length in pixels of the custom shape drawing canvas that the constructor creates.
	 */
	public int      canvasSize     = 256;
	/**
	 * Assigned exactly once, in the constructor, from the status label's width after
	 * initComponents has packed the frame. It sets the square size of the status preview and the
	 * scale of the text-shape preview in updateTextPreview.
	 */
	public final int previewSize;
	/**
	 * Set from the background photo label's packed height. loadBackgroundFile scales background
	 * thumbnails into a square with this side.
	 */
	private int     backgroundThumbSize;
	/**
	 * Set to the custom shape panel's packed height minus 2. refreshCustomShapeIcon scales the
	 * drawn shape into a square of this size.
	 */
	private int     customShapeSize;
	/**
	 * Width and height bound for the appearance-tab preview. updatePreview scales any larger image
	 * down to fit, and the constructor reserves this area with a blank icon before packing.
	 */
	private int[]   previewIconSize    = new int[] { 160, 120 };
	/**
	 * Shared placeholder thumbnail. A photoIcons entry that is this exact object, compared by
	 * identity, has no real thumbnail yet, and updatePreview draws a gray box instead of it.
	 */
	public ImageIcon placeholderIcon;
	/**
	 * Text of the status label as initComponents built it. resetState puts it back whenever no
	 * collage image is shown.
	 */
	private String  statusDefaultText;
	/**
	 * Status-bar hint for the status label while it shows no collage. startCollage swaps it for a
	 * blank entry and resetState restores it.
	 */
	private String  emptyHint          = "Add photos to the left and click the create button";
	
	// default settings
	public String[] photoSizeDefaults;
	/**
	 * These defaults are captured in the constructor from the controls' initial state, so they
	 * always agree with what initComponents set.
	 */
	public int      spacingValue;
	public String   photoCountText;
	public int      textSpacingValue;
	public int      borderSizeValue;
	/**
	 * Default width and height text for each collage size unit: row 0 pixels, row 1 inches, row 2
	 * cm, row 3 point. Only the first entry of the point row is used.
	 */
	public String[][] paperSizes;
	public Color    defaultBackground;
	public Color    defaultBorderColor;
	/**
	 * The slider maximums are read in the constructor from the sliders themselves rather than
	 * repeated as constants.
	 */
	public int      textSpacingMax;
	public int      photoSpacingMax;
	public int      borderSizeMax;
	public Font     defaultTextFont;
	/**
	 * Per-unit working copy of paperSizes. updateSizeFields saves the fields into the old unit's
	 * row and loads the new unit's row, so switching units and back keeps what was typed.
	 */
	public String[][] paperSizesCurrent;
	/**
	 * Index of the collage size unit whose values the width and height fields currently hold.
	 * updateSizeFields changes it only after the fields have been saved and reloaded.
	 */
	public int      unitIndex;
	/**
	 * Working copy of photoSizeDefaults, indexed like photoSizeUnitCombo. sizeIndex tracks the
	 * photo size unit the field currently holds.
	 */
	public String[] photoSizeCurrent;
	public int      sizeIndex;
	
	/**
	 * Font for the text shape. The constructor chooses it, and startCollage and updateTextPreview
	 * pass it to TextImage.
	 */
	public Font     textFont           = null;
	/**
	 * Starting directory for the open choosers. It stays null until a chooser is approved, and
	 * JFileChooser.setCurrentDirectory(null) falls back to the user's default directory.
	 */
	public File     lastDirectory      = null;
	/**
	 * Last confirmed save file. When it is set, chooseSaveFile preselects it and switches to the
	 * filter matching its extension.
	 */
	private File    lastSaveFile       = null;
	public File     extraFile          = null;
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	public File     maskFile           = new File("mask.png");
	
	// filename extension filters
	public ExtensionFileFilter bmpFilter        = new ExtensionFileFilter(new String[] { "bmp" }, "Bitmap Files (*.BMP)", "bmp");
	/**
	 * Each filter takes its accepted lowercase extensions, a description and a label.
	 * chooseSaveFile appends the label as the extension when a saved name lacks one, so the JPEG
	 * label "jpg" turns "beach" into "beach.jpg".
	 */
	public ExtensionFileFilter gifFilter        = new ExtensionFileFilter(new String[] { "gif" }, "GIF (*.GIF)", "gif");
	public ExtensionFileFilter jpegFilter       = new ExtensionFileFilter(new String[] { "jpg", "jpeg", "jpe" }, "JPEG (*.JPG;*.JPEG;*.JPE)", "jpg");
	public ExtensionFileFilter pngFilter        = new ExtensionFileFilter(new String[] { "png" }, "PNG (*.PNG)", "png");
	public ExtensionFileFilter tiffFilter       = new ExtensionFileFilter(new String[] { "tif", "tiff" }, "TIFF (*.TIF;*.TIFF)", "tiff");
	/**
	 * Offered only in the open choosers, where it is the default filter. Its label is never
	 * appended because it is not among the save filters.
	 */
	public ExtensionFileFilter allPicturesFilter = new ExtensionFileFilter(new String[] { "bmp", "gif", "jpg", "jpeg", "jpe", "png", "tif", "tiff" }, "All Picture Files", "all picture");
	/**
	 * Offered only when saving. startCollage flags a chosen .psd file for the collage task.
	 */
	private ExtensionFileFilter psdFilter       = new ExtensionFileFilter(new String[] { "psd" }, "Photoshop (*.PSD)", "psd");
	
	// settings for creating collage
	public CollageRenderer workerTask;
	/**
	 * Background photo chosen through loadBackgroundFile. startCollage sets it back to null if its
	 * size can no longer be read.
	 */
	public File      backgroundFile;
	/**
	 * Whether the next saving run may reuse the last layout. startCollage clears it whenever a
	 * setting, photo or rotation differs from the cached values, and cancelCollage clears it too.
	 */
	public boolean   canReuseLayout    = false;
	/**
	 * The cached fields hold the settings of the previous startCollage call. That call compares
	 * them field by field with the new settings and then overwrites them, preview runs included.
	 */
	private int       cachedPhotoCount;
	private int       cachedPhotoSize;
	private boolean   cachedJagged;
	private boolean   cachedSameSize;
	private double    cachedSpacing;
	private Layout    cachedShape;
	private File[]    cachedPhotoFiles;
	private int[]     cachedRotations;
	private double    cachedBorder;
	private int[]     cachedCollageSize;
	private double    cachedBackgroundRatio;
	
	/**
	 * The status label's original border. startCollage removes the border while a collage is
	 * shown, and resetState puts this one back.
	 */
	public Border 	  defaultStatusBorder;
	/**
	 * Maps each component to its status-bar help text. registerTooltips installs a hover listener
	 * on every component that is a key, and setStatusTooltip looks up the text. Keys are the
	 * components themselves, so several components can share one string.
	 */
	public Hashtable  tooltips;
	
	/**
	 * Parallel arrays indexed 0 collage size, 1 photo size, 2 photo count, 3 spacing.
	 * manualToggles, manualPanels, autoTooltips and autoConflictTooltips must keep this order,
	 * because onManualToggle matches them by index.
	 */
	private JToggleButton[] manualToggles;
	private JPanel[]        manualPanels;
	/**
	 * autoTooltips is shown on a toggle whose parameter is set manually. autoConflictTooltips is
	 * shown on the one toggle that is currently automatic.
	 */
	private String[]        autoTooltips;
	private String[]        autoConflictTooltips;
	/**
	 * Indexed by collage size unit. Index 3 is the point unit, which uses only the width field.
	 */
	private String[]        widthTooltips;
	private String[]        heightTooltips;
	/**
	 * Indexed by photo size unit: 0 pixels, 1 inches, 2 cm.
	 */
	public String[]        photoSizeTooltips;
	
	// photo list data
	public DefaultListModel photoListModel;
	/**
	 * photoIcons, photoFileList and photoRotations are parallel. Index i of each describes the
	 * same photo, and every change to them happens inside synchronized(photoFileList). The list
	 * model itself holds only Integer positions 0..n-1.
	 */
	public Vector      photoIcons;
	public Vector      photoFileList;
	public Vector      photoRotations;
	/**
	 * Family names for the symbol font combo. updateSymbolList indexes this array by the combo
	 * selection, so it must be filled before that method runs.
	 */
	public String[]    fontFamilies          = null;
	public boolean     showSelection         = true;
	/**
	 * Set false by startCollage and true again by resetState. While it is false, addFiles leaves
	 * the wait cursor in place.
	 */
	public boolean     idle                  = true;
	/**
	 * A position in the photo list. removeSelectedPhotos shifts it down once for each removed
	 * photo before it, and clearAllPhotos resets it to 0.
	 */
	public int         currentIndex;
	/**
	 * threadCount starts equal to processorCount, which is the number of processors the JVM
	 * reports.
	 */
	public int         processorCount;
	public int         threadCount;
	
	/** Creates the main window. */
	public ShapeCollageGUI()
	{
		// generated component initialization
		initComponents();
		
		// initialize plain variables
		setTitle("Shape Collage 2.0");
		// An IOException while reading the window icon is ignored, and the window keeps the
		// default icon.
		try
		{
			setIconImage(ImageIO.read(getClass().getResource("/ca/rentatec/shapecollage/ShapeCollageIcon32NoShadow.png")));
		}
		catch (IOException ioex) {} // ignore
		
		processorCount 	   = Runtime.getRuntime().availableProcessors();
		threadCount        = processorCount;
		// These reads depend on initComponents having set the slider values and field text, so
		// they must stay after that call.
		spacingValue       = spacingSlider.getValue();
		photoCountText     = photoCountField.getText();
		textSpacingValue   = textSpacingSlider.getValue();
		borderSizeValue    = borderSizeSlider.getValue();
		
		// Row 0, the pixel size, comes from the screen resolution. For example, a 1920 x 1080
		// screen makes the default collage 1920 x 1080, and the fields' text from initComponents
		// is replaced with it.
		paperSizes = new String[4][];
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		paperSizes[0] = new String[] { ""+screenSize.width, ""+screenSize.height };
		widthField.setText(paperSizes[0][0]);
		heightField.setText(paperSizes[0][1]);
		paperSizes[1] = new String[] { "8.5", "11" };
		paperSizes[2] = new String[] { "21", "29.7" };
		// The point row pairs a default font size with an empty height, because in point mode the
		// height field is hidden and unused.
		paperSizes[3] = new String[] { "1000", "" };
		// The pixel default is whatever text photoSizeField holds after initComponents. The inch
		// and cm defaults are fixed strings.
		photoSizeDefaults = new String[] { photoSizeField.getText(), "0.75", "1.5" };
		defaultBackground  = backgroundColorPanel.getBackground();
		defaultBorderColor = borderColorPanel.getBackground();
		textSpacingMax     = textSpacingSlider.getMaximum();
		photoSpacingMax    = spacingSlider.getMaximum();
		borderSizeMax      = borderSizeSlider.getMaximum();
		statusDefaultText  = dropHintLabel.getText();
		
		// copy the defaults to the current values
		unitIndex     = 0;
		// Each row is copied into a new array, so editing paperSizesCurrent never changes
		// paperSizes. Cloning only the outer array would share the rows.
		paperSizesCurrent = new String[paperSizes.length][2];
		for (int i = 0; i < paperSizes.length; i++)
			System.arraycopy(paperSizes[i], 0, paperSizesCurrent[i], 0, paperSizes[i].length);
		sizeIndex       = 0;
		photoSizeCurrent = new String[photoSizeDefaults.length];
		System.arraycopy(photoSizeDefaults, 0, photoSizeCurrent, 0, photoSizeDefaults.length);
		// getWidth and getHeight return real values here only because initComponents ended with
		// pack(). Before a pack these calls return 0.
		previewSize         = dropHintLabel.getWidth();
		backgroundThumbSize = backgroundPhotoLabel.getHeight();
		customShapeSize     = customShapeChoicePanel.getHeight() - 2;
		
		// random initial letter for the text shape
		textShapeField.setText(""+(char)((int)(Math.random()*26)+65));
		
		// Makes the status label a square previewSize on each side, using the width measured
		// above.
		dropHintLabel.setPreferredSize(new Dimension(previewSize, previewSize));
		defaultStatusBorder = dropHintLabel.getBorder();
		customShapeIcon.setPreferredSize(new Dimension(customShapeSize, customShapeSize));
		
		// fix the size of the custom shape panel
		shapeRadioPanel.validate();
		// shapeRadioPanel.validate() runs first so that getSize reports the laid-out size. That
		// size is then frozen as the preferred size.
		customShapeChoicePanel.setPreferredSize(customShapeChoicePanel.getSize());
		
		// menu separators
		fileSeparatorOne.setUI(new ResizableSeparatorUI());
		separator2.setUI(new ResizableSeparatorUI());
		separator4.setUI(new ResizableSeparatorUI());
		separator3.setUI(new ResizableSeparatorUI());
		helpSeparator.setUI(new ResizableSeparatorUI());
		separator5.setUI(new ResizableSeparatorUI());
		popupSeparator1.setUI(new ResizableSeparatorUI());
		popupSeparator2.setUI(new ResizableSeparatorUI());
		
		// tooltips
		manualToggles      = new JToggleButton[] { collageSizeManualToggle, photoSizeManualToggle, photoCountManualToggle, spacingManualToggle };
		// Same order as the manualToggles array built just above, so index j of each refers to the
		// same parameter.
		manualPanels       = new JPanel[] { collageSizePanel, photoSizeInputPanel, photoCountPanel, spacingPanel };
		autoTooltips       = new String[4];
		autoTooltips[0]    = "Click to set the collage size to automatic (see help for more info)";
		autoTooltips[1]    = "Click to set the photo size to automatic (see help for more info)";
		autoTooltips[2]    = "Click to set the number of photos to automatic (see help for more info)";
		autoTooltips[3]    = "Click to set the photo spacing to automatic (see help for more info)";
		autoConflictTooltips    = new String[4];
		autoConflictTooltips[0] = "One option must be set to auto. To set the collage size manually, change one of the manual options to auto (see help for more info)";
		autoConflictTooltips[1] = "One option must be set to auto. To set the photo size manually, change one of the manual options to auto (see help for more info)";
		autoConflictTooltips[2] = "One option must be set to auto. To set the number of photos manually, change one of the manual options to auto (see help for more info)";
		autoConflictTooltips[3] = "One option must be set to auto. To set the photo spacing manually, change one of the manual options to auto (see help for more info)";
		widthTooltips      = new String[4];
		widthTooltips[0]   = "The width of the collage in pixels";
		widthTooltips[1]   = "The width of the collage in inches (300 pixels/inch)";
		widthTooltips[2]   = "The width of the collage in centimetres (120 pixels/cm)";
		widthTooltips[3]   = "The font size of the text shape";
		heightTooltips     = new String[4];
		heightTooltips[0]  = "The height of the collage in pixels";
		heightTooltips[1]  = "The height of the collage in inches (300 pixels/inch)";
		heightTooltips[2]  = "The height of the collage in centimetres (120 pixels/cm)";
		heightTooltips[3]  = "The font size of the text shape";
		photoSizeTooltips      = new String[3];
		photoSizeTooltips[0]   = "The maximum size of each photo in the collage in pixels";
		photoSizeTooltips[1]   = "The maximum size of each photo in the collage in inches (300 pixels/inch)";
		photoSizeTooltips[2]   = "The maximum size of each photo in the collage in centimetres (120 pixels/cm)";
		
		// A single space keeps a label's text line height. Empty text would let the label shrink
		// to no height and shift the layout.
		statusLabel.setText(" ");
		infoLabel.setText(" ");
		createButton.setText(createLabel);
		previewButton.setText(previewLabel);
		tooltips = new Hashtable();
		tooltips.put(dropHintLabel, emptyHint);
		tooltips.put(previewButton, "Preview the layout of the photos in the collage");
		tooltips.put(createButton, "Create the collage!");
		tooltips.put(watchLayoutCheck, "Watch the layout of the photos when previewing or creating the collage");
		tooltips.put(dropPhotosLabel, "Drag photos here or click the + button below to add photos for the collage");
		tooltips.put(addPhotoButton, "Add photos for the collage");
		tooltips.put(removePhotoButton, "Remove the selected photos from the photo list (you can also press the delete key)");
		tooltips.put(clearListButton, "Remove all photos from the photo list");
		tooltips.put(rectangleRadio, "Rectangular shaped collage");
		tooltips.put(heartRadio, "Heart shaped collage");
		tooltips.put(circleRadio, "Circular collage");
		tooltips.put(textShapeRadio, "Text shaped collage. Click the button on the right to change the text shape options.");
		// Related controls copy the text already stored for their main control, so both show the
		// same help string.
		tooltips.put(textShapeField, tooltips.get(textShapeRadio));
		tooltips.put(textShapeOptionsButton, "Text shape options");
		tooltips.put(customShapeRadio, "Draw your own shape");
		tooltips.put(customShapeIcon, tooltips.get(customShapeRadio));
		// Collage size starts as the automatic parameter, so it gets the conflict text. The other
		// three toggles get the text for switching to automatic.
		tooltips.put(collageSizeManualToggle, autoConflictTooltips[0]);
		tooltips.put(widthField, widthTooltips[0]);
		tooltips.put(widthLabel, tooltips.get(widthField));
		tooltips.put(heightField, heightTooltips[0]);
		tooltips.put(heightLabel, tooltips.get(heightField));
		tooltips.put(sizeSeparatorLabel, "The size of the collage");
		tooltips.put(sizeUnitCombo, "The unit of measurement for the collage size");
		tooltips.put(photoSizeManualToggle, autoTooltips[1]);
		tooltips.put(photoSizeField, photoSizeTooltips[0]);
		tooltips.put(photoSizeUnitCombo, tooltips.get(photoSizeField));
		tooltips.put(photoCountManualToggle, autoTooltips[2]);
		tooltips.put(allPhotosRadio, "Use all of the photos from the list to make the collage");
		tooltips.put(allLabel, tooltips.get(allPhotosRadio));
		tooltips.put(fixedCountRadio, "Make a collage with exactly this number of photos, duplicating or removing photos if necessary");
		tooltips.put(photoCountField, tooltips.get(fixedCountRadio));
		tooltips.put(photosLabel, tooltips.get(fixedCountRadio));
		tooltips.put(spacingManualToggle, autoTooltips[3]);
		tooltips.put(spacingSlider, "Average spacing between the start of one photo and the next in the collage");
		tooltips.put(spacingSpinner, tooltips.get(spacingSlider));
		tooltips.put(spacingPercentLabel, tooltips.get(spacingSlider));
		tooltips.put(collageSizeLabel, "The size of the collage (see help for more info)");
		tooltips.put(photoSizeLabel, "The size of the individual photos in the collage (see help for more info)");
		tooltips.put(photoCountCaption, "The number of photos in the collage (see help for more info)");
		tooltips.put(spacingCaption, "The spacing between photos (see help for more info)");
		tooltips.put(jaggedCheckBox, "Create a jagged (natural) boundary at the edge of the collage shape");
		tooltips.put(sameSizeCheckBox, "Scale the photos so that the largest dimension of each photo is the same. If unchecked, the photos retain their relative size with each other.");
		tooltips.put(solidBackgroundRadio, "The background colour of the collage");
		tooltips.put(backgroundColorPanel, tooltips.get(solidBackgroundRadio));
		tooltips.put(transparentRadio, "Use a transparent background for the collage");
		tooltips.put(photoBackgroundRadio, "Use a photo as the background for the collage");
		tooltips.put(backgroundPhotoLabel, tooltips.get(photoBackgroundRadio));
		tooltips.put(borderColorPanel, "The colour of the photo borders");
		tooltips.put(borderColorLabel, tooltips.get(borderColorPanel));
		tooltips.put(borderSizeLabel, "The size of the border of the photos as a percentage of the size of the photo");
		tooltips.put(borderSizeSlider, tooltips.get(borderSizeLabel));
		tooltips.put(borderSizeSpinner, tooltips.get(borderSizeLabel));
		tooltips.put(borderPercentLabel, tooltips.get(borderSizeLabel));
		tooltips.put(photoPreviewLabel, "Photo preview");
		tooltips.put(restoreDefaultsButton, "Restore the options to their default values");
		tooltips.put(addPhotosMenuItem, tooltips.get(addPhotoButton));
		tooltips.put(addFolderMenuItem, "Add a folder of photos for the collage");
		tooltips.put(createCollageItem, tooltips.get(createButton));
		tooltips.put(saveAsItem, "Save the collage as a new image file");
		tooltips.put(printItem, "Print the collage online");
		tooltips.put(exitMenuItem, "Exit Shape Collage");
		tooltips.put(multithreadedItem, "Enable multithreading (faster)");
		tooltips.put(helpItem, "Help information for Shape Collage");
		tooltips.put(donateMenuItem, "Donate money to support Shape Collage");
		tooltips.put(checkUpdatesItem, "Check for updates to Shape Collage");
		tooltips.put(aboutMenuItem, "About Shape Collage");
		// register tooltips on all relevant components
		registerTooltips(this);
		// registerTooltips only adds hover listeners to components already present as keys, so
		// every tooltips.put above must come before that call. Passing null to setStatusTooltip
		// blanks the status bar.
		setStatusTooltip(null);
		
		// add images to buttons
		BufferedImage plusImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		// Draws a 20 x 20 plus sign on a transparent ARGB image. Both strokes are centered on (10,
		// 10) and run from 7 to 13 inclusive, which makes each arm 7 pixels long.
		Graphics2D g2d = plusImage.createGraphics();
		g2d.setPaint(new Color(0f, 0f, 0f, 0f));
		g2d.fillRect(0, 0, plusImage.getWidth(), plusImage.getHeight());
		g2d.setPaint(Color.BLACK);
		g2d.drawLine(plusImage.getWidth()/2-3, plusImage.getHeight()/2, plusImage.getWidth()/2+3, plusImage.getHeight()/2);
		g2d.drawLine(plusImage.getWidth()/2, plusImage.getHeight()/2-3, plusImage.getWidth()/2, plusImage.getHeight()/2+3);
		addPhotoButton.setIcon(new ImageIcon(plusImage));
		addPhotoButton.setText("");
		addPhotoButton.setPreferredSize(new Dimension(22, 22));
		
		BufferedImage minusImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		// The minus sign is a single horizontal stroke from x = 8 to 12 at y = 10.
		g2d = minusImage.createGraphics();
		g2d.setPaint(new Color(0f, 0f, 0f, 0f));
		g2d.fillRect(0, 0, minusImage.getWidth(), minusImage.getHeight());
		g2d.setPaint(Color.BLACK);
		g2d.drawLine(minusImage.getWidth()/2-2, minusImage.getHeight()/2, minusImage.getWidth()/2+2, minusImage.getHeight()/2);
		removePhotoButton.setIcon(new ImageIcon(minusImage));
		removePhotoButton.setText("");
		removePhotoButton.setPreferredSize(new Dimension(22, 22));
		
		// pack panels
		textShapeDialog.pack();
		
		// keep slider width consistent
		spacingSlider.setPreferredSize(new Dimension(125, spacingSlider.getHeight()));
		// The text spacing slider lives in textShapeDialog. That dialog is packed just before this
		// line so the slider's height is real. The width is fixed at 125 so the sliders line up.
		textSpacingSlider.setPreferredSize(new Dimension(125, textSpacingSlider.getHeight()));
		borderSizeSlider.setPreferredSize(new Dimension(125, borderSizeSlider.getHeight()));
		// The quality slider has never been laid out at this point, so it borrows the text spacing
		// slider's height.
		qualitySlider.setPreferredSize(new Dimension(150, textSpacingSlider.getHeight()));
		
		// setup text spacing spinner
		textSpacingSpinner.setPreferredSize(textSpacingSpinner.getSize());
		// Freezing the preferred size first keeps the spinner's width when its model is replaced.
		// The new model keeps the current value with a minimum of 0 and no maximum, because
		// SpinnerNumberModel treats a null bound as unbounded. The spinner therefore accepts
		// values above its slider's maximum.
		textSpacingSpinner.setModel(new SpinnerNumberModel((Integer)textSpacingSpinner.getValue(), Integer.valueOf(0), null, Integer.valueOf(1)));
		
		// setup spacing spinner
		spacingSpinner.setPreferredSize(spacingSpinner.getSize());
		spacingSpinner.setModel(new SpinnerNumberModel((Integer)spacingSpinner.getValue(), Integer.valueOf(0), null, Integer.valueOf(1)));
		
		// setup border spinner
		borderSizeSpinner.setPreferredSize(borderSizeSpinner.getSize());
		// The border spinner works in percent with steps of 0.1. Its slider uses tenths of a
		// percent, so slider 33 pairs with spinner 3.3.
		borderSizeSpinner.setModel(new SpinnerNumberModel((Double)borderSizeSpinner.getValue(), Double.valueOf(0), null, Double.valueOf(0.1)));
		
		// Packing again applies the new preferred sizes before the platform-specific adjustments
		// below.
		pack();
		
		textFont = textShapeField.getFont();
		// Keeps the field's style and size but switches the family to SansSerif.
		textFont = new Font("SansSerif", textFont.getStyle(), textFont.getSize());
		
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("windows"))
		{
			// On Windows the size toggles get narrower margins of 2 by 5 pixels.
			Insets insets = new Insets(2, 5, 2, 5);
			collageSizeManualToggle.setMargin(insets);
			photoSizeManualToggle.setMargin(insets);
			photoCountManualToggle.setMargin(insets);
			spacingManualToggle.setMargin(insets);
			textManualToggle.setMargin(insets);
			
			String fontName = "Arial Unicode MS";
			Font testFont = new Font(fontName, Font.PLAIN, 12);
			// The Font constructor substitutes a fallback family when the named font is not
			// installed. Comparing getFamily with the requested name therefore detects whether the
			// font exists, and the font is used only when it does.
			if (fontName.equals(testFont.getFamily()))
				textFont = testFont;
			
			validate();
		}
		else if (osName.startsWith("mac os x"))
		{
			// On Mac OS X the left, right and bottom insets around the settings tabs are removed.
			// The tab panel is then shifted 5 pixels outward on each side.
			GridBagLayout gbl = (GridBagLayout)appearanceTabsPanel.getLayout();
			GridBagConstraints gbc = gbl.getConstraints(settingsTabs);
			gbc.insets.left = 0;
			gbc.insets.right = 0;
			gbc.insets.bottom = 0;
			gbl.setConstraints(settingsTabs, gbc);
			GridBagLayout gbl2 = (GridBagLayout)mainPanel.getLayout();
			gbc = gbl2.getConstraints(appearanceTabsPanel);
			gbc.insets.left -= 5;
			gbc.insets.right -= 5;
			gbl2.setConstraints(appearanceTabsPanel, gbc);
			
			JSeparator[] separators = { collageSizeSeparator, sizeSeparatorTop, sizeSeparatorBottom };
			gbl = (GridBagLayout)sizeGroupPanel.getLayout();
			for (int i = 0; i < separators.length; i++)
			{
				gbc = gbl.getConstraints(separators[i]);
				// Each of the three size separators loses 5 pixels of inset above and below.
				gbc.insets.top -= 5;
				gbc.insets.bottom -= 5;
				gbl.setConstraints(separators[i], gbc);
			}
		}
		textShapeField.setFont(textFont);
		// Records the chosen text font as the default.
		defaultTextFont = textFont;
		
		pack();
		
		// update button widths
		previewButton.setPreferredSize(previewButton.getSize());
		createButton.setPreferredSize(previewButton.getPreferredSize());
		previewButton.setText(cancelLabel);
		previewButton.setText(previewLabel);
		// The four size toggles are frozen at their current size, so relabelling between Manual
		// and Auto does not resize them.
		collageSizeManualToggle.setPreferredSize(collageSizeManualToggle.getSize());
		photoSizeManualToggle.setPreferredSize(photoSizeManualToggle.getSize());
		photoCountManualToggle.setPreferredSize(photoCountManualToggle.getSize());
		spacingManualToggle.setPreferredSize(spacingManualToggle.getSize());
		
		// Makes collage size the automatic parameter at startup. The toggle is selected, and
		// onManualToggle relabels it Auto, disables collageSizePanel and sets its tooltip.
		collageSizeManualToggle.setSelected(true);
		selectManualCollageSize();
		
		setEnabledRecursive(collageSizePanel, false);
		
		// The custom drawing panel is created here rather than in initComponents, so
		// customShapePanel is null while initComponents runs.
		customShapePanel = new ImagePanel(this, canvasSize, canvasSize);
		customShapePanel.setBackground(new Color(255, 255, 255));
		
		// The panel goes in column 1, row 0 of the custom shape dialog. That puts it between the
		// brush controls in column 0 and the mask buttons in column 2, and it stretches in both
		// directions.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(10,0,0,0);
		customShapeDialog.getContentPane().add(customShapePanel, gbc);
		customShapeDialog.pack();
		
		brushButton.setText("Eraser");
		// The brush button gets the eraser button's measured size, so the two toggles line up in
		// their column.
		brushButton.setPreferredSize(new Dimension(eraserButton.getWidth(), eraserButton.getHeight()));
		brushButton.setMinimumSize(new Dimension(eraserButton.getWidth(), eraserButton.getHeight()));
		brushButton.setText("Brush");
		
		// Fixes the size of the text-size toggle, so its label can change between Manual and Auto
		// without a relayout.
		textManualToggle.setPreferredSize(textManualToggle.getSize());
		textManualToggle.setMinimumSize(textManualToggle.getPreferredSize());
		
		// Starts the font style list on its first entry.
		fontStyleList.setSelectedIndex(0);
		previewInfoLabel.setText(" ");
		
		textInputField.getDocument().addDocumentListener(new DocumentChangeListener(this));
		fontSizeField.getDocument().addDocumentListener(new TextChangeListener(this));
		
		textShapeDialog.pack();
		
		// getMaximumWindowBounds is the usable screen area. On Linux the height is reduced by a
		// further 50 pixels before sizes are compared with it.
		Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int maxHeight = screenBounds.height;
		int maxWidth = screenBounds.width;
		if (osName.startsWith("linux"))
			maxHeight -= 50;
		
		// The natural size is measured first with both scroll bars off.
		mainScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		// A blank icon of previewIconSize reserves the preview area before the frame is measured.
		photoPreviewLabel.setIcon(new ImageIcon(new BufferedImage(previewIconSize[0], previewIconSize[1], BufferedImage.TYPE_INT_RGB)));
		pack();
		// A scroll bar is forced on only in the direction that overflows, and each change is
		// followed by a repack. After the horizontal repack, the height check below sees the added
		// bar.
		if (getWidth() > maxWidth)
		{
			mainScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			pack();
		}
		if (getHeight() > maxHeight)
		{
			mainScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			pack();
		}
		
		// The window is clamped to the usable screen area.
		Dimension initialSize = new Dimension(Math.min(maxWidth, getWidth()), Math.min(maxHeight, getHeight()));
		
		// center the dialog
		setLocation((int)Math.round(screenBounds.width/2.0-initialSize.getWidth()/2.0), (int)Math.round(screenBounds.height/2.0-initialSize.getHeight()/2.0));
		// The position above centres the clamped size. For example, a 1280 x 800 area with a 900 x
		// 700 window puts the top-left corner at (190, 50).
		setSize(initialSize);
		
		// update photo preview label
		updatePreview();
		
		// let the custom shape radio button take the spare space
		GridBagLayout gbl = (GridBagLayout)customShapeChoicePanel.getLayout();
		// The radio button takes the spare space until a custom shape icon is shown.
		// refreshCustomShapeIcon flips these weights back and forth.
		gbc = gbl.getConstraints(customShapeRadio);
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(customShapeRadio, gbc);
		
		// fix the status bar size
		statusBar.setPreferredSize(statusBar.getSize());
		statusBar.setMinimumSize(statusBar.getSize());
		statusBar.setMaximumSize(statusBar.getSize());
		statusSeparator.setPreferredSize(new Dimension(statusSeparator.getWidth(), 1));
		statusSeparator.setMinimumSize(statusSeparator.getPreferredSize());
		statusSeparator.setMaximumSize(statusSeparator.getPreferredSize());
		
		// If the help dialog is taller than the usable area, it is capped at that height and
		// widened by 25 pixels.
		helpDialog.pack();
		if (helpDialog.getHeight() > maxHeight)
		{
			helpDialog.setSize(helpDialog.getWidth()+25, Math.min(helpDialog.getHeight(), maxHeight));
			helpDialog.validate();
		}
		
		// The model stores Integer positions, not files. Those positions index the parallel
		// Vectors, and the cell renderer draws each cell from them.
		photoListModel = new DefaultListModel();
		photoList.setModel(photoListModel);
		// With a fixed cell width and height, JList does not have to measure every cell to lay
		// itself out.
		photoList.setFixedCellWidth(110);
		photoList.setFixedCellHeight(125);
		
		// create placeholder thumbnail
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		// The placeholder is a 100 x 100 near-white square with a gray one-pixel outline. It is
		// shared by every photo that does not have a thumbnail yet.
		Graphics2D ig2d = image.createGraphics();
		ig2d.setPaint(new Color(0.95f, 0.95f, 0.95f));
		ig2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		ig2d.setPaint(Color.GRAY);
		ig2d.drawRect(0, 0, image.getWidth()-1, image.getHeight()-1);
		placeholderIcon = new ImageIcon(image);
		
		// The three parallel Vectors start empty, and so does currentIndex.
		photoIcons = new Vector();
		photoFileList = new Vector();
		photoRotations = new Vector();
		currentIndex = 0;
		
		photoList.setCellRenderer(new ImageListCellRenderer(this));
		
		// setup drop hint label
		dropPanel.setVisible(true);
		// The drop hint panel and the photo list share one grid cell, and only one of them is
		// visible at a time. addFiles shows the list, while clearAllPhotos and
		// removeSelectedPhotos bring the hint back when the list is empty.
		photoListScroll.setVisible(false);
		dropHintLabel.requestFocus();
		
		// load transfer handlers
		GuiTransferHandler transferHandler = new GuiTransferHandler(this);
		// A single transfer handler serves every drop target: the main panel, background label,
		// custom shape icon and canvas, and the photo list.
		mainPanel.setTransferHandler(transferHandler);
		backgroundPhotoLabel.setTransferHandler(transferHandler);
		customShapeIcon.setTransferHandler(transferHandler);
		customShapePanel.setTransferHandler(transferHandler);
		photoList.setTransferHandler(transferHandler);
		// If adding the extra drop listener throws TooManyListenersException, the exception is
		// ignored and the photo list works without that listener.
		try
		{
			photoList.getDropTarget().addDropTargetListener(new CanvasDropTargetListener(this));
		}
		catch (TooManyListenersException tmlex) {}
		
		// start the background tasks
		ThreadStartTask startTask = new ThreadStartTask(this);
		// Both background threads start last, after every field has been set, because each task
		// receives this window.
		Thread startThread = new Thread(startTask);
		startThread.start();
		
		new Thread(new ServerConnectTask(this)).start();
	}
	
	/**
	 * Creates every component, sets its text and initial value, attaches listener objects that
	 * receive this window, and places it with a freshly built GridBagConstraints. Constraints that
	 * leave gridx or gridy unset keep GridBagConstraints.RELATIVE. The method ends with pack(), so
	 * the constructor can read real component sizes.
	 */
	private void initComponents()
	{
		shapeGroup         = new ButtonGroup();
		countGroup         = new ButtonGroup();
		backgroundGroup    = new ButtonGroup();
		// The three dialogs are modal, so a setVisible(true) call on one of them blocks the caller
		// until the dialog is hidden.
		customShapeDialog	  = new JDialog(this, true);
		leftPanel			 = new JPanel();
		brushSizePanel	 	 = new JPanel();
		brushSizeSlider	 	 = new JSlider();
		brushPanel	 		 = new JPanel();
		brushButton 			 = new JToggleButton();
		eraserButton 		 = new JToggleButton();
		maskButtonPanel	 = new JPanel();
		loadMaskButton 	 = new JButton();
		saveMaskButton 	 = new JButton();
		resetDrawingButton 	 = new JButton();
		doneButton 			 	 = new JButton();
		sizeModeGroup      = new ButtonGroup();
		brushGroup         = new ButtonGroup();
		aboutPanel         = new JPanel();
		logoLabel          = new JLabel();
		titleEditor        = new JEditorPane();
		qualityPanel       = new JPanel();
		qualitySlider      = new JSlider();
		qualitySpinner     = new JSpinner();
		qualityLabel       = new JLabel();
		helpDialog         = new JDialog(this, true);
		helpScroll         = new JScrollPane();
		helpPanel          = new JPanel();
		sizeHelpIcon       = new JLabel();
		sizeHelpText       = new JLabel();
		helpCloseButton    = new JButton();
		photoPopupMenu     = new JPopupMenu();
		addPhotosPopupItem = new JMenuItem();
		addFolderPopupItem = new JMenuItem();
		popupSeparator1    = new JSeparator();
		rotateLeftItem     = new JMenuItem();
		rotateRightItem    = new JMenuItem();
		popupSeparator2    = new JSeparator();
		removePhotosItem   = new JMenuItem();
		clearListItem      = new JMenuItem();
		textShapeDialog	  = new JDialog(this, true);
		textDialogCloseButton = new JButton();
		textPanel			 = new JPanel();
		textInputField		 = new JTextField();
		textLabel			 = new JLabel();
		previewPanel		 = new JPanel();
		previewInfoLabel	 = new JLabel();
		shapePreviewLabel	 = new JLabel();
		textSeparator	 	 = new JSeparator();
		textTabsPanel			 = new JPanel();
		textTabs			 = new JTabbedPane();
		optionsTabPanel	 = new JPanel();
		optionsInnerPanel	 = new JPanel();
		textSpacingRowPanel	 = new JPanel();
		textSpacingLabel	 = new JLabel();
		textSpacingInputPanel	 = new JPanel();
		textSpacingSlider	 = new JSlider();
		textSpacingPercentLabel	 = new JLabel();
		textSpacingSpinner	 = new JSpinner();
		verticalTextCheck	 = new JCheckBox();
		textSizePanel		 = new JPanel();
		textManualToggle	 = new JToggleButton();
		fontSizePanel		 = new JPanel();
		pointLabel			 = new JLabel();
		fontSizeField		 = new JTextField();
		fontSizeLabel		 = new JLabel();
		fontChoicePanel		 = new JPanel();
		fontStyleLabel		 = new JLabel();
		fontStyleScroll	 = new JScrollPane();
		fontStyleList		 = new JList();
		fontLabel			 = new JLabel();
		fontFamilyScroll	 = new JScrollPane();
		fontFamilyList		 = new JList();
		symbolsTabPanel	 = new JPanel();
		symbolListPanel	 = new JPanel();
		symbolScroll		 = new JScrollPane();
		symbolList			 = new JList();
		symbolFontPanel		 = new JPanel();
		fontFamilyCombo		 = new JComboBox();
		insertButton		 = new JButton();
		symbolFontLabel		 = new JLabel();
		symbolPopupMenu	 = new JPopupMenu();
		symbolInsertItem	 = new JMenuItem();
		mainScroll         = new JScrollPane();
		mainPanel          = new JPanel();
		statusPanel        = new JPanel();
		statusLabel        = new JLabel();
		progressBar        = new JProgressBar();
		dropHintLabel      = new JLabel();
		infoLabel          = new JLabel();
		createButtonPanel  = new JPanel();
		createButton       = new JButton();
		previewButton      = new JButton();
		watchLayoutCheck   = new JCheckBox();
		photosPanel        = new JPanel();
		dropPanel          = new JPanel();
		dropPhotosLabel    = new JLabel();
		photoListScroll    = new JScrollPane();
		photoList          = new JList();
		photoButtonPanel   = new JPanel();
		clearListButton    = new JButton();
		addPhotoButton     = new JButton();
		removePhotoButton  = new JButton();
		photoCountLabel    = new JLabel();
		appearanceTabsPanel = new JPanel();
		settingsTabs			= new JTabbedPane();
		shapeAndSizePanel	= new JPanel();
		shapeSizePanel		= new JPanel();
		shapeGroupPanel	= new JPanel();
		shapeRadioPanel	= new JPanel();
		rectangleRadio		= new JRadioButton();
		heartRadio			= new JRadioButton();
		circleRadio			= new JRadioButton();
		textShapePanel		= new JPanel();
		textShapeRadio	 = new JRadioButton();
		textShapeField	 = new JTextField();
		textShapeOptionsButton	= new JButton();
		customShapeChoicePanel	 	 = new JPanel();
		customShapeRadio	 			= new JRadioButton();
		customShapeIcon 				= new JLabel();
		sizeGroupPanel		= new JPanel();
		photoSizeInputPanel	= new JPanel();
		photoSizeField			= new JTextField();
		photoSizeUnitCombo			= new JComboBox();
		sizeSeparatorTop		= new JSeparator();
		sizeSeparatorBottom		= new JSeparator();
		photoCountPanel	= new JPanel();
		allPhotosRadio		= new JRadioButton();
		fixedCountRadio		= new JRadioButton();
		allLabel			= new JLabel();
		photoCountField		= new JTextField();
		photosLabel			= new JLabel();
		spacingPanel		= new JPanel();
		spacingSlider		= new JSlider();
		spacingSpinner		= new JSpinner();
		spacingPercentLabel	= new JLabel();
		collageSizePanel		= new JPanel();
		widthField				= new JTextField();
		heightField				= new JTextField();
		widthLabel				= new JLabel();
		heightLabel				= new JLabel();
		sizeSeparatorLabel		= new JLabel();
		sizeUnitCombo			= new JComboBox();
		collageSizeSeparator	= new JSeparator();
		collageSizeLabel		= new JLabel();
		photoSizeLabel		= new JLabel();
		photoCountCaption		= new JLabel();
		collageSizeManualToggle	= new JToggleButton();
		photoSizeManualToggle	= new JToggleButton();
		photoCountManualToggle	= new JToggleButton();
		spacingManualToggle	= new JToggleButton();
		spacingCaption		= new JLabel();
		appearanceTabPanel	 	 = new JPanel();
		backgroundGroupPanel	 	= new JPanel();
		transparentRadio	 			= new JRadioButton();
		photoBackgroundRadio	 = new JRadioButton();
		backgroundPhotoLabel	 			= new JLabel();
		backgroundChoicePanel	 	 = new JPanel();
		solidBackgroundRadio	 = new JRadioButton();
		backgroundColorPanel 			= new JPanel();
		borderPanel	 = new JPanel();
		borderInnerPanel	 	 = new JPanel();
		borderColorPanel			= new JPanel();
		borderColorLabel		= new JLabel();
		borderSizeLabel		= new JLabel();
		borderSizeSlider		= new JSlider();
		borderSizeSpinner		= new JSpinner();
		borderPercentLabel	= new JLabel();
		photoPreviewLabel		= new JLabel();
		advancedTabPanel = new JPanel();
		advancedOptionsPanel = new JPanel();
		jaggedCheckBox	 = new JCheckBox();
		sameSizeCheckBox = new JCheckBox();
		restoreDefaultsButton	 = new JButton();
		statusBar          	= new JLabel();
		statusSeparator     	= new JSeparator();
		menuBar            = new JMenuBar();
		fileMenu           = new JMenu();
		addPhotosMenuItem  = new JMenuItem();
		addFolderMenuItem  = new JMenuItem();
		fileSeparatorOne   = new JSeparator();
		createCollageItem  = new JMenuItem();
		separator2         = new JSeparator();
		saveAsItem         = new JMenuItem();
		separator3         = new JSeparator();
		printItem          = new JMenuItem();
		separator4         = new JSeparator();
		exitMenuItem       = new JMenuItem();
		optionsMenu        = new JMenu();
		multithreadedItem  = new JCheckBoxMenuItem();
		helpMenu           = new JMenu();
		helpItem           = new JMenuItem();
		helpSeparator      = new JSeparator();
		donateMenuItem     = new JMenuItem();
		checkUpdatesItem   = new JMenuItem();
		separator5         = new JSeparator();
		aboutMenuItem      = new JMenuItem();
		
		// Closing the dialog does nothing by itself and goes only through the attached window
		// listener.
		customShapeDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		customShapeDialog.setTitle("Custom Collage Shape");
		customShapeDialog.addWindowListener(new WindowCloseAdapter(this));
		customShapeDialog.getContentPane().setLayout(new GridBagLayout());
		
		leftPanel.setLayout(new GridBagLayout());
		
		brushSizePanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Brush size"));
		brushSizePanel.setLayout(new BorderLayout());
		
		// The brush slider keeps JSlider's default 0 to 100 range and starts at 30. It shows major
		// ticks every 20 and minor ticks every 10.
		brushSizeSlider.setMajorTickSpacing(20);
		brushSizeSlider.setMinorTickSpacing(10);
		brushSizeSlider.setOrientation(SwingConstants.VERTICAL);
		brushSizeSlider.setPaintLabels(true);
		brushSizeSlider.setPaintTicks(true);
		brushSizeSlider.setValue(30);
		brushSizeSlider.setFocusable(false);
		brushSizeSlider.setMinimumSize(new Dimension(75, 175));
		brushSizeSlider.setPreferredSize(new Dimension(75, 175));
		brushSizeSlider.addChangeListener(new SliderStateListener(this));
		brushSizePanel.add(brushSizeSlider, BorderLayout.CENTER);
		
		// In leftPanel the brush buttons sit in row 0 with default constraints, and the size
		// slider sits below in row 1.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(10, 0, 0, 0);
		leftPanel.add(brushSizePanel, gbc);
		
		brushPanel.setLayout(new GridBagLayout());
		
		brushGroup.add(brushButton);
		brushButton.setSelected(true);
		brushButton.setText("Brush");
		brushButton.setFocusable(false);
		brushButton.addActionListener(new ActionRedrawListener(this));
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 3, 0);
		brushPanel.add(brushButton, gbc);
		
		brushGroup.add(eraserButton);
		eraserButton.setText("Eraser");
		eraserButton.setFocusable(false);
		eraserButton.addActionListener(new ClearMaskAction(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		brushPanel.add(eraserButton, gbc);
		
		leftPanel.add(brushPanel, new GridBagConstraints());
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(10,10,10,10);
		// The brush column spans every row of the dialog and is anchored to the top.
		customShapeDialog.getContentPane().add(leftPanel, gbc);
		
		maskButtonPanel.setLayout(new GridBagLayout());
		
		loadMaskButton.setText("Load");
		loadMaskButton.addActionListener(new LoadMaskAction(this));
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		maskButtonPanel.add(loadMaskButton, gbc);
		
		saveMaskButton.setText("Save");
		saveMaskButton.addActionListener(new SaveMaskAction(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3, 0, 0, 0);
		maskButtonPanel.add(saveMaskButton, gbc);
		
		resetDrawingButton.setText("Reset");
		resetDrawingButton.addActionListener(new ResetDrawingAction(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(20, 0, 0, 0);
		maskButtonPanel.add(resetDrawingButton, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(10,10,10,10);
		customShapeDialog.getContentPane().add(maskButtonPanel, gbc);
		
		doneButton.setText("Done");
		doneButton.addActionListener(new GenerateCollageAction(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(10,0,10,0);
		customShapeDialog.getContentPane().add(doneButton, gbc);
		
		aboutPanel.setLayout(new GridBagLayout());
		
		logoLabel.setIcon(new ImageIcon(getClass().getResource("/ca/rentatec/shapecollage/ShapeCollageIcon256x197.png" )));
		logoLabel.setFocusable(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 15, 5, 15);
		aboutPanel.add(logoLabel, gbc);
		
		titleEditor.setBorder(null);
		titleEditor.setContentType("text/html");
		titleEditor.setEditable(false);
		// The title is HTML, and titleEditor is not editable. A hyperlink listener is attached so
		// links in the text can react to clicks.
		titleEditor.setText("<html><body><center><h1 style='margin: 0'>Shape Collage</h1></body></html>");
		titleEditor.setOpaque(false);
		titleEditor.addHyperlinkListener(new HyperlinkOpener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 15, 10, 15);
		aboutPanel.add(titleEditor, gbc);
		
		qualityPanel.setLayout(new GridBagLayout());
		
		// The quality slider and spinner share the 0 to 100 range and start at 90. startCollage
		// reads the slider's value as the JPEG quality, and chooseSaveFile shows this panel in the
		// JPEG dialog.
		qualitySlider.setValue(90);
		qualitySlider.setFocusable(false);
		qualitySlider.addChangeListener(new SliderSyncListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 5, 5, 5);
		qualityPanel.add(qualitySlider, gbc);
		
		// This spinner model keeps an upper bound of 100, unlike the models the constructor
		// replaces.
		qualitySpinner.setModel(new SpinnerNumberModel(90, 0, 100, 1));
		qualitySpinner.addChangeListener(new SpinnerSyncListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 0, 5, 10);
		qualityPanel.add(qualitySpinner, gbc);
		
		qualityLabel.setText("Quality:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 5, 0);
		qualityPanel.add(qualityLabel, gbc);
		
		helpDialog.setTitle("Shape Collage Help");
		helpDialog.setResizable(false);
		helpDialog.getContentPane().setLayout(new GridBagLayout());
		
		helpScroll.setBorder(null);
		helpScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		helpPanel.setLayout(new GridBagLayout());
		
		sizeHelpIcon.setIcon(new ImageIcon(getClass().getResource("/ca/rentatec/shapecollage/ShapeCollageSizeHelp.png")));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 15, 0, 15);
		helpPanel.add(sizeHelpIcon, gbc);
		
		// An HTML label, so the list markup is rendered. The maximum size below caps its width at
		// 400 pixels.
		sizeHelpText.setText("<html><body>The size and apperance of the collage is defined by 4 parameters:\n<ol style=\"margin-left:25px\"><li>Collage size</li>\n<li>Photo size</li>\n<li># Photos</li>\n<li>Photo spacing</li></ol>\nAny 3 of these parameters must be set, and the last one is automatically calculated.</body></html>");
		sizeHelpText.setMaximumSize(new Dimension(400, 104));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(15, 15, 0, 15);
		helpPanel.add(sizeHelpText, gbc);
		
		helpScroll.setViewportView(helpPanel);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		helpDialog.getContentPane().add(helpScroll, gbc);
		
		helpCloseButton.setText("Close");
		helpCloseButton.addActionListener(new HideDialogAction(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(15, 0, 10, 0);
		helpDialog.getContentPane().add(helpCloseButton, gbc);
		
		photoPopupMenu.addPopupMenuListener(new PopupMenuStateListener(this));
		
		addPhotosPopupItem.setText("Add Photos");
		addPhotosPopupItem.addActionListener(new ActionDelegateListener(this));
		photoPopupMenu.add(addPhotosPopupItem);
		
		addFolderPopupItem.setText("Add Folder");
		addFolderPopupItem.addActionListener(new GenerateListener2(this));
		photoPopupMenu.add(addFolderPopupItem);
		
		// Separators are given a height of 9 pixels for menu spacing, here and in the menus
		// further down.
		popupSeparator1.setPreferredSize(new Dimension(0, 9));
		photoPopupMenu.add(popupSeparator1);
		
		rotateLeftItem.setText("Rotate Left");
		rotateLeftItem.addActionListener(new RotateRightListener(this));
		photoPopupMenu.add(rotateLeftItem);
		
		rotateRightItem.setText("Rotate Right");
		rotateRightItem.addActionListener(new RotateLeftListener(this));
		photoPopupMenu.add(rotateRightItem);
		
		popupSeparator2.setPreferredSize(new Dimension(0, 9));
		photoPopupMenu.add(popupSeparator2);
		
		removePhotosItem.setText("Remove Photos");
		removePhotosItem.addActionListener(new ResetListener(this));
		photoPopupMenu.add(removePhotosItem);
		
		clearListItem.setText("Clear List");
		clearListItem.addActionListener(new ClearListener(this));
		photoPopupMenu.add(clearListItem);
		
		// Closing the text shape dialog also goes through its own window listener.
		textShapeDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		textShapeDialog.setTitle("Text Collage Shape");
		textShapeDialog.setResizable(false);
		textShapeDialog.addWindowListener(new WindowCloseListener2(this));
		textShapeDialog.getContentPane().setLayout(new GridBagLayout());
		
		textDialogCloseButton.setText("Close");
		textDialogCloseButton.addActionListener(new QuitListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(15, 10, 10, 10);
		textShapeDialog.getContentPane().add(textDialogCloseButton, gbc);
		
		textPanel.setLayout(new GridBagLayout());
		
		textInputField.setPreferredSize(new Dimension(100, 20));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		textPanel.add(textInputField, gbc);
		
		textLabel.setFont(textLabel.getFont().deriveFont(textLabel.getFont().getStyle() | Font.BOLD, textLabel.getFont().getSize() + 3));
		textLabel.setText("Text:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		textPanel.add(textLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(10, 10, 0, 10);
		textShapeDialog.getContentPane().add(textPanel, gbc);
		
		// The preview panel has a fixed size of 320 x 360, and the preview label inside it is 300
		// x 300.
		previewPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Preview"));
		previewPanel.setMinimumSize(new Dimension(320, 360));
		previewPanel.setPreferredSize(new Dimension(320, 360));
		previewPanel.setLayout(new GridBagLayout());
		
		previewInfoLabel.setText("info");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		previewPanel.add(previewInfoLabel, gbc);
		
		shapePreviewLabel.setBackground(new Color(255, 255, 255));
		shapePreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		shapePreviewLabel.setBorder(BorderFactory.createLineBorder(RoundedBorder.darkerBackground(this)));
		shapePreviewLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		shapePreviewLabel.setOpaque(true);
		shapePreviewLabel.setPreferredSize(new Dimension(300, 300));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 0, 0, 0);
		previewPanel.add(shapePreviewLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 10, 0, 0);
		textShapeDialog.getContentPane().add(previewPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(10, 0, 10, 0);
		textShapeDialog.getContentPane().add(textSeparator, gbc);
		
		textTabsPanel.setPreferredSize(new Dimension(360, 360));
		textTabsPanel.setLayout(new GridBagLayout());
		
		optionsTabPanel.setLayout(new GridBagLayout());
		
		optionsInnerPanel.setLayout(new GridBagLayout());
		
		textSpacingRowPanel.setLayout(new GridBagLayout());
		
		textSpacingLabel.setText("Text spacing:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		textSpacingRowPanel.add(textSpacingLabel, gbc);
		
		textSpacingInputPanel.setLayout(new GridBagLayout());
		
		// The slider value is a percentage. startCollage and updateTextPreview divide it by 100,
		// so 75 becomes a spacing of 0.75.
		textSpacingSlider.setMaximum(300);
		textSpacingSlider.setValue(75);
		textSpacingSlider.setFocusable(false);
		textSpacingSlider.setMinimumSize(new Dimension(200, 47));
		textSpacingSlider.addChangeListener(new SliderToSpinnerListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		textSpacingInputPanel.add(textSpacingSlider, gbc);
		
		textSpacingPercentLabel.setText("%");
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 3, 0, 0);
		textSpacingInputPanel.add(textSpacingPercentLabel, gbc);
		
		// Bounded 0 to 999 for now. The constructor later swaps in a model with no maximum.
		textSpacingSpinner.setModel(new SpinnerNumberModel(75, 0, 999, 1));
		textSpacingSpinner.addChangeListener(new SpinnerToSliderListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 0);
		textSpacingInputPanel.add(textSpacingSpinner, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 10, 0, 0);
		textSpacingRowPanel.add(textSpacingInputPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 0, 10);
		optionsInnerPanel.add(textSpacingRowPanel, gbc);
		
		verticalTextCheck.setText("Vertical text");
		verticalTextCheck.setFocusPainted(false);
		verticalTextCheck.addActionListener(new UpdateListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weighty = 1;
		optionsInnerPanel.add(verticalTextCheck, gbc);
		
		textSizePanel.setLayout(new GridBagLayout());
		
		textManualToggle.setText("Manual");
		textManualToggle.setFocusable(false);
		textManualToggle.addActionListener(new TextManualToggleListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 8);
		textSizePanel.add(textManualToggle, gbc);
		
		fontSizePanel.setLayout(new GridBagLayout());
		
		pointLabel.setText("point");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		fontSizePanel.add(pointLabel, gbc);
		
		// The default point size matches the point row of paperSizes.
		fontSizeField.setText("1000");
		fontSizeField.setMinimumSize(new Dimension(40, 20));
		fontSizeField.setPreferredSize(new Dimension(50, 20));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		fontSizePanel.add(fontSizeField, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		textSizePanel.add(fontSizePanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 0, 0, 10);
		optionsInnerPanel.add(textSizePanel, gbc);
		
		fontSizeLabel.setText("Font Size:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(15, 0, 5, 0);
		optionsInnerPanel.add(fontSizeLabel, gbc);
		
		fontChoicePanel.setLayout(new GridBagLayout());
		
		fontStyleLabel.setText("Font style:");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 2, 0);
		fontChoicePanel.add(fontStyleLabel, gbc);
		
		// Both scroll bars are off, so the whole style list is shown without scrolling.
		fontStyleScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		fontStyleScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		fontStyleList.setModel(new FontStyleListModel());
		fontStyleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fontStyleList.addListSelectionListener(new FontStyleSelectionListener(this));
		
		fontStyleScroll.setViewportView(fontStyleList);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.ipadx = 5;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		fontChoicePanel.add(fontStyleScroll, gbc);
		
		fontLabel.setText("Font:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 2, 0);
		fontChoicePanel.add(fontLabel, gbc);
		
		fontFamilyScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		fontFamilyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fontFamilyList.addListSelectionListener(new FontFamilySelectionListener(this));
		
		fontFamilyScroll.setViewportView(fontFamilyList);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 0, 0, 10);
		fontChoicePanel.add(fontFamilyScroll, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		optionsInnerPanel.add(fontChoicePanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		optionsTabPanel.add(optionsInnerPanel, gbc);
		
		textTabs.addTab("Options", optionsTabPanel);
		
		symbolsTabPanel.setLayout(new GridBagLayout());
		
		symbolListPanel.setLayout(new GridBagLayout());
		
		symbolScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		symbolList.setComponentPopupMenu(symbolPopupMenu);
		symbolList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 makes JList fill the viewport width
		// before wrapping. The symbols then form a grid that follows the window width.
		symbolList.setVisibleRowCount(-1);
		symbolList.addMouseListener(new ListMouseListener(this));
		
		symbolScroll.setViewportView(symbolList);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 0, 0, 0);
		symbolListPanel.add(symbolScroll, gbc);
		
		symbolFontPanel.setLayout(new GridBagLayout());
		
		fontFamilyCombo.setMaximumSize(new Dimension(190, 32767));
		fontFamilyCombo.addActionListener(new SymbolFontComboListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 5);
		symbolFontPanel.add(fontFamilyCombo, gbc);
		
		insertButton.setText("Insert");
		insertButton.addActionListener(new InsertButtonListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 1;
		symbolFontPanel.add(insertButton, gbc);
		
		symbolFontLabel.setText("Font:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		symbolFontPanel.add(symbolFontLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		symbolListPanel.add(symbolFontPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 10, 10, 10);
		symbolsTabPanel.add(symbolListPanel, gbc);
		
		textTabs.addTab("Symbols", symbolsTabPanel);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		textTabsPanel.add(textTabs, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 10, 0, 5);
		textShapeDialog.getContentPane().add(textTabsPanel, gbc);
		
		symbolInsertItem.setText("Insert");
		symbolInsertItem.addActionListener(new InsertMenuItemListener(this));
		symbolPopupMenu.add(symbolInsertItem);
		
		// The main frame ignores the close button except through WindowCloseListener. It is not
		// resizable, and the constructor sets its size.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Shape Collage");
		setName("Shape Collage Frame");
		setResizable(false);
		addWindowListener(new WindowCloseListener(this));
		getContentPane().setLayout(new GridBagLayout());
		
		mainScroll.setBorder(null);
		mainPanel.setLayout(new GridBagLayout());
		
		// The status panel is fixed at 320 x 400. Its rows are 0 info text, 1 preview or hint, 2
		// progress bar, and 3 status text.
		statusPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Status"));
		statusPanel.setMinimumSize(new Dimension(320, 400));
		statusPanel.setPreferredSize(new Dimension(320, 400));
		statusPanel.setLayout(new GridBagLayout());
		
		// Status text is bold, one point larger than the default, and red.
		statusLabel.setFont(statusLabel.getFont().deriveFont(statusLabel.getFont().getStyle() | Font.BOLD, statusLabel.getFont().getSize() + 1));
		statusLabel.setForeground(new Color(255, 51, 51));
		statusLabel.setText("status");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 10, 5, 10);
		statusPanel.add(statusLabel, gbc);
		
		progressBar.setPreferredSize(new Dimension(175, 19));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 10, 0, 10);
		statusPanel.add(progressBar, gbc);
		
		dropHintLabel.setBackground(getBackground().darker());
		dropHintLabel.setFont(new Font("Arial", Font.PLAIN, 18));
		dropHintLabel.setForeground(getBackground().darker());
		dropHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dropHintLabel.setText("Add Photos and Click Create");
		dropHintLabel.setBorder(BorderFactory.createLineBorder(RoundedBorder.darkerBackground(this)));
		dropHintLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		dropHintLabel.setPreferredSize(new Dimension(300, 300));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 0, 10, 0);
		statusPanel.add(dropHintLabel, gbc);
		
		infoLabel.setText("info");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		statusPanel.add(infoLabel, gbc);
		
		// mainPanel columns: 0 holds the photos panel spanning all rows, 1 holds the status panel
		// over the create buttons, and 2 holds the settings tabs.
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(5, 0, 0, 0);
		mainPanel.add(statusPanel, gbc);
		
		createButtonPanel.setLayout(new GridBagLayout());
		
		createButton.setText("Create");
		createButton.addActionListener(new CreateButtonListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		createButtonPanel.add(createButton, gbc);
		
		previewButton.setText("Preview");
		previewButton.addActionListener(new CancelActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 40);
		createButtonPanel.add(previewButton, gbc);
		
		// Checked by default. startCollage passes its state to the collage task as showLayout.
		watchLayoutCheck.setSelected(true);
		watchLayoutCheck.setText("Watch layout animation");
		watchLayoutCheck.setFocusPainted(false);
		watchLayoutCheck.addActionListener(new CheckBoxStateListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(8, 0, 0, 0);
		createButtonPanel.add(watchLayoutCheck, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(10, 0, 7, 0);
		mainPanel.add(createButtonPanel, gbc);
		
		photosPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Photos"));
		photosPanel.setMinimumSize(new Dimension(270, 100));
		photosPanel.setPreferredSize(new Dimension(270, 100));
		photosPanel.setLayout(new GridBagLayout());
		
		// dropPanel and photoListScroll both occupy cell (0, 0) of photosPanel and carry the same
		// popup menu.
		dropPanel.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		dropPanel.setComponentPopupMenu(photoPopupMenu);
		dropPanel.setLayout(new BorderLayout());
		
		dropPhotosLabel.setBackground(new Color(255, 255, 255));
		dropPhotosLabel.setFont(new Font("Arial", Font.PLAIN, 18));
		dropPhotosLabel.setForeground(getBackground().darker());
		dropPhotosLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dropPhotosLabel.setText("<html><body><center>Drag<br>Photos<br>Here</center></body></html>");
		dropPhotosLabel.setOpaque(true);
		dropPanel.add(dropPhotosLabel, BorderLayout.CENTER);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 5, 0, 5);
		photosPanel.add(dropPanel, gbc);
		
		photoListScroll.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
		photoListScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		photoList.setComponentPopupMenu(photoPopupMenu);
		photoList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		photoList.setVisibleRowCount(-1);
		photoList.addMouseListener(new RightClickSelectListener(this));
		photoList.addListSelectionListener(new ListSelectionStateListener(this));
		photoList.addKeyListener(new KeyTypedListener(this));
		
		photoListScroll.setViewportView(photoList);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 5, 0, 5);
		photosPanel.add(photoListScroll, gbc);
		
		photoButtonPanel.setLayout(new GridBagLayout());
		
		// The clear and remove buttons start disabled, because the list is empty.
		clearListButton.setText("Clear List");
		clearListButton.setEnabled(false);
		clearListButton.addActionListener(new GuiUpdateActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 15, 0, 0);
		photoButtonPanel.add(clearListButton, gbc);
		
		addPhotoButton.setText("+");
		addPhotoButton.addActionListener(new GuiApplyActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		photoButtonPanel.add(addPhotoButton, gbc);
		
		removePhotoButton.setText("-");
		removePhotoButton.setEnabled(false);
		removePhotoButton.addActionListener(new GuiRefreshActionListener(this));
		photoButtonPanel.add(removePhotoButton, new GridBagConstraints());
		
		// This text follows the same format as updatePhotoCount, so it reads the same before the
		// first update.
		photoCountLabel.setText("0 Photos");
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(0, 0, 0, 5);
		photoButtonPanel.add(photoCountLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		photosPanel.add(photoButtonPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.insets = new Insets(5, 7, 7, 10);
		mainPanel.add(photosPanel, gbc);
		
		appearanceTabsPanel.setLayout(new GridBagLayout());
		
		shapeAndSizePanel.setLayout(new GridBagLayout());
		
		shapeSizePanel.setLayout(new GridBagLayout());
		
		shapeGroupPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Shape"));
		shapeGroupPanel.setOpaque(false);
		shapeGroupPanel.setLayout(new GridBagLayout());
		
		shapeRadioPanel.setOpaque(false);
		shapeRadioPanel.setLayout(new GridBagLayout());
		
		// Rectangle is the default shape. startCollage tests the shape radios in this group in
		// order.
		shapeGroup.add(rectangleRadio);
		rectangleRadio.setSelected(true);
		rectangleRadio.setText("Rectangle");
		rectangleRadio.setFocusPainted(false);
		rectangleRadio.addActionListener(new ResetEnableActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		shapeRadioPanel.add(rectangleRadio, gbc);
		
		shapeGroup.add(heartRadio);
		heartRadio.setText("Heart");
		heartRadio.setFocusPainted(false);
		heartRadio.addActionListener(new ToggleOffActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		shapeRadioPanel.add(heartRadio, gbc);
		
		shapeGroup.add(circleRadio);
		circleRadio.setText("Circle");
		circleRadio.setFocusPainted(false);
		circleRadio.addActionListener(new ToggleActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		shapeRadioPanel.add(circleRadio, gbc);
		
		textShapePanel.setLayout(new GridBagLayout());
		
		shapeGroup.add(textShapeRadio);
		textShapeRadio.setText("Text");
		textShapeRadio.setFocusPainted(false);
		textShapeRadio.addActionListener(new UpdateActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		textShapePanel.add(textShapeRadio, gbc);
		
		// The constructor replaces this letter with a random capital letter.
		textShapeField.setText("A");
		textShapeField.setMinimumSize(new Dimension(40, 20));
		textShapeField.setPreferredSize(new Dimension(45, 20));
		textShapeField.addFocusListener(new NoOpFocusAdapter2());
		textShapeField.addKeyListener(new KeyTypedSelectListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		textShapePanel.add(textShapeField, gbc);
		
		textShapeOptionsButton.setText("...");
		textShapeOptionsButton.setPreferredSize(new Dimension(20, 20));
		textShapeOptionsButton.addActionListener(new FontDialogOpenListener(this));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		textShapePanel.add(textShapeOptionsButton, gbc);
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		shapeRadioPanel.add(textShapePanel, gbc);
		
		customShapeChoicePanel.setLayout(new GridBagLayout());
		
		shapeGroup.add(customShapeRadio);
		customShapeRadio.setText("Custom");
		customShapeRadio.setFocusPainted(false);
		customShapeRadio.addActionListener(new ToggleActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		customShapeChoicePanel.add(customShapeRadio, gbc);
		
		// Shows its HTML caption until refreshCustomShapeIcon sets an image icon and clears the
		// text.
		customShapeIcon.setBackground(new Color(255, 255, 255));
		customShapeIcon.setFont(new Font("Arial", Font.PLAIN, 10));
		customShapeIcon.setForeground(getBackground().darker());
		customShapeIcon.setText("<html><body><center>Custom Shape</center></body></html>");
		customShapeIcon.setBorder(BorderFactory.createLineBorder(RoundedBorder.darkerBackground(this)));
		customShapeIcon.setOpaque(true);
		customShapeIcon.setPreferredSize(new Dimension(50, 10));
		customShapeIcon.addMouseListener(new MouseClickRefreshListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 5, 0, 0);
		customShapeChoicePanel.add(customShapeIcon, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		shapeRadioPanel.add(customShapeChoicePanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 10, 7, 0);
		shapeGroupPanel.add(shapeRadioPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(5, 5, 0, 5);
		shapeSizePanel.add(shapeGroupPanel, gbc);
		
		// sizeGroupPanel rows: 0 to 1 collage size, 2 separator, 3 to 4 photo size, 5 separator, 6
		// to 7 photo count, 8 separator, 9 to 10 spacing. Column 0 holds captions and toggles, and
		// column 1 holds the inputs.
		sizeGroupPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Size"));
		sizeGroupPanel.setLayout(new GridBagLayout());
		
		photoSizeInputPanel.setLayout(new GridBagLayout());
		
		// This starting text becomes the pixel entry of photoSizeDefaults.
		photoSizeField.setText("200");
		photoSizeField.setMinimumSize(new Dimension(40, 20));
		photoSizeField.setPreferredSize(new Dimension(45, 20));
		photoSizeField.addFocusListener(new NoOpFocusListener2());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		photoSizeInputPanel.add(photoSizeField, gbc);
		
		// Index order matters. startCollage treats index 0 as pixels, 1 as inches at 300 per inch,
		// and anything else as cm at 120 per cm.
		photoSizeUnitCombo.setModel(new DefaultComboBoxModel(new String[] { "pixels", "inches", "cm" }));
		photoSizeUnitCombo.addActionListener(new ComboSwapListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		photoSizeInputPanel.add(photoSizeUnitCombo, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 5, 1, 5);
		sizeGroupPanel.add(photoSizeInputPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(8, 5, 8, 5);
		sizeGroupPanel.add(sizeSeparatorTop, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 8;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(8, 5, 8, 5);
		sizeGroupPanel.add(sizeSeparatorBottom, gbc);
		
		photoCountPanel.setLayout(new GridBagLayout());
		
		// "All photos" is the default, and startCollage encodes it as a photo count of -1.
		countGroup.add(allPhotosRadio);
		allPhotosRadio.setSelected(true);
		allPhotosRadio.setFocusPainted(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		photoCountPanel.add(allPhotosRadio, gbc);
		
		countGroup.add(fixedCountRadio);
		fixedCountRadio.setFocusPainted(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 0, 0, 0);
		photoCountPanel.add(fixedCountRadio, gbc);
		
		allLabel.setText("All");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		photoCountPanel.add(allLabel, gbc);
		
		// Used only when the fixed-count radio is selected and photo count is not automatic.
		photoCountField.setText("150");
		photoCountField.setMinimumSize(new Dimension(40, 20));
		photoCountField.setPreferredSize(new Dimension(45, 20));
		photoCountField.addFocusListener(new NoOpFocusAdapter());
		photoCountField.addKeyListener(new KeyTypedAdapter(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(5, 0, 0, 0);
		photoCountPanel.add(photoCountField, gbc);
		
		photosLabel.setText("photos");
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 5, 0, 0);
		photoCountPanel.add(photosLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 6;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 5, 0, 5);
		sizeGroupPanel.add(photoCountPanel, gbc);
		
		spacingPanel.setLayout(new GridBagLayout());
		
		// The spacing slider runs from 0 to 200 percent, and startCollage divides the value by
		// 100, so 67 becomes 0.67.
		spacingSlider.setMaximum(200);
		spacingSlider.setValue(67);
		spacingSlider.setFocusable(false);
		spacingSlider.addChangeListener(new IntegerSyncListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		spacingPanel.add(spacingSlider, gbc);
		
		// Bounded to 999 here. The constructor replaces this model with one that has no maximum.
		spacingSpinner.setModel(new SpinnerNumberModel(67, 0, 999, 1));
		spacingSpinner.addChangeListener(new IntegerSpinnerListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 0);
		spacingPanel.add(spacingSpinner, gbc);
		
		spacingPercentLabel.setText("%");
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 3, 0, 0);
		spacingPanel.add(spacingPercentLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 9;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 5, 8, 5);
		sizeGroupPanel.add(spacingPanel, gbc);
		
		collageSizePanel.setLayout(new GridBagLayout());
		
		// The constructor replaces both 1500 values with the screen size.
		widthField.setText("1500");
		widthField.setMinimumSize(new Dimension(40, 20));
		widthField.setPreferredSize(new Dimension(50, 20));
		widthField.addFocusListener(new WidthFieldFocusListener());
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		collageSizePanel.add(widthField, gbc);
		
		heightField.setText("1500");
		heightField.setMinimumSize(new Dimension(40, 20));
		heightField.setPreferredSize(new Dimension(50, 20));
		heightField.addFocusListener(new NoOpFocusListener());
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 1;
		collageSizePanel.add(heightField, gbc);
		
		widthLabel.setFont(widthLabel.getFont().deriveFont(widthLabel.getFont().getSize() - 1f));
		widthLabel.setText("Width");
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 2, 0, 0);
		collageSizePanel.add(widthLabel, gbc);
		
		heightLabel.setFont(heightLabel.getFont().deriveFont(heightLabel.getFont().getSize() - 1f));
		heightLabel.setText("Height");
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 2, 0, 0);
		collageSizePanel.add(heightLabel, gbc);
		
		sizeSeparatorLabel.setText("x");
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(0, 5, 0, 5);
		collageSizePanel.add(sizeSeparatorLabel, gbc);
		
		// Index order: 0 pixels, 1 inches, 2 cm. updateUnitOptions adds a 3 point entry for text
		// shapes.
		sizeUnitCombo.setModel(new DefaultComboBoxModel(new String[] { "pixels", "inches", "cm" }));
		sizeUnitCombo.addActionListener(new RefreshListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		collageSizePanel.add(sizeUnitCombo, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 1, 5);
		sizeGroupPanel.add(collageSizePanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(8, 5, 8, 5);
		sizeGroupPanel.add(collageSizeSeparator, gbc);
		
		collageSizeLabel.setText("Collage size:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(3, 7, 3, 0);
		sizeGroupPanel.add(collageSizeLabel, gbc);
		
		photoSizeLabel.setText("Photo size:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 7, 3, 0);
		sizeGroupPanel.add(photoSizeLabel, gbc);
		
		photoCountCaption.setText("# Photos:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 7, 3, 0);
		sizeGroupPanel.add(photoCountCaption, gbc);
		
		// The four toggles share one ButtonGroup, so selecting one deselects the rest.
		// startCollage treats the selected toggle's parameter as the one to compute automatically.
		sizeModeGroup.add(collageSizeManualToggle);
		collageSizeManualToggle.setSelected(true);
		collageSizeManualToggle.setText("Manual");
		collageSizeManualToggle.setFocusable(false);
		collageSizeManualToggle.addActionListener(new CommandActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		sizeGroupPanel.add(collageSizeManualToggle, gbc);
		
		sizeModeGroup.add(photoSizeManualToggle);
		photoSizeManualToggle.setText("Manual");
		photoSizeManualToggle.setFocusable(false);
		photoSizeManualToggle.addActionListener(new ActionUpdateListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.NORTH;
		sizeGroupPanel.add(photoSizeManualToggle, gbc);
		
		sizeModeGroup.add(photoCountManualToggle);
		photoCountManualToggle.setText("Manual");
		photoCountManualToggle.setFocusable(false);
		photoCountManualToggle.addActionListener(new FirstFieldActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 7;
		gbc.anchor = GridBagConstraints.NORTH;
		sizeGroupPanel.add(photoCountManualToggle, gbc);
		
		sizeModeGroup.add(spacingManualToggle);
		spacingManualToggle.setText("Manual");
		spacingManualToggle.setFocusable(false);
		spacingManualToggle.addActionListener(new SecondFieldActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 10;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 0, 8, 0);
		sizeGroupPanel.add(spacingManualToggle, gbc);
		
		spacingCaption.setText("Photo spacing:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 9;
		gbc.insets = new Insets(0, 7, 3, 0);
		sizeGroupPanel.add(spacingCaption, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		shapeSizePanel.add(sizeGroupPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		shapeAndSizePanel.add(shapeSizePanel, gbc);
		
		settingsTabs.addTab("Shape and Size", shapeAndSizePanel);
		
		appearanceTabPanel.setLayout(new GridBagLayout());
		
		backgroundGroupPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Background"));
		backgroundGroupPanel.setLayout(new GridBagLayout());
		
		backgroundGroup.add(transparentRadio);
		transparentRadio.setText("Transparent");
		transparentRadio.setFocusPainted(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		backgroundGroupPanel.add(transparentRadio, gbc);
		
		backgroundGroup.add(photoBackgroundRadio);
		photoBackgroundRadio.setText("Photo");
		photoBackgroundRadio.setFocusPainted(false);
		photoBackgroundRadio.addActionListener(new NullCheckActionListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 5, 5, 0);
		backgroundGroupPanel.add(photoBackgroundRadio, gbc);
		
		backgroundPhotoLabel.setBackground(new Color(255, 255, 255));
		backgroundPhotoLabel.setFont(new Font("Arial", Font.PLAIN, 10));
		backgroundPhotoLabel.setForeground(getBackground().darker());
		backgroundPhotoLabel.setText("<html><body><center>Drag Photo Here</center></body></html>");
		backgroundPhotoLabel.setBorder(BorderFactory.createLineBorder(RoundedBorder.darkerBackground(this)));
		backgroundPhotoLabel.setOpaque(true);
		backgroundPhotoLabel.setPreferredSize(new Dimension(75, 75));
		backgroundPhotoLabel.addMouseListener(new ClickHandlerAdapter(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(2, 3, 5, 0);
		backgroundGroupPanel.add(backgroundPhotoLabel, gbc);
		
		backgroundChoicePanel.setLayout(new GridBagLayout());
		
		backgroundGroup.add(solidBackgroundRadio);
		// Solid colour is the default background. Its colour is the background of
		// backgroundColorPanel.
		solidBackgroundRadio.setSelected(true);
		solidBackgroundRadio.setFocusPainted(false);
		solidBackgroundRadio.addActionListener(new NoOpActionListener());
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		backgroundChoicePanel.add(solidBackgroundRadio, gbc);
		
		// The colour swatch's own background stores the chosen background colour. startCollage and
		// updatePreview read it from here.
		backgroundColorPanel.setBackground(new Color(255, 255, 255));
		backgroundColorPanel.setBorder(BorderFactory.createLineBorder(getBackground().darker()));
		backgroundColorPanel.setPreferredSize(new Dimension(35, 17));
		backgroundColorPanel.addMouseListener(new BackgroundColorMouseAdapter(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		backgroundChoicePanel.add(backgroundColorPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		backgroundGroupPanel.add(backgroundChoicePanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 5, 0, 5);
		appearanceTabPanel.add(backgroundGroupPanel, gbc);
		
		borderPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Border"));
		borderPanel.setLayout(new GridBagLayout());
		
		borderInnerPanel.setLayout(new GridBagLayout());
		
		// The border colour is likewise stored as this swatch's background. The default is a light
		// gray of 242.
		borderColorPanel.setBackground(new Color(242, 242, 242));
		borderColorPanel.setBorder(BorderFactory.createLineBorder(getBackground().darker()));
		borderColorPanel.setPreferredSize(new Dimension(35, 17));
		borderColorPanel.addMouseListener(new BorderColorMouseAdapter(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 10, 10, 0);
		borderInnerPanel.add(borderColorPanel, gbc);
		
		borderColorLabel.setText("Colour:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		borderInnerPanel.add(borderColorLabel, gbc);
		
		borderSizeLabel.setText("Size:");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		borderInnerPanel.add(borderSizeLabel, gbc);
		
		// This slider keeps the default 0 to 100 range in tenths of a percent. For example, 33 is
		// 3.3 percent, and startCollage divides by 1000 to get a border fraction of 0.033.
		borderSizeSlider.setValue(33);
		borderSizeSlider.setFocusable(false);
		borderSizeSlider.addChangeListener(new SliderSyncListener2(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		borderInnerPanel.add(borderSizeSlider, gbc);
		
		// Shows the same border size in percent, starting at 3.3 to match the slider value 33.
		borderSizeSpinner.setModel(new SpinnerNumberModel(3.3, 0.0, 9999.0, 0.1));
		borderSizeSpinner.addChangeListener(new SpinnerSyncListener2(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 0, 0);
		borderInnerPanel.add(borderSizeSpinner, gbc);
		
		borderPercentLabel.setText("%");
		gbc = new GridBagConstraints();
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 3, 0, 0);
		borderInnerPanel.add(borderPercentLabel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 8, 5, 5);
		borderPanel.add(borderInnerPanel, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(5, 5, 0, 5);
		appearanceTabPanel.add(borderPanel, gbc);
		
		photoPreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		photoPreviewLabel.setText("Preview");
		photoPreviewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		photoPreviewLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		photoPreviewLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(10, 5, 5, 5);
		appearanceTabPanel.add(photoPreviewLabel, gbc);
		
		settingsTabs.addTab("Appearance", appearanceTabPanel);
		
		advancedTabPanel.setLayout(new GridBagLayout());
		
		advancedOptionsPanel.setBorder(BorderFactory.createTitledBorder(new RoundedBorder(), "Options"));
		advancedOptionsPanel.setLayout(new GridBagLayout());
		
		// Jagged boundary starts off and same-size photos start on. startCollage reads both
		// checkboxes directly.
		jaggedCheckBox.setText("Jagged boundary");
		jaggedCheckBox.setFocusPainted(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 5, 0, 0);
		advancedOptionsPanel.add(jaggedCheckBox, gbc);
		
		sameSizeCheckBox.setSelected(true);
		sameSizeCheckBox.setText("Make all photos the same size");
		sameSizeCheckBox.setFocusPainted(false);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 3, 0);
		advancedOptionsPanel.add(sameSizeCheckBox, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		advancedTabPanel.add(advancedOptionsPanel, gbc);
		
		settingsTabs.addTab("Advanced", advancedTabPanel);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(0, 0, 5, 0);
		appearanceTabsPanel.add(settingsTabs, gbc);
		
		restoreDefaultsButton.setText("Restore to Default");
		restoreDefaultsButton.addActionListener(new RestoreDefaultsListener(this));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		appearanceTabsPanel.add(restoreDefaultsButton, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 10, 7, 7);
		mainPanel.add(appearanceTabsPanel, gbc);
		
		// mainPanel is wrapped in mainScroll. The constructor turns on that pane's scroll bars
		// only when the window would not fit on the screen.
		mainScroll.setViewportView(mainPanel);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// Content pane rows: 0 the scrolling main panel, 1 a one-pixel separator, 2 the status
		// bar.
		getContentPane().add(mainScroll, gbc);
		
		statusBar.setText("status");
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(0, 10, 5, 10);
		getContentPane().add(statusBar, gbc);
		
		statusSeparator.setBorder(BorderFactory.createLineBorder(new Color(172, 168, 153)));
		statusSeparator.setPreferredSize(new Dimension(0, 1));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 5, 0);
		getContentPane().add(statusSeparator, gbc);
		
		fileMenu.setMnemonic('f');
		fileMenu.setText("File");
		addPhotosMenuItem.setMnemonic('a');
		addPhotosMenuItem.setText("Add Photos");
		addPhotosMenuItem.addActionListener(new ActionRunListener(this));
		fileMenu.add(addPhotosMenuItem);
		
		addFolderMenuItem.setMnemonic('f');
		addFolderMenuItem.setText("Add Folder");
		addFolderMenuItem.addActionListener(new GenerateListener(this));
		fileMenu.add(addFolderMenuItem);
		
		fileSeparatorOne.setPreferredSize(new Dimension(0, 9));
		fileMenu.add(fileSeparatorOne);
		
		createCollageItem.setMnemonic('c');
		createCollageItem.setText("Create Collage");
		createCollageItem.addActionListener(new StartAction(this));
		fileMenu.add(createCollageItem);
		
		separator2.setPreferredSize(new Dimension(0, 9));
		fileMenu.add(separator2);
		
		saveAsItem.setMnemonic('c');
		saveAsItem.setText("Save As...");
		// Save As starts disabled. resetState enables it only after a run whose layout can be
		// reused.
		saveAsItem.setEnabled(false);
		saveAsItem.addActionListener(new SaveAsListener(this));
		fileMenu.add(saveAsItem);
		
		separator3.setPreferredSize(new Dimension(0, 9));
		fileMenu.add(separator3);
		
		printItem.setMnemonic('p');
		printItem.setText("Print Online");
		printItem.addActionListener(new PrintLinkListener(this));
		fileMenu.add(printItem);
		
		separator4.setPreferredSize(new Dimension(0, 9));
		fileMenu.add(separator4);
		
		exitMenuItem.setMnemonic('x');
		exitMenuItem.setText("Exit");
		exitMenuItem.addActionListener(new ResetAction(this));
		fileMenu.add(exitMenuItem);
		
		menuBar.add(fileMenu);
		
		optionsMenu.setMnemonic('o');
		optionsMenu.setText("Options");
		multithreadedItem.setMnemonic('m');
		// Multithreading is checked by default, matching threadCount starting at the processor
		// count.
		multithreadedItem.setSelected(true);
		multithreadedItem.setText("Multithreaded");
		multithreadedItem.addActionListener(new ThreadingToggleAction(this));
		optionsMenu.add(multithreadedItem);
		menuBar.add(optionsMenu);
		
		helpMenu.setMnemonic('h');
		helpMenu.setText("Help");
		helpItem.setMnemonic('s');
		helpItem.setText("Shape Collage Help");
		helpItem.addActionListener(new ShowDialogAction(this));
		helpMenu.add(helpItem);
		
		helpSeparator.setPreferredSize(new Dimension(0, 9));
		helpMenu.add(helpSeparator);
		
		donateMenuItem.setMnemonic('d');
		donateMenuItem.setText("Donate");
		donateMenuItem.addActionListener(new DonateAction(this));
		helpMenu.add(donateMenuItem);
		
		checkUpdatesItem.setMnemonic('c');
		checkUpdatesItem.setText("Check for Updates");
		checkUpdatesItem.addActionListener(new GenerateAction(this));
		helpMenu.add(checkUpdatesItem);
		
		separator5.setPreferredSize(new Dimension(0, 9));
		helpMenu.add(separator5);
		
		aboutMenuItem.setMnemonic('a');
		aboutMenuItem.setText("About Shape Collage");
		aboutMenuItem.addActionListener(new AboutAction(this));
		helpMenu.add(aboutMenuItem);
		
		menuBar.add(helpMenu);
		
		setJMenuBar(menuBar);
		
		// This final pack gives every component a size, which the constructor reads immediately
		// afterwards.
		pack();
	}

	// <editor-fold defaultstate="collapsed" desc="Action handlers">
	public final void addPhotos()
	{
		// Directories can be selected as well as files, and several items at once. addFiles
		// expands any directories that are chosen.
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(lastDirectory);
		fc.setDialogTitle("Add Photos");
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setMultiSelectionEnabled(true);
		fc.setAccessory(new ImagePreview(fc));
		fc.resetChoosableFileFilters();
		
		ExtensionFileFilter[] filters = { bmpFilter, gifFilter, jpegFilter, pngFilter, tiffFilter, allPicturesFilter };
		for (int i = 0; i < filters.length; i++)
		{
			fc.addChoosableFileFilter(filters[i]);
		}
		fc.setAcceptAllFileFilterUsed(false);
		// With the accept-all filter removed, the chooser offers only the picture filters, and
		// index 5 ("All Picture Files") is preselected.
		fc.setFileFilter(filters[5]);
		
		// Only an approved dialog adds files. The directory is remembered only after the files
		// have been added.
		int returnVal = fc.showDialog(this, "OK");
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			List files = Arrays.asList(fc.getSelectedFiles());
			addFiles(files);
			lastDirectory = fc.getCurrentDirectory();
		}
	}
	
	/**
	 * The create button's label tells the two cases apart. It reads cancelLabel while a saving run
	 * started by startCollage(true) is active, and then a confirmed Yes marks the running task
	 * cancelled if there is one. In any other state a click starts a new saving run.
	 */
	public final void handleCreateOrCancel()
	{
		if (createButton.getText().equals(cancelLabel))
		{
			int returnVal = JOptionPane.showConfirmDialog(this, "Are you sure you want to cancel?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (returnVal == JOptionPane.YES_OPTION)
			{
				if (workerTask != null)
					workerTask.setCancelled(true);
			}
		}
		else
		{
			startCollage(true);
		}
	}
	
	/**
	 * Shows a save dialog offering JPEG, PNG and PSD and returns the confirmed file, or null if
	 * the user cancels. It loops back to the dialog whenever the user declines to overwrite,
	 * declines a transparency warning, or closes the quality prompt. An extension missing from the
	 * typed name is filled in from the chosen filter.
	 */
	private File chooseSaveFile()
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Save Collage As...");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAccessory(null);
		fc.resetChoosableFileFilters();
		fc.resetChoosableFileFilters();
		
		ExtensionFileFilter[] filters = { jpegFilter, pngFilter, psdFilter };
		for (int i = 0; i < filters.length; i++)
			fc.addChoosableFileFilter(filters[i]);
		
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(filters[0]);
		// A remembered save file is preselected. Otherwise the dialog opens in the last photo
		// directory.
		if (lastSaveFile != null)
			fc.setSelectedFile(lastSaveFile);
		else
			fc.setCurrentDirectory(lastDirectory);
		
		// The filter matching the last file's extension is selected, and the loop stops at the
		// first match. With no match, the JPEG filter stays selected.
		if (lastSaveFile != null)
		{
			File file = fc.getSelectedFile();
			for (int i = 0; i < filters.length; i++)
			{
				if (matchesFilter(file, filters[i]))
				{
					fc.setFileFilter(filters[i]);
					break;
				}
			}
		}
		else if (transparentRadio.isSelected())
			fc.setFileFilter(filters[1]);
		
		boolean tryAgain = true;
		while (tryAgain)
		{
			tryAgain = false;
			File file = fc.getSelectedFile();
			// A name whose extension matches the current filter is shown without it. For example,
			// "/pics/collage.png" under PNG appears as "collage", and the extension is added back
			// after approval.
			if (matchesFilter(file, (ExtensionFileFilter)fc.getFileFilter()))
			{
				String filename = file.getAbsolutePath();
				int dotIndex = filename.lastIndexOf(".");
				if (dotIndex > 0)
				{
					String newFilename = filename.substring(0, dotIndex);
					fc.setSelectedFile(new File(newFilename));
				}
			}
			int returnVal = fc.showSaveDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return null;
			
			file = fc.getSelectedFile();
			String filename = file.getAbsolutePath();
			ExtensionFileFilter filter = (ExtensionFileFilter)fc.getFileFilter();
			// If the approved name lacks one of the chosen filter's extensions, the filter's label
			// is appended. For example, "collage" under PNG becomes "collage.png".
			if (!matchesFilter(file, filter))
				filename += "." + filter.label;
			
			File newFile = new File(filename);
			fc.setSelectedFile(newFile);
			
			if (newFile.exists())
			{
				returnVal = JOptionPane.showConfirmDialog(this, newFile.toString()+" already exists.\nAre you sure you want to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Anything but Yes, closing the box included, reopens the file dialog.
				if (returnVal != JOptionPane.YES_OPTION)
				{
					tryAgain = true;
					continue;
				}
			}
			
			// The identity comparison works because the chooser returns the same filter object
			// that was added to it.
			if (filter == jpegFilter)
			{
				if (transparentRadio.isSelected())
				{
					returnVal = JOptionPane.showConfirmDialog(this, "JPEG does not support transparent backgrounds.\nSave as a PNG or PSD for a transparent background.\n\nAre you sure you want to save the collage as a JPEG?\n\n", "JPEG Transparency", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (returnVal != JOptionPane.YES_OPTION)
					{
						tryAgain = true;
						continue;
					}
				}
				
				// ask for the JPEG quality
				Object[] options = { "Cancel", "Save" };
				// The options are indexed 0 Cancel and 1 Save, with Save as the default. Closing
				// the dialog returns -1, which also reopens the file dialog. The quality chosen
				// here stays in qualitySlider, where startCollage reads it.
				int choice = JOptionPane.showOptionDialog(this, qualityPanel, "Save as JPEG", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
				if (choice != 1)
				{
					tryAgain = true;
					continue;
				}
			}
			
			// Remembered so the next save dialog can preselect this file and its filter.
			lastSaveFile = fc.getSelectedFile();
			return lastSaveFile;
		}
		return null;
	}
	
	/**
	 * The extension is the text after the last dot of the absolute path, lowercased, and it must
	 * match one of the filter's extensions exactly. A null file or filter gives false. A path with
	 * no dot after position 0 gives an empty extension that matches nothing.
	 */
	private static boolean matchesFilter(File file, ExtensionFileFilter filter)
	{
		if (file == null || filter == null)
			return false;
		String filename = file.getAbsolutePath();
		int dotIndex = filename.lastIndexOf('.');
		String ext = "";
		if (dotIndex > 0)
			ext = filename.substring(dotIndex+1).toLowerCase();
		
		String[] extensions = filter.extensions;
		for (int i = 0; i < extensions.length; i++)
		{
			if (ext.equals(extensions[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Reads and validates every collage setting. On invalid input it shows an error, focuses the
	 * offending field and calls resetState("Error") before any worker thread exists. Automatic
	 * parameters are encoded as null or negative sentinels. If pickSaveFile is set, it asks for a
	 * save file, and it then starts a CollageTask thread with all the values.
	 */
	public final void startCollage(boolean pickSaveFile)
	{
		// The wait cursor and idle = false are set first. Every early return below passes through
		// resetState, which restores both.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		idle = false;
		statusLabel.setText("Initializing");
		dropHintLabel.setText("");
		tooltips.put(dropHintLabel, " ");
		// The previous preview is kept only for a saving run that may reuse its layout.
		if (!canReuseLayout || !pickSaveFile)
		{
			dropHintLabel.setIcon(null);
			dropHintLabel.setBorder(null);
			infoLabel.setText(" ");
		}
		
		// The files and rotations are snapshots copied under the photoFileList lock, so later list
		// edits do not affect this run.
		File[] files = getPhotoFiles();
		int[] rotations = getPhotoRotations();
		if (files.length == 0)
		{
			JOptionPane.showMessageDialog(this, "No photos have been added. Please add some photos and try again.", "Error", JOptionPane.ERROR_MESSAGE);
			photoList.requestFocus();
			resetState("Error");
			return;
		}
		
		// The radios are tested in a fixed order. If none is selected, a rectangle layout is used.
		Layout shape;
		if (rectangleRadio.isSelected())
			shape = new ProportionalLayout();
		else if (heartRadio.isSelected())
			shape = new RotatedShapeImage();
		else if (circleRadio.isSelected())
			shape = new CirclePattern();
		else if (textShapeRadio.isSelected())
			shape = new TextImage(textShapeField.getText(), textSpacingSlider.getValue()/100.0, verticalTextCheck.isSelected(), textFont);
		else if (customShapeRadio.isSelected())
			shape = new ImageLayout(customShapePanel.createScaledCopy());
		else
			shape = new ProportionalLayout();
		
		// A null collageSize means collage size is automatic. In point mode the array is
		// {fontSize, 0}; otherwise it is {width, height} in pixels.
		int[] collageSize;
		if (collageSizeManualToggle.isSelected())
			collageSize = null;
		else if (sizeUnitCombo.getSelectedIndex() == 0)
		{
			int width;
			try
			{
				width = Integer.parseInt(widthField.getText());
				// Integer.parseInt rejects blanks and decimals such as "12.5". Zero and negative
				// values are turned into the same exception, so all three cases end in one error
				// message.
				if (width <= 0)
					throw new NumberFormatException("Non-positive integer");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid collage size specified. The width must be a positive integer.", "Error", JOptionPane.ERROR_MESSAGE);
				widthField.requestFocus();
				resetState("Error");
				return;
			}
			
			int height;
			try
			{
				height = Integer.parseInt(heightField.getText());
				if (height <= 0)
					throw new NumberFormatException("Non-positive integer");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid collage size specified. The height must be a positive integer.", "Error", JOptionPane.ERROR_MESSAGE);
				heightField.requestFocus();
				resetState("Error");
				return;
			}
			collageSize = new int[] { width, height };
		}
		else if (sizeUnitCombo.getSelectedIndex() == 3)
		{
			int fontSize;
			try
			{
				fontSize = Integer.parseInt(widthField.getText());
				if (fontSize <= 0)
					throw new NumberFormatException("Non-positive integer");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid font size specified. The font size must be a positive integer.", "Error", JOptionPane.ERROR_MESSAGE);
				widthField.requestFocus();
				resetState("Error");
				return;
			}
			// The width field holds a point size in this mode, and the height slot is 0.
			collageSize = new int[] { fontSize, 0 };
		}
		else
		{
			double widthDbl;
			try
			{
				widthDbl = Double.parseDouble(widthField.getText());
				if (widthDbl <= 0)
					throw new NumberFormatException("Non-positive number");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid collage size specified. The width must be a positive number.", "Error", JOptionPane.ERROR_MESSAGE);
				widthField.requestFocus();
				resetState("Error");
				return;
			}
			
			double heightDbl;
			try
			{
				heightDbl = Double.parseDouble(heightField.getText());
				if (heightDbl <= 0)
					throw new NumberFormatException("Non-positive number");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid collage size specified. The height must be a positive number.", "Error", JOptionPane.ERROR_MESSAGE);
				heightField.requestFocus();
				resetState("Error");
				return;
			}
			
			// Inches convert at 300 pixels each and cm at 120, rounded to the nearest pixel. For
			// example, 8.5 x 11 inches becomes 2550 x 3300, and 21 x 29.7 cm becomes 2520 x 3564.
			if (sizeUnitCombo.getSelectedIndex() == 1)
				collageSize = new int[] { (int)Math.round(widthDbl*300), (int)Math.round(heightDbl*300)};
			else
				collageSize = new int[] { (int)Math.round(widthDbl*120), (int)Math.round(heightDbl*120)};
		}
		
		int photoSize;
		// A photo size of -1 means automatic. Otherwise it is a positive pixel size.
		if (photoSizeManualToggle.isSelected())
			photoSize = -1;
		else if (photoSizeUnitCombo.getSelectedIndex() == 0)
		{
			try
			{
				photoSize = Integer.parseInt(photoSizeField.getText());
				if (photoSize <= 0)
					throw new NumberFormatException("Non-positive integer");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid photo size specified", "Error", JOptionPane.ERROR_MESSAGE);
				photoSizeField.requestFocus();
				resetState("Error");
				return;
			}
		}
		else
		{
			double sizeDbl;
			try
			{
				sizeDbl = Double.parseDouble(photoSizeField.getText());
				if (sizeDbl <= 0)
					throw new NumberFormatException("Non-positive number");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid photo size specified", "Error", JOptionPane.ERROR_MESSAGE);
				photoSizeField.requestFocus();
				resetState("Error");
				return;
			}
			
			// For example, 0.75 inches is 225 pixels, and 1.5 cm is 180 pixels.
			if (photoSizeUnitCombo.getSelectedIndex() == 1)
				photoSize = (int)Math.round(sizeDbl*300);
			else
				photoSize = (int)Math.round(sizeDbl*120);
		}
		
		// Photo count uses three encodings: -2 means automatic, -1 means use every photo in the
		// list, and a positive number means exactly that many photos.
		int photoCount;
		if (photoCountManualToggle.isSelected())
			photoCount = -2;
		else if (fixedCountRadio.isSelected())
		{
			try
			{
				photoCount = Integer.parseInt(photoCountField.getText());
				if (photoCount <= 0)
					throw new NumberFormatException("Non-positive integer");
			}
			catch (NumberFormatException nfex)
			{
				JOptionPane.showMessageDialog(this, "Invalid number of photos specified", "Error", JOptionPane.ERROR_MESSAGE);
				photoCountField.requestFocus();
				resetState("Error");
				return;
			}
		}
		else
			photoCount = -1;
		
		// A spacing of -1 means automatic. Otherwise it is the slider percentage as a fraction, so
		// 67 becomes 0.67.
		double spacing;
		if (spacingManualToggle.isSelected())
			spacing = -1;
		else
			spacing = spacingSlider.getValue()/100.0;
		
		boolean jagged = jaggedCheckBox.isSelected();
		boolean sameSize = sameSizeCheckBox.isSelected();
		
		File background = null;
		// The background ratio is width over height as ImageUtils.readOrientedSize reports it, so
		// 4000 x 3000 gives about 1.333. If the size cannot be read, the ratio is 0 and both
		// backgroundFile and background become null.
		double backgroundRatio = 0;
		if (photoBackgroundRadio.isSelected())
		{
			try
			{
				int[] bgDims = ImageUtils.readOrientedSize(backgroundFile);
				backgroundRatio = (double)bgDims[0]/bgDims[1];
			}
			catch (Exception ex)
			{
				backgroundRatio = 0;
				backgroundFile = null;
			}
			background = backgroundFile;
		}
		
		// Converts tenths of a percent to a fraction, so slider 33 gives 0.033.
		double border = borderSizeSlider.getValue()/1000.0;
		
		// Reuse survives only if every setting, photo and rotation equals the cached value from
		// the previous call.
		if (canReuseLayout)
		{
			// When either size is null, the != operator compares references. Two nulls, meaning
			// automatic both times, keep reuse, and a null against an array clears it.
			if (collageSize == null || cachedCollageSize == null)
			{
				if (collageSize != cachedCollageSize)
					canReuseLayout = false;
			}
			else if (collageSize[0] != cachedCollageSize[0] || collageSize[1] != cachedCollageSize[1])
				canReuseLayout = false;
			// The doubles are compared exactly, which holds because both sides come from the same
			// slider arithmetic. The shape is compared through its own equals method.
			if (backgroundRatio != cachedBackgroundRatio || photoCount != cachedPhotoCount || photoSize != cachedPhotoSize || jagged != cachedJagged || sameSize != cachedSameSize || spacing != cachedSpacing || border != cachedBorder || !shape.equals(cachedShape))
				canReuseLayout = false;
			// rotations holds the rotation of each photo, copied from photoRotations, so rotating
			// a photo also forces a new layout. Files are compared by identity. getPhotoFiles
			// copies the same File objects that photoFileList holds, so an unchanged list matches
			// element by element.
			if (files.length != cachedPhotoFiles.length || rotations.length != cachedRotations.length)
				canReuseLayout = false;
			else
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i] != cachedPhotoFiles[i] || rotations[i] != cachedRotations[i])
					{
						canReuseLayout = false;
						break;
					}
				}
			}
		}
		// This runs after the reuse decision, so a layout that just became unreusable also has its
		// preview cleared.
		if (!canReuseLayout || !pickSaveFile)
		{
			dropHintLabel.setIcon(null);
			dropHintLabel.setBorder(null);
			infoLabel.setText(" ");
		}
		
		// The cache is updated on every call, previews included, so the next call compares against
		// this run.
		cachedPhotoFiles = files;
		cachedRotations = rotations;
		cachedPhotoCount = photoCount;
		cachedPhotoSize = photoSize;
		cachedJagged = jagged;
		cachedSameSize = sameSize;
		cachedSpacing = spacing;
		cachedShape = shape;
		cachedBorder = border;
		cachedCollageSize = collageSize;
		cachedBackgroundRatio = backgroundRatio;
		
		// transparencyAllowed stays true for previews. Only a JPEG save target turns it off.
		File saveFile = null;
		boolean isPsd = false;
		boolean transparencyAllowed = true;
		if (pickSaveFile)
		{
			saveFile = chooseSaveFile();
			if (saveFile == null)
			{
				resetState("Cancelled");
				return;
			}
			// Matching is by extension. A .jpg, .jpeg or .jpe target disallows transparency, and a
			// .psd target sets isPsd.
			transparencyAllowed = !matchesFilter(saveFile, jpegFilter);
			isPsd = matchesFilter(saveFile, psdFilter);
			// While saving, the create button becomes the cancel button and preview is disabled.
			// During a preview the roles are swapped. In both cases the Create Collage and Save As
			// menu items are disabled until resetState runs.
			previewButton.setEnabled(false);
			createButton.setText(cancelLabel);
			createCollageItem.setEnabled(false);
			saveAsItem.setEnabled(false);
		}
		else
		{
			previewButton.setText(cancelLabel);
			createButton.setEnabled(false);
			createCollageItem.setEnabled(false);
			saveAsItem.setEnabled(false);
		}
		
		Color backgroundColor;
		// A transparent background becomes white with zero alpha. For a JPEG target it becomes
		// opaque white.
		if (transparentRadio.isSelected())
		{
			if (transparencyAllowed)
				backgroundColor = new Color(1f, 1f, 1f, 0f);
			else
				backgroundColor = Color.WHITE;
		}
		else
		{
			backgroundColor = backgroundColorPanel.getBackground();
			// The colour is rebuilt from its red, green and blue channels only, so any alpha in
			// the swatch colour is dropped.
			backgroundColor = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue());
		}
		
		// The border colour is likewise reduced to opaque RGB.
		Color photoBorderColor = borderColorPanel.getBackground();
		photoBorderColor = new Color(photoBorderColor.getRed(), photoBorderColor.getGreen(), photoBorderColor.getBlue());
		boolean showLayout = watchLayoutCheck.isSelected();
		int jpegQuality = qualitySlider.getValue();
		
		// The render runs on its own thread, and this method returns at once. resetState is what
		// puts the controls back afterwards.
		Thread workerThread = new Thread(new CollageTask(this, pickSaveFile, shape, collageSize, backgroundRatio, photoSize, photoCount, spacing, border, jagged, sameSize, showLayout, files, rotations, backgroundColor, background, saveFile, isPsd, photoBorderColor, jpegQuality));
		workerThread.start();
	}
	
	/**
	 * Restores the controls after a collage run, a cancellation or an error.
	 */
	public final void resetState(String text)
	{
		// A null text leaves the status message unchanged.
		if (text != null)
			statusLabel.setText(text);
		// This check runs before the create button is re-enabled below. After a preview, during
		// which create was disabled, Save As therefore stays off. After a saving run it turns on
		// only if the layout is reusable.
		if (createButton.isEnabled() && canReuseLayout)
			saveAsItem.setEnabled(true);
		else
			saveAsItem.setEnabled(false);
		createButton.setText(createLabel);
		createButton.setEnabled(true);
		createCollageItem.setEnabled(true);
		previewButton.setText(previewLabel);
		previewButton.setEnabled(true);
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		// The hint text, border, size and tooltip are restored only when no collage image is on
		// the label.
		if (dropHintLabel.getIcon() == null)
		{
			dropHintLabel.setText(statusDefaultText);
			dropHintLabel.setBorder(defaultStatusBorder);
			dropHintLabel.setPreferredSize(new Dimension(previewSize, previewSize));
			dropHintLabel.setMinimumSize(dropHintLabel.getPreferredSize());
			tooltips.put(dropHintLabel, emptyHint);
		}
		
		// Any task still referenced in workerTask is marked cancelled, including one that has
		// already finished.
		if (workerTask != null)
			workerTask.setCancelled(true);
		
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		idle = true;
		// Wakes any thread waiting on the photoFileList monitor, the same monitor addFiles
		// notifies when photos arrive.
		synchronized (photoFileList)
		{
			photoFileList.notifyAll();
		}
	}
	
	/**
	 * For a text shape the unit list gains a fourth entry, "point". Otherwise, if the text spacing
	 * row is visible, the list is reset to three units. When the point unit was active, the pixel
	 * unit is selected and updateSizeFields is called explicitly to swap the field values. In
	 * every other case the combo goes back to unitIndex, because setModel discards the selection.
	 */
	public final void updateUnitOptions(boolean isTextShape)
	{
		if (isTextShape)
			sizeUnitCombo.setModel(new DefaultComboBoxModel(new String[] { "pixels", "inches", "cm", "point" }));
		else if (textSpacingRowPanel.isVisible())
		{
			sizeUnitCombo.setModel(new DefaultComboBoxModel(new String[] { "pixels", "inches", "cm" }));
			if (unitIndex == 3)
			{
				sizeUnitCombo.setSelectedIndex(0);
				updateSizeFields();
				return;
			}
		}
		else
			return;
		sizeUnitCombo.setSelectedIndex(unitIndex);
	}
	
	/**
	 * Scales the current drawing into a customShapeSize square. A null result hides the icon and
	 * gives its space to the radio button. An image replaces the caption and takes the space
	 * itself.
	 */
	private void refreshCustomShapeIcon()
	{
		BufferedImage image = ImageUtils.scaleImageToSize(customShapePanel.createScaledCopy(), new int[] { customShapeSize, customShapeSize });
		if (image == null)
		{
			customShapeIcon.setIcon(null);
			customShapeIcon.setVisible(false);
			
			// let the radio button take the space of the hidden icon
			GridBagLayout gbl = (GridBagLayout)customShapeChoicePanel.getLayout();
			GridBagConstraints gbc = gbl.getConstraints(customShapeRadio);
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbl.setConstraints(customShapeRadio, gbc);
		}
		else
		{
			ImageIcon imageIcon = new ImageIcon(image);
			customShapeIcon.setIcon(imageIcon);
			customShapeIcon.setText("");
			customShapeIcon.setOpaque(false);
			customShapeIcon.setVerticalAlignment(SwingConstants.TOP);
			customShapeIcon.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
			customShapeIcon.setVisible(true);
			
			// give the space to the icon
			GridBagLayout gbl = (GridBagLayout)customShapeChoicePanel.getLayout();
			GridBagConstraints gbc = gbl.getConstraints(customShapeRadio);
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbl.setConstraints(customShapeRadio, gbc);
		}
	}
	
	/**
	 * Both helpers run onManualToggle for one toggle. Callers set the toggle selected first, so
	 * the ButtonGroup and the labels agree.
	 */
	public final void selectManualCollageSize()
	{
		onManualToggle(collageSizeManualToggle);
	}
	
	public final void selectManualPhotoSize()
	{
		onManualToggle(photoSizeManualToggle);
	}
	
	/**
	 * Loads an image as the custom shape mask. Images 800 pixels or larger in either dimension are
	 * scaled down to fit 800 x 800, and anything that is not already byte grayscale is redrawn
	 * into a new TYPE_BYTE_GRAY image. The panel's image and graphics are replaced together, and
	 * any IOException, including the null-image case, shows one error dialog.
	 */
	public final void loadMaskFile(File maskFile) {
		try
		{
			BufferedImage image = ImageIO.read(maskFile);
			// ImageIO gives null for a file that no reader can decode.
			if (image == null)
				throw new IOException("No image reader found");
			ImagePanel panel = customShapePanel;
			if (image.getWidth() >= 800 || image.getHeight() >= 800)
				image = ImageUtils.scaleImageToSize(image, new int[] { 800, 800 });
			// the mask is kept as a grayscale image
			if (image.getType() == BufferedImage.TYPE_BYTE_GRAY)
			{
				panel.image = image;
				panel.graphics = panel.image.createGraphics();
			}
			else
			{
				panel.image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
				panel.graphics = panel.image.createGraphics();
				panel.graphics.drawImage(image, 0, 0, panel.image.getWidth(), panel.image.getHeight(), null);
			}
			// These two calls come after graphics has been replaced, so they act on the new
			// drawing context.
			panel.updateStroke();
			panel.updateColor();
			panel.setPreferredSize(new Dimension(panel.image.getWidth(), panel.image.getHeight()));
			panel.repaint();
			// Repacking fits the dialog to the mask's size, and the dialog is then re-centred on
			// this window.
			customShapeDialog.pack();
			customShapeDialog.setLocationRelativeTo(this);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, "Error occurred while loading the mask file.", "Load mask error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Asks for confirmation first. It then clears the model and all three Vectors inside one lock,
	 * so no other thread sees them with different lengths, and shows the drop hint again.
	 */
	public final void clearAllPhotos()
	{
		int returnVal = JOptionPane.showConfirmDialog(this, "Are you sure you want to remove all the photos from the list?", "Remove All Photos", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (returnVal == JOptionPane.YES_OPTION)
		{
			synchronized (photoFileList)
			{
				photoListModel.clear();
				photoFileList.clear();
				photoIcons.clear();
				photoRotations.clear();
				currentIndex = 0;
			}
			updatePhotoCount();
			photoList.clearSelection();
			dropPanel.setVisible(true);
			photoListScroll.setVisible(false);
			clearListButton.setEnabled(false);
			photosPanel.repaint();
			updatePreview();
		}
	}
	
	/**
	 * Removes the selected photos from the three Vectors, going from the highest index down so
	 * each remaining index stays valid. For a selection of {1, 3}, index 3 goes first, then 1, and
	 * a currentIndex of 4 drops to 2. The model holds only positions, so removing its last entry
	 * each time keeps it at 0..n-1 in step with the Vectors.
	 */
	public final void removeSelectedPhotos()
	{
		int[] selectedIndices = photoList.getSelectedIndices();
		synchronized (photoFileList)
		{
			for (int i = selectedIndices.length-1; i >= 0; i--)
			{
				photoFileList.remove(selectedIndices[i]);
				photoIcons.remove(selectedIndices[i]);
				photoRotations.remove(selectedIndices[i]);
				if (selectedIndices[i] < currentIndex)
					currentIndex--;
				photoListModel.remove(photoListModel.size()-1);
			}
		}
		photoList.clearSelection();
		updatePreview();
		if (photoListModel.isEmpty())
		{
			dropPanel.setVisible(true);
			photoListScroll.setVisible(false);
			clearListButton.setEnabled(false);
		}
		updatePhotoCount();
		photosPanel.repaint();
	}
	
	/**
	 * Selecting the custom radio also resets the unit list for a non-text shape. setVisible blocks
	 * here until the modal dialog is hidden.
	 */
	public final void showCustomShapeDialog()
	{
		customShapeRadio.setSelected(true);
		updateUnitOptions(false);
		customShapeDialog.setLocationRelativeTo(this);
		customShapeDialog.setVisible(true);
	}
	
	/**
	 * A single-file version of the photo chooser. The chosen file goes to loadBackgroundFile, and
	 * the directory is remembered afterwards.
	 */
	public final void chooseBackgroundPhoto()
	{
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(lastDirectory);
		fc.setDialogTitle("Load Background Photo...");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setAccessory(new ImagePreview(fc));
		fc.resetChoosableFileFilters();
		
		ExtensionFileFilter[] filters = { bmpFilter, gifFilter, jpegFilter, pngFilter, tiffFilter, allPicturesFilter };
		for (int i = 0; i < filters.length; i++)
		{
			fc.addChoosableFileFilter(filters[i]);
		}
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(filters[5]);
		
		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();
			loadBackgroundFile(file);
			lastDirectory = fc.getCurrentDirectory();
		}
	}
	
	/**
	 * The wait cursor stands for a running task, so only then does exit ask for confirmation
	 * before calling System.exit.
	 */
	public final void exit()
	{
		if (getCursor().equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
		{
			int returnVal = JOptionPane.showConfirmDialog(this, "Are you sure you want to exit?", "Shape Collage", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (returnVal == JOptionPane.NO_OPTION)
				return;
		}
		System.exit(0);
	}
	
	/**
	 * Stores the width and height text under the old unit in paperSizesCurrent, then loads the new
	 * unit's row. Point mode (index 3) reads and writes only the width and hides the height
	 * controls. For example, switching from pixels to inches saves "1920" and "1080" and shows
	 * "8.5" and "11".
	 */
	public final void updateSizeFields()
	{
		int newIndex = sizeUnitCombo.getSelectedIndex();
		paperSizesCurrent[unitIndex][0] = widthField.getText();
		if (unitIndex != 3)
			paperSizesCurrent[unitIndex][1] = heightField.getText();
		widthField.setText(paperSizesCurrent[newIndex][0]);
		if (newIndex != 3)
			heightField.setText(paperSizesCurrent[newIndex][1]);
		tooltips.put(widthField, widthTooltips[newIndex]);
		if (newIndex == 3)
		{
			sizeSeparatorLabel.setVisible(false);
			heightLabel.setVisible(false);
			heightField.setVisible(false);
			widthLabel.setText("Font");
		}
		else
		{
			sizeSeparatorLabel.setVisible(true);
			heightLabel.setVisible(true);
			heightField.setVisible(true);
			widthLabel.setText("Width");
			tooltips.put(heightField, heightTooltips[newIndex]);
		}
		tooltips.put(widthLabel, tooltips.get(widthField));
		unitIndex = newIndex;
	}
	
	/**
	 * A selected toggle reads "Auto" and disables the font size field. Because the label width
	 * changes, the dialog is repacked and the preview redrawn.
	 */
	public final void toggleTextManualSize()
	{
		if (textManualToggle.isSelected())
		{
			textManualToggle.setText("Auto");
			setEnabledRecursive(fontSizePanel, false);
		}
		else
		{
			textManualToggle.setText("Manual");
			setEnabledRecursive(fontSizePanel, true);
		}
		textShapeDialog.pack();
		updateTextPreview();
	}
	
	/**
	 * Lists every character from code point 0x20 to 0xFFFE that the selected family can display
	 * and that is not an ISO control character, drawn at 16 points. Each code point is cast to a
	 * char, so only the Basic Multilingual Plane is covered. Cells are sized from the font's
	 * largest character bounds, and the family list's selection is synchronised with the combo.
	 */
	public final void updateSymbolList()
	{
		synchronized (this)
		{
			int fontFamilyIndex = fontFamilyCombo.getSelectedIndex();
			if (0 <= fontFamilyIndex && fontFamilyIndex <= fontFamilies.length)
				symbolList.setFont(new Font(fontFamilies[fontFamilyIndex], Font.PLAIN, 16));
			Font f = symbolList.getFont();
			// getGraphics returns null for a component that is not displayable, so this needs
			// symbolList to be on screen.
			FontRenderContext frc = ((Graphics2D)symbolList.getGraphics()).getFontRenderContext();
			
			Vector symbols = new Vector(f.getNumGlyphs());
			for (int codePoint = 0x20; codePoint < 0xffff; codePoint++)
			{
				if (f.canDisplay(codePoint) && !Character.isISOControl(codePoint))
					symbols.add(String.valueOf((char)codePoint));
			}
			Rectangle2D rect = f.getMaxCharBounds(frc);
			symbolList.setFixedCellWidth((int)Math.ceil(rect.getWidth())+2);
			symbolList.setFixedCellHeight((int)Math.ceil(rect.getHeight())+1);
			symbolList.setListData(symbols);
			symbolList.validate();
			
			if (fontFamilyList.getSelectedIndex() != fontFamilyIndex)
			{
				fontFamilyList.setSelectedIndex(fontFamilyIndex);
				fontFamilyList.ensureIndexIsVisible(fontFamilyIndex);
			}
		}
	}
	
	/**
	 * getSelectedIndices returns indices in ascending order, so several selected symbols are
	 * appended in list order, not click order.
	 */
	public final void insertSymbol()
	{
		int[] selectedIndices = symbolList.getSelectedIndices();
		ListModel data = symbolList.getModel();
		String insertText = "";
		for (int i = 0; i < selectedIndices.length; i++)
			insertText += data.getElementAt(selectedIndices[i]);
		textInputField.setText(textInputField.getText() + insertText);
	}
	
	/** Draws a preview of the photo frame. */
	public final void updatePreview()
	{
		// Shows the selected photo, or the first when none is selected, with the current border on
		// a background margin. A photo with no thumbnail yet, or an empty list, is replaced by a
		// 100 x 75 light gray box. Non-placeholder icons must wrap a BufferedImage, as the cast
		// requires.
		int[] placeholderSize = new int[] { 100, 75 };
		double border = borderSizeSlider.getValue()/1000.0;
		// The renderer uses a rectangle layout and is prepared with no files. It is built only to
		// use applyShadow, with the chosen border colour, on one image.
		CollageRenderer renderer = new CollageRenderer(new ProportionalLayout(), null, 0, 100, 0, 1, border, false, true);
		renderer.prepare(new File[0], null, null);
		BufferedImage image;
		int index = photoList.getSelectedIndex();
		if (index < 0)
			index = 0;
		if (photoIcons != null && photoIcons.size() > index && photoIcons.get(index) != placeholderIcon)
			image = (BufferedImage)((ImageIcon)photoIcons.get(index)).getImage();
		else
		{
			image = new BufferedImage(placeholderSize[0], placeholderSize[1], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = image.createGraphics();
			g2d.setPaint(Color.LIGHT_GRAY);
			g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		
		// apply border
		renderer.borderColor = borderColorPanel.getBackground();
		image = renderer.applyShadow(image, 0.0);
		
		// apply background
		BufferedImage newImage = new BufferedImage(image.getWidth()+20, image.getHeight()+20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = newImage.createGraphics();
		g2d.setPaint(backgroundColorPanel.getBackground());
		g2d.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
		g2d.drawImage(image, 10, 10, image.getWidth(), image.getHeight(), null);
		image = newImage;
		
		// Only images larger than 160 x 120 are scaled. For example, a 200 x 150 image would be
		// reduced to 160 x 120.
		if (image.getWidth() > previewIconSize[0] || image.getHeight() > previewIconSize[1])
		{
			// scale to fit (without distorting)
			image = ImageUtils.scaleImageToSize(image, previewIconSize);
		}
		
		photoPreviewLabel.setIcon(new ImageIcon(image));
	}
	
	/**
	 * Copies the dialog's text and font into the text shape field. When the toggle is not
	 * selected, the typed font size is used as the collage size in point units; if collage size
	 * was automatic, automatic moves to photo size. When the toggle is selected and collage size
	 * is manual in point units, collage size becomes automatic again. The symbol list is emptied.
	 */
	public final void applyTextShapeOptions()
	{
		textShapeDialog.setVisible(false);
		if (!textManualToggle.isSelected())
		{
			if (collageSizeManualToggle.isSelected())
			{
				photoSizeManualToggle.setSelected(true);
				selectManualPhotoSize();
			}
			sizeUnitCombo.setSelectedIndex(3);
			widthField.setText(fontSizeField.getText());
		}
		else if (!collageSizeManualToggle.isSelected() && sizeUnitCombo.getSelectedIndex() == 3)
		{
			collageSizeManualToggle.setSelected(true);
			selectManualCollageSize();
		}
		textShapeField.setFont(textFont);
		textShapeField.setText(textInputField.getText());
		symbolList.setModel(new DefaultListModel());
	}
	
	/** Closes the custom shape dialog and updates the shape icon. */
	public final void closeCustomShapeDialog()
	{
		// Hiding the modal dialog returns control to showCustomShapeDialog's caller, and the icon
		// is then redrawn from the drawing.
		customShapeDialog.setVisible(false);
		refreshCustomShapeIcon();
	}

	/**
	 * Renders the current text with TextImage and scales it to previewSize plus an edge padding of
	 * one twelfth. For example, with previewSize 300, a 600 x 200 image pads by 50 to 650, scales
	 * by about 0.46, and gets a 300 x 115 label. Blank text hides the preview. OutOfMemoryError
	 * from very large text is caught and reported.
	 */
	public final void updateTextPreview()
	{
		previewInfoLabel.setText(" ");
		shapePreviewLabel.setVisible(true);
		try
		{
			TextImage textImage = new TextImage(textInputField.getText(), textSpacingSlider.getValue()/100.0, verticalTextCheck.isSelected(), textFont);
			BufferedImage image = textImage.getImage();
			
			if (textImage.isBlank())
			{
				shapePreviewLabel.setVisible(false);
				return;
			}
			
			int maxSize = Math.max(image.getWidth(), image.getHeight());
			int edgePadding = (int)Math.round(maxSize/12.0);
			maxSize += edgePadding;
			double scaling = previewSize/(double)maxSize;
			// The scale is capped at 1.0, so small text is never enlarged.
			scaling = Math.min(scaling, 1.0);
			
			shapePreviewLabel.setPreferredSize(new Dimension((int)Math.round((image.getWidth()+edgePadding)*scaling), (int)Math.round((image.getHeight()+edgePadding)*scaling)));
			shapePreviewLabel.setIcon(new ImageIcon(ImageUtils.scaleImage(image, scaling)));
			shapePreviewLabel.repaint();
			if (!textManualToggle.isSelected())
			{
				try
				{
					int fontHeight = Integer.parseInt(fontSizeField.getText());
					if (fontHeight <= 0)
						throw new NumberFormatException("Not a positive integer");
					// The estimate scales each pixel dimension by the font size divided by
					// TextImage.baseFontSize. A non-positive font size or a negative result is
					// reported as "Invalid font size".
					int[] resultDims = new int[] { Math.round(image.getWidth()/(TextImage.baseFontSize)*fontHeight), Math.round(image.getHeight()/(TextImage.baseFontSize)*fontHeight) };
					if (resultDims[0] < 0 || resultDims[1] < 0)
						throw new NumberFormatException("Not a positive integer");
					previewInfoLabel.setText("Estimated dimensions: "+resultDims[0]+" x "+resultDims[1]);
				}
				catch (NumberFormatException ex)
				{
					previewInfoLabel.setText("Invalid font size");
				}
			}
		}
		catch (OutOfMemoryError ex)
		{
			previewInfoLabel.setText("Out of memory. The collage is too big.");
			shapePreviewLabel.setVisible(false);
		}
	}

	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Implementation details">
	private void registerTooltips(Component comp)
	{
		// Walks the whole component tree from comp and adds a hover listener to every component
		// that is a tooltips key. A JMenu keeps its items in its popup, so its children come from
		// getMenuComponents.
		if (tooltips.containsKey(comp))
			comp.addMouseListener(new ShapeHoverAdapter(this));
		
		if (comp instanceof Container)
		{
			Component[] components;
			if (comp instanceof JMenu)
				components = ((JMenu)comp).getMenuComponents();
			else
				components = ((Container)comp).getComponents();
			
			for (int i = 0; i < components.length; i++)
				registerTooltips(components[i]);
		}
	}
	
	/**
	 * A null source, a missing or empty text, or an inactive window all blank the status bar to a
	 * single space, which keeps its height.
	 */
	public final void setStatusTooltip(Object source)
	{
		String text = null;
		if (source != null)
			text = (String)tooltips.get(source);
		
		if (text == null || text.length() == 0 || !isActive())
			statusBar.setText(" ");
		else
			statusBar.setText(text);
	}
	
	/** Tells the program that the background photo has changed. */
	private void loadBackgroundFile(File file)
	{
		// Shows an EXIF-rotated thumbnail, selects the photo background and stores the file. It
		// then offers to use the photo's oriented pixel size as the collage size. If collage size
		// was automatic, automatic moves to photo size so the typed size takes effect. An
		// IOException shows an error dialog, and the label is repainted in every case.
		try
		{
			// show a thumbnail of the photo
			BufferedImage thumbnail = ImageUtils.loadImageToSize(file, new int[] { backgroundThumbSize, backgroundThumbSize });
			thumbnail = ImageUtils.applyExifRotation(thumbnail, file);
			ImageIcon imageIcon = new ImageIcon(thumbnail);
			backgroundPhotoLabel.setIcon(imageIcon);
			backgroundPhotoLabel.setText("");
			backgroundPhotoLabel.setOpaque(false);
			backgroundPhotoLabel.setVerticalAlignment(SwingConstants.TOP);
			backgroundPhotoLabel.setPreferredSize(new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight()));
			photoBackgroundRadio.setSelected(true);
			backgroundFile = file;
			
			// optionally use the photo size as the collage size
			int returnVal = JOptionPane.showConfirmDialog(this, "Do you want to make the collage the same size as the background photo?", "Collage Size", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (returnVal == JOptionPane.YES_OPTION)
			{
				int[] size = ImageUtils.readOrientedSize(file);
				sizeUnitCombo.setSelectedIndex(0);
				widthField.setText(""+size[0]);
				heightField.setText(""+size[1]);
				if (collageSizeManualToggle.isSelected())
				{
					photoSizeManualToggle.setSelected(true);
					selectManualPhotoSize();
				}
			}
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, "Error occurred while loading the background photo.", "Load background photo error", JOptionPane.ERROR_MESSAGE);
		}
		backgroundPhotoLabel.repaint();
	}
	
	/**
	 * Produces "0 Photos", "1 Photo" or "5 Photos"; only a count of exactly 1 drops the "s".
	 */
	private void updatePhotoCount()
	{
		photoCountLabel.setText(photoListModel.size()+" Photo"+(photoListModel.size()!=1 ? "s" : ""));
	}
	
	/**
	 * A button labelled Manual becomes the single automatic parameter: its panel is disabled, and
	 * the toggle that was Auto returns to Manual with its panel enabled. A button already labelled
	 * Auto cannot give up automatic without a replacement. Collage size hands automatic to photo
	 * size, and any other toggle hands it to collage size.
	 */
	public final void onManualToggle(JToggleButton button)
	{
		if (manualLabel.equals(button.getText()))
		{
			// switch this option to auto and the previous auto option back to manual
			for (int j = 0; j < manualToggles.length; j++)
			{
				if (manualToggles[j] == button)
				{
					manualToggles[j].setText(autoLabel);
					setEnabledRecursive(manualPanels[j], false);
					tooltips.put(manualToggles[j], autoConflictTooltips[j]);
				}
				else if (manualToggles[j].getText().equals(autoLabel))
				{
					manualToggles[j].setText(manualLabel);
					// Clears the Swing tooltip. Help for this toggle is shown in the status bar
					// instead.
					manualToggles[j].setToolTipText(null);
					setEnabledRecursive(manualPanels[j], true);
					tooltips.put(manualToggles[j], autoTooltips[j]);
				}
			}
		}
		else
		{
			// one option must stay on auto, so move auto to another option
			if (button == collageSizeManualToggle)
			{
				photoSizeManualToggle.setSelected(true);
				selectManualPhotoSize();
				return;
			}
			collageSizeManualToggle.setSelected(true);
			selectManualCollageSize();
		}
	}
	
	/**
	 * Enables or disables every component under comp except JPanels themselves. Panels are not
	 * changed, but the method still recurses through them into their children.
	 */
	private void setEnabledRecursive(Component comp, boolean isEnabled)
	{
		if (!(comp instanceof JPanel))
			comp.setEnabled(isEnabled);
		if (comp instanceof Container)
		{
			Component[] components = ((Container)comp).getComponents();
			for (int i = 0; i < components.length; i++)
				setEnabledRecursive(components[i], isEnabled);
		}
	}
	
	/**
	 * Adds the files to the photo list.
	 * Ignores the files that are not images and prompts the user to recurse directories.
	 */
	public final void addFiles(List files)
	{
		// Directories given directly are expanded one level. If any subdirectory results, a Yes
		// answer expands them to every depth, No skips them, and Cancel aborts without adding
		// anything. Only existing files with a supported picture extension are added, and a file
		// already in the list is skipped. The list is shown once it is non-empty.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		Vector allFiles = new Vector();
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			File file = (File)iter.next();
			if (file.isDirectory())
			{
				// listFiles gives null for a folder that can't be read, which adds nothing.
				File[] listed = file.listFiles();
				if (listed != null)
					allFiles.addAll(Arrays.asList(listed));
			}
			else
				allFiles.add(file);
		}
	
		boolean containsDirs = false;
		for (Iterator iter = allFiles.iterator(); iter.hasNext();)
		{
			File file = (File)iter.next();
			if (file.isDirectory())
			{
				containsDirs = true;
				break;
			}
		}
		
		if (containsDirs)
		{
			int returnVal = JOptionPane.showConfirmDialog(this, "Do you want to add all the photos in the subdirectories?", "Add Subdirectory Photos", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (returnVal == JOptionPane.YES_OPTION)
			{
				// The index loop re-reads allFiles.size() on every pass. Contents of
				// subdirectories appended during the loop are therefore visited too, which reaches
				// every depth.
				for (int i = 0; i < allFiles.size(); i++)
				{
					File dir = (File)allFiles.get(i);
					File[] listed = dir.isDirectory() ? dir.listFiles() : null;
					if (listed != null)
						allFiles.addAll(Arrays.asList(listed));
				}
			}
			else if (returnVal == JOptionPane.CANCEL_OPTION)
			{
				if (idle)
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}
		}
			
		for (Iterator iter = allFiles.iterator(); iter.hasNext();)
		{
			File file = (File)iter.next();
			// Files that are null or no longer exist are skipped, as are names with no dot.
			if (file == null || !file.exists())
				continue;
			String filename = file.getName();
			int dotIndex = filename.lastIndexOf('.');
			if (dotIndex == -1)
				continue;
			String extension = filename.substring(dotIndex+1).toLowerCase();
			// exclude unsupported formats
			if (!extension.equals("bmp") && !extension.equals("gif") && !extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("jpe") && !extension.equals("png") && !extension.equals("tif") && !extension.equals("tiff"))
				continue;
			
			// The duplicate check and all three appends share one lock, so the Vectors stay the
			// same length. File.equals compares abstract path names, so one file reached by two
			// different paths counts twice.
			synchronized (photoFileList)
			{
				if (!photoFileList.contains(file))
				{
					photoFileList.add(file);
					photoIcons.add(placeholderIcon);
					photoRotations.add(Integer.valueOf(0));
					photoFileList.notifyAll();
				}
				else
					continue;
			}
			// The model gets the new photo's position, which equals the model's size before the
			// append.
			photoListModel.addElement(Integer.valueOf(photoListModel.size()));
			photoList.repaint();
		}
		
		updatePhotoCount();
		// toggle the "Drag Photos Here" label
		if (!photoListModel.isEmpty())
		{
			dropPanel.setVisible(false);
			photoListScroll.setVisible(true);
			clearListButton.setEnabled(true);
		}
		
		if (idle)
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Both getters copy a snapshot under the photoFileList lock, so a caller's array stays fixed
	 * while other threads edit the list.
	 */
	private File[] getPhotoFiles()
	{
		File[] out;
		synchronized (photoFileList)
		{
			out = new File[photoFileList.size()];
			for (int i = 0; i < photoFileList.size(); i++)
				out[i] = (File)photoFileList.get(i);
		}
		return out;
	}
	
	private int[] getPhotoRotations()
	{
		int[] out;
		synchronized (photoFileList)
		{
			out = new int[photoRotations.size()];
			for (int i = 0; i < photoRotations.size(); i++)
				out[i] = ((Integer)photoRotations.get(i)).intValue();
		}
		return out;
	}
	
	/**
	 * Checks for program updates.
	 */
	public final String checkForUpdates()
	{
		// Returns null if the fetch fails or the text is empty. It returns the local version when
		// the remote one is not newer, and otherwise the remote version after offering a download.
		// Only the first line of the fetched text, trimmed, is compared.
		String resultString = fetchUrlText("http://updates.example/shapecollage/version.txt");
		
		if (resultString == null || resultString.length() == 0)
			return null;
		String[] parts = resultString.split("\n");
		if (parts.length == 0)
			return null;
		
		parts[0] = parts[0].trim();
		if ("2.0".equals(parts[0]))
			return "2.0";
		
		try
		{
			String[] localParts = "2.0".split("\\.");
			String[] remoteParts = parts[0].split("\\."); // escape for regex
			
			// Compares dotted parts numerically from the left and stops after the local version's
			// last part. For example, remote 2.1 gives 1 > 0 and leads to the offer, remote 1.9
			// gives 1 < 2 and returns the local version, and remote 2.0.1 matches both local parts
			// and falls through to the offer.
			for (int i = 0; i < Math.max(localParts.length, remoteParts.length) && i != localParts.length; i++)
			{
				if (i == remoteParts.length)
				{
					// if beta, suggest the latest version even if it's the same number
					if ("2.0".indexOf("Beta") != -1)
						return "2.0";
					break;
				}
				
				// A part that is not a number throws NumberFormatException, which the catch below
				// turns into the update offer.
				int local = Integer.parseInt(localParts[i]);
				int remote = Integer.parseInt(remoteParts[i]);
				
				// newer remote version
				if (remote > local)
					break;
				// older remote version
				if (remote < local)
					return "2.0";
			}
		}
		catch (Exception ex) { /* ignore and offer the remote version */ }
		
		ImageIcon icon = new ImageIcon(getClass().getResource("/ca/rentatec/shapecollage/ShapeCollageIcon48.png"));
		int returnVal = JOptionPane.showConfirmDialog(this, "A new version of Shape Collage ("+parts[0]+") is available.\nWould you like to download it now?\n\n", "Update Shape Collage", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, icon);
		if (returnVal == JOptionPane.YES_OPTION)
			openBrowser("http://updates.example/shapecollage/download.html");
		
		// The remote version string is returned whether or not the user chose to download.
		return parts[0];
	}
	
	/** Fetches the text of a web page, or null on error. */
	private static String fetchUrlText(String myUrl)
	{
		// Any exception, including the 5-second connect or read timeouts, makes the result null.
		// The User-Agent header names the Java version, the program and the operating system.
		String resultString = null;
		
		try
		{
			URL url = new URL(myUrl);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestProperty("User-Agent", new StringBuilder().append("Java/").append(System.getProperty("java.version")).append(" (").append("Shape Collage").append(" ").append("2.0").append("; ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(")").toString());
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			
			InputStream content = urlConnection.getInputStream();
			try
			{
				byte[] buffer = new byte[1024];
				resultString = "";
				int bytesRead;
				while ((bytesRead = content.read(buffer)) != -1)
				{
					// Each chunk of up to 1024 bytes is decoded on its own with the platform's
					// default charset.
					resultString += new String(buffer, 0, bytesRead);
				}
			}
			finally
			{
				// A failed read closes the connection too.
				content.close();
				urlConnection.disconnect();
			}
		}
		catch (Exception ex)
		{
			resultString = null;
		}
		
		return resultString; // returns null if exception occurred
	}
	
	/** Opens the URL in the system's web browser. */
	public static void openBrowser(String url)
	{
		// Only the operating system name chooses the method. Mac OS uses a platform file manager
		// class loaded by reflection, Windows uses the URL protocol handler through rundll32, and
		// other systems try a fixed list of browsers. Any exception is ignored, so a failure opens
		// nothing.
		String osName = System.getProperty("os.name");
		try
		{
			if (osName.startsWith("Mac OS"))
			{
				Class fileMgr = Class.forName("com.apple.eio.FileManager");
				Method openURL = fileMgr.getDeclaredMethod("openURL", String.class);
				openURL.invoke(null, url);
			}
			else if (osName.startsWith("Windows"))
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
			else //assume Unix or Linux
			{
				String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				String browser = null;
				// The browsers are probed in list order with "which", and the first one that exits
				// with status 0 is used.
				for (int count = 0; count < browsers.length && browser == null; count++)
					if (Runtime.getRuntime().exec( new String[] {"which", browsers[count]}).waitFor() == 0)
						browser = browsers[count];
				if (browser == null)
					System.out.println("Could not find web browser");
				else
					Runtime.getRuntime().exec(new String[] {browser, url});
			}
		}
		catch (Exception ex) {}
	}
	
	// </editor-fold>
	
	/**
	 * Main entry point.
	 */
	public static void main(String args[])
	{
		// If the system look and feel cannot be set, Swing keeps its default. The window is then
		// built on the event dispatch thread through EventQueue.invokeLater.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) { }
		
		EventQueue.invokeLater(new GuiLauncher());
	}
	
	public static void cancelCollage(ShapeCollageGUI gui)
	{
		// Cancelling discards the current layout, so the next saving run lays the photos out
		// again.
		gui.resetState("Cancelled");
		gui.canReuseLayout = false;
	}
	
	/** Uses the first image file of the list as the background photo. */
	public static void loadBackgroundFromList(ShapeCollageGUI gui, List files)
	{
		// Takes the first entry with a supported picture extension, compared case-insensitively,
		// as the background and ignores the rest. Null entries and names without a dot are
		// skipped. A list with no such entry changes nothing.
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			File file = (File)iter.next();
			if (file == null)
				continue;
			String filename = file.getName();
			int dotIndex = filename.lastIndexOf('.');
			if (dotIndex == -1)
				continue;
			String extension = filename.substring(dotIndex+1).toLowerCase();
			if (!extension.equals("bmp") && !extension.equals("gif") && !extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("jpe") && !extension.equals("png") && !extension.equals("tif") && !extension.equals("tiff"))
				continue;
			gui.loadBackgroundFile(file);
			return;
		}
	}
	
	/** Uses the first image file of the list as the custom shape mask. */
	public static void loadMaskFromList(ShapeCollageGUI gui, List files)
	{
		// Loads the first supported picture in the list as the mask. It then refreshes the icon,
		// selects the custom shape and resets the unit list. loadMaskFile reports its own errors,
		// and these steps still run after a failed load.
		for (Iterator iter = files.iterator(); iter.hasNext();)
		{
			File file = (File)iter.next();
			if (file == null)
				continue;
			String filename = file.getName();
			int dotIndex = filename.lastIndexOf('.');
			if (dotIndex == -1)
				continue;
			String extension = filename.substring(dotIndex+1).toLowerCase();
			if (!extension.equals("bmp") && !extension.equals("gif") && !extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("jpe") && !extension.equals("png") && !extension.equals("tif") && !extension.equals("tiff"))
				continue;
			gui.loadMaskFile(file);
			gui.refreshCustomShapeIcon();
			gui.customShapeRadio.setSelected(true);
			gui.updateUnitOptions(false);
			gui.backgroundPhotoLabel.repaint();
			return;
		}
	}
	
	// components
	private ButtonGroup shapeGroup;
	private ButtonGroup countGroup;
	private ButtonGroup backgroundGroup;
	private ButtonGroup sizeModeGroup;
	private ButtonGroup brushGroup;
	/**
	 * Modal dialog holding the drawing canvas, created with this window as owner.
	 */
	public JDialog customShapeDialog;
	private JPanel leftPanel;
	private JPanel brushSizePanel;
	public JSlider brushSizeSlider;
	private JPanel brushPanel;
	public JToggleButton brushButton;
	public JToggleButton eraserButton;
	private JPanel maskButtonPanel;
	private JButton loadMaskButton;
	private JButton saveMaskButton;
	private JButton resetDrawingButton;
	private JButton doneButton;
	public JPanel aboutPanel;
	private JLabel logoLabel;
	public JEditorPane titleEditor;
	private JPanel qualityPanel;
	public JSlider qualitySlider;
	public JSpinner qualitySpinner;
	private JLabel qualityLabel;
	public JDialog helpDialog;
	public JScrollPane helpScroll;
	private JPanel helpPanel;
	private JLabel sizeHelpIcon;
	private JLabel sizeHelpText;
	private JButton helpCloseButton;
	private JPopupMenu photoPopupMenu;
	private JMenuItem addPhotosPopupItem;
	private JMenuItem addFolderPopupItem;
	public JSeparator popupSeparator1;
	public JMenuItem rotateLeftItem;
	public JMenuItem rotateRightItem;
	public JSeparator popupSeparator2;
	public JMenuItem removePhotosItem;
	public JMenuItem clearListItem;
	public JDialog textShapeDialog;
	private JButton textDialogCloseButton;
	private JPanel textPanel;
	public JTextField textInputField;
	private JLabel textLabel;
	private JPanel previewPanel;
	private JLabel previewInfoLabel;
	private JLabel shapePreviewLabel;
	private JSeparator textSeparator;
	private JPanel textTabsPanel;
	private JTabbedPane textTabs;
	private JPanel optionsTabPanel;
	private JPanel optionsInnerPanel;
	private JPanel textSpacingRowPanel;
	private JLabel textSpacingLabel;
	private JPanel textSpacingInputPanel;
	public JSlider textSpacingSlider;
	private JLabel textSpacingPercentLabel;
	public JSpinner textSpacingSpinner;
	public JCheckBox verticalTextCheck;
	private JPanel textSizePanel;
	public JToggleButton textManualToggle;
	private JPanel fontSizePanel;
	private JLabel pointLabel;
	public JTextField fontSizeField;
	private JLabel fontSizeLabel;
	private JPanel fontChoicePanel;
	private JLabel fontStyleLabel;
	public JScrollPane fontStyleScroll;
	public JList fontStyleList;
	private JLabel fontLabel;
	public JScrollPane fontFamilyScroll;
	public JList fontFamilyList;
	private JPanel symbolsTabPanel;
	private JPanel symbolListPanel;
	private JScrollPane symbolScroll;
	public JList symbolList;
	private JPanel symbolFontPanel;
	public JComboBox fontFamilyCombo;
	public JButton insertButton;
	private JLabel symbolFontLabel;
	private JPopupMenu symbolPopupMenu;
	private JMenuItem symbolInsertItem;
	private JScrollPane mainScroll;
	private JPanel mainPanel;
	public JPanel statusPanel;
	public JLabel statusLabel;
	public JProgressBar progressBar;
	/**
	 * Acts as the status area: it shows the hint text while idle, and startCollage clears its
	 * text, border and icon when a run starts.
	 */
	public JLabel dropHintLabel;
	public JLabel infoLabel;
	private JPanel createButtonPanel;
	/**
	 * Its text also records state: cancelLabel while a saving run is active, createLabel
	 * otherwise.
	 */
	private JButton createButton;
	public JButton previewButton;
	public JCheckBox watchLayoutCheck;
	private JPanel photosPanel;
	private JPanel dropPanel;
	private JLabel dropPhotosLabel;
	private JScrollPane photoListScroll;
	public JList photoList;
	private JPanel photoButtonPanel;
	private JButton clearListButton;
	private JButton addPhotoButton;
	public JButton removePhotoButton;
	private JLabel photoCountLabel;
	private JPanel appearanceTabsPanel;
	private JTabbedPane settingsTabs;
	private JPanel shapeAndSizePanel;
	private JPanel shapeSizePanel;
	private JPanel shapeGroupPanel;
	private JPanel shapeRadioPanel;
	public JRadioButton rectangleRadio;
	private JRadioButton heartRadio;
	private JRadioButton circleRadio;
	private JPanel textShapePanel;
	public JRadioButton textShapeRadio;
	public JTextField textShapeField;
	private JButton textShapeOptionsButton;
	private JPanel customShapeChoicePanel;
	private JRadioButton customShapeRadio;
	public JLabel customShapeIcon;
	private JPanel sizeGroupPanel;
	private JPanel photoSizeInputPanel;
	public JTextField photoSizeField;
	public JComboBox photoSizeUnitCombo;
	private JSeparator sizeSeparatorTop;
	private JSeparator sizeSeparatorBottom;
	private JPanel photoCountPanel;
	public JRadioButton allPhotosRadio;
	public JRadioButton fixedCountRadio;
	private JLabel allLabel;
	public JTextField photoCountField;
	private JLabel photosLabel;
	private JPanel spacingPanel;
	public JSlider spacingSlider;
	public JSpinner spacingSpinner;
	private JLabel spacingPercentLabel;
	private JPanel collageSizePanel;
	public JTextField widthField;
	public JTextField heightField;
	private JLabel widthLabel;
	private JLabel heightLabel;
	private JLabel sizeSeparatorLabel;
	/**
	 * The selected index is read as a unit code: 0 pixels, 1 inches, 2 cm, 3 point.
	 */
	public JComboBox sizeUnitCombo;
	private JSeparator collageSizeSeparator;
	private JLabel collageSizeLabel;
	private JLabel photoSizeLabel;
	private JLabel photoCountCaption;
	/**
	 * Whichever of the four size toggles is selected marks the parameter startCollage computes
	 * automatically.
	 */
	public JToggleButton collageSizeManualToggle;
	private JToggleButton photoSizeManualToggle;
	public JToggleButton photoCountManualToggle;
	public JToggleButton spacingManualToggle;
	private JLabel spacingCaption;
	private JPanel appearanceTabPanel;
	private JPanel backgroundGroupPanel;
	private JRadioButton transparentRadio;
	private JRadioButton photoBackgroundRadio;
	public JLabel backgroundPhotoLabel;
	private JPanel backgroundChoicePanel;
	public JRadioButton solidBackgroundRadio;
	/**
	 * The background colour of this panel is the chosen collage background, so changing the colour
	 * means calling setBackground on it.
	 */
	public JPanel backgroundColorPanel;
	private JPanel borderPanel;
	private JPanel borderInnerPanel;
	public JPanel borderColorPanel;
	private JLabel borderColorLabel;
	private JLabel borderSizeLabel;
	public JSlider borderSizeSlider;
	public JSpinner borderSizeSpinner;
	private JLabel borderPercentLabel;
	private JLabel photoPreviewLabel;
	private JPanel advancedTabPanel;
	private JPanel advancedOptionsPanel;
	public JCheckBox jaggedCheckBox;
	public JCheckBox sameSizeCheckBox;
	private JButton restoreDefaultsButton;
	private JLabel statusBar;
	private JSeparator statusSeparator;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenuItem addPhotosMenuItem;
	private JMenuItem addFolderMenuItem;
	private JSeparator fileSeparatorOne;
	private JMenuItem createCollageItem;
	private JSeparator separator2;
	private JMenuItem saveAsItem;
	private JSeparator separator3;
	private JMenuItem printItem;
	private JSeparator separator4;
	private JMenuItem exitMenuItem;
	private JMenu optionsMenu;
	public JCheckBoxMenuItem multithreadedItem;
	private JMenu helpMenu;
	private JMenuItem helpItem;
	private JSeparator helpSeparator;
	private JMenuItem donateMenuItem;
	private JMenuItem checkUpdatesItem;
	private JSeparator separator5;
	private JMenuItem aboutMenuItem;
	/**
	 * Created in the constructor after initComponents, so this field is null while initComponents
	 * runs.
	 */
	public ImagePanel customShapePanel;
}
