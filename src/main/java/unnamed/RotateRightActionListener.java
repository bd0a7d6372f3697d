package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** Rotates the selected photos 90 degrees to the right. */
public final class RotateRightActionListener implements ActionListener
{
	public RotateRightActionListener(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	
	public final void actionPerformed(ActionEvent e) {
		int[] indices = gui.photoList.getSelectedIndices();
		
		synchronized(gui.photoFileList) {
			for(int count = 0; count < indices.length; count++) {
				ImageIcon img = (ImageIcon) gui.photoIcons.get(indices[count]);
				
				// Placeholder entries have no loaded image, so nothing is redrawn for them, but
				// their angle is still updated below.
				if(img != gui.placeholderIcon) {
					ImageIcon rotated = new ImageIcon(ImageTools.rotateImage((BufferedImage) img.getImage(), Math.PI/2));
					gui.photoIcons.set(indices[count], rotated);
					gui.photoList.repaint();
					
					gui.updatePreview();
				}
				
				int rotation = ((Integer) gui.photoRotations.get(indices[count])).intValue();
				// photoRotations keeps the running angle in degrees with no wrap. Each right turn adds
				// 90, so four clicks give 360.
				gui.photoRotations.set(indices[count], rotation + 90);
			}
		}
	}
	
	private ShapeCollageGUI gui;
}
