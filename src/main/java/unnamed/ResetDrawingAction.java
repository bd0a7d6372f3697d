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
		int result = JOptionPane.showConfirmDialog(gui.frame,
				"Are you sure you want to reset the drawing area?",
				"Reset drawing",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.YES_OPTION) {
			//reset the image panel (clear the drawing area)
			gui.drawingPanel.setPreferredSize(new Dimension(gui.canvasSize, gui.canvasSize));
			gui.frame.pack();
			// A fresh ARGB image filled white replaces the old image and its graphics context.
			gui.drawingPanel.image = new BufferedImage(gui.drawingPanel.getWidth(), gui.drawingPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
			gui.drawingPanel.graphics = gui.drawingPanel.image.createGraphics();
			gui.drawingPanel.graphics.setColor(Color.WHITE); 
			gui.drawingPanel.graphics.fillRect(0, 0, gui.drawingPanel.getWidth(), gui.drawingPanel.getHeight());
			// Mode goes back to auto. Stroke and colour are then reapplied before the repaint.
			gui.drawingPanel.gui.autoRadio.setSelected(true);
			gui.drawingPanel.gui.manualRadio.setSelected(false);
			gui.drawingPanel.updateStroke();
			gui.drawingPanel.updateColor();
			gui.drawingPanel.repaint();
		}
	}
}
