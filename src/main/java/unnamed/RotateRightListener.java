/*
 * Works like RotateLeftListener in the other direction: each selected icon goes through
 * ImageUtils.rotateImage with π/2, and its photoRotations entry grows by 90, all under
 * photoFileList's lock.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class RotateRightListener implements ActionListener
{
	private ShapeCollageGUI gui;
	
	public RotateRightListener(final ShapeCollageGUI shapeCollageGui)
	{
		gui = shapeCollageGui;
	}
	
	public final void actionPerformed(ActionEvent evt)
	{
		int[] selectionIndices = gui.photoList.getSelectedIndices();
		synchronized (gui.photoFileList)
		{
			for (int i= 0; i < selectionIndices.length; i++)
			{
				ImageIcon icon = (ImageIcon) gui.photoIcons.get(selectionIndices[i]);
				if (icon != gui.placeholderIcon)
				{
					BufferedImage rotatedImage = ImageUtils.rotateImage((BufferedImage)icon.getImage(), Math.PI / 2);
					ImageIcon rotatedIcon= new ImageIcon(rotatedImage);
					
					gui.photoIcons.set(selectionIndices[i], rotatedIcon);
					gui.photoList.repaint();
					
					// The preview is refreshed once per changed icon, so five selected photos
					// trigger five refreshes.
					gui.updatePreview();
				}
				
				// Stored angles are not wrapped: four right turns from 0 leave 360.
				int rotation= (Integer)gui.photoRotations.get(selectionIndices[i]);
				gui.photoRotations.set(selectionIndices[i], rotation + 90);
			}
		}
	}
}
