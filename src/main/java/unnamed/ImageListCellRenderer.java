package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders a list entry whose value is an Integer index into gui.photoFileList, showing its thumbnail
 * and a shortened file name.
 */
public final class ImageListCellRenderer extends JLabel implements ListCellRenderer {
	private ShapeCollageGUI gui;
	public ImageListCellRenderer(ShapeCollageGUI gui) {
		super();
		this.gui = gui;
		setOpaque(true);
		setHorizontalAlignment(CENTER);
		setVerticalAlignment(CENTER);
		setVerticalTextPosition(BOTTOM);
		setHorizontalTextPosition(CENTER);
	}
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		
		Integer photoIndex = (Integer)value;
		

		// Selection colours apply only when gui.showSelection is set.
		if (isSelected && gui.showSelection) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		//set the icon, image may not be ready if thumbnailing in background thread
		ImageIcon icon;
		// There can be fewer thumbnails than files while background loading runs, so indexes past
		// the end get the placeholder.
		if (photoIndex.intValue() < gui.photoIcons.size()) {
			icon = (ImageIcon) gui.photoIcons.get(photoIndex.intValue());
		}
		else {
			// give a placeholder image for now
			icon = gui.placeholderIcon;
		}

		
		
		//set the text
		String filename = ((File) gui.photoFileList.get(photoIndex.intValue())).getName();
		// Names over 15 characters keep the first 12 plus "...", so a 20-character name shows as
		// 15.
		if (filename.length() > 15) {
			filename = filename.substring(0, 12) + "...";
		}
		setIcon(icon);
		setText(filename);

		//fix the size 
		setPreferredSize(new Dimension(110, 125));		
		return this;
	}
}
