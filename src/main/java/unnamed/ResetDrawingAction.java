/*
 * After a yes/no confirmation, resets the custom shape drawing to a blank white canvas of
 * gui.canvasSize square and returns the tools to the brush. Any answer but Yes, including closing
 * the box, leaves the drawing untouched.
 */
package unnamed;

import ca.rentatec.shapecollage.ShapeCollageGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;

public final class ResetDrawingAction implements ActionListener{
	private ShapeCollageGUI gui;
	public ResetDrawingAction(ShapeCollageGUI gui) {
		this.gui = gui;
	}
	public final void actionPerformed(ActionEvent e) {
		//prompt for confirmation
		int result = JOptionPane.showConfirmDialog(gui.customShapeDialog,
				"Are you sure you want to reset the drawing area?",
				"Reset drawing",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.YES_OPTION) {
			//reset the image panel (clear the drawing area)
			gui.customShapePanel.setPreferredSize(new Dimension(gui.canvasSize, gui.canvasSize));
			// pack must run before the image is built, because the new image takes the panel's
			// width and height after the dialog is resized to the new preferred size.
			gui.customShapeDialog.pack();
			// The old image is replaced rather than cleared, and its Graphics is replaced too, so
			// drawing through panel.graphics targets the new image.
			gui.customShapePanel.image = new BufferedImage(gui.customShapePanel.getWidth(), gui.customShapePanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
			gui.customShapePanel.graphics = gui.customShapePanel.image.createGraphics();
			gui.customShapePanel.graphics.setColor(Color.WHITE); 
			gui.customShapePanel.graphics.fillRect(0, 0, gui.customShapePanel.getWidth(), gui.customShapePanel.getHeight());
			// The brush is selected again. Stroke and colour are then reapplied before the repaint.
			gui.customShapePanel.gui.brushButton.setSelected(true);
			gui.customShapePanel.gui.eraserButton.setSelected(false);
			gui.customShapePanel.updateStroke();
			gui.customShapePanel.updateColor();
			gui.customShapePanel.repaint();
		}
	}
}
