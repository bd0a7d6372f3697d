package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Grayscale mask: a black square turned 45 degrees, with half-ellipse arcs (aspect 1.2) on two of
 * its sides, sized to span the 510-pixel width.
 */
public final class RotatedShapeImage extends ImageLayout{
	public RotatedShapeImage() {
		//create a mask image
		int w = 510;
		double aspect = 1.2;
		// With aspect 1.2, r is about 0.876 rad, theta works out to atan 1.44, about 0.964 rad,
		// and l to about 1.122.
		double r = Math.atan(aspect);
		double theta = Math.atan(aspect*Math.tan(r));
		double l = Math.sqrt(Math.cos(r)*Math.cos(r) + (aspect*aspect)*Math.sin(r)*Math.sin(r));
		//side length of the square so that the rotated shape fits into the width
		double t = w/( Math.sqrt(2.0)/2 + l*Math.cos(theta-Math.PI/4.0) );
		// Here t is about 281.5, so s is 282.
		int s = (int)Math.round(t);
		//how far the arcs reach beyond the rotated square
		double offset = s/2.0*(l*Math.sin(3.0*Math.PI/4.0-theta) - Math.sqrt(2.0)/2);
		//pretend we didn't rotate and calculate the dimensions of that image
		int imgw = (int)Math.round(Math.sqrt(2.0)*s + offset*2) + 2;
		int imgh = (int)Math.round(Math.sqrt(2.0)*s + offset) + 2;
		image = new BufferedImage(imgw,imgh,BufferedImage.TYPE_BYTE_GRAY);  
		Graphics2D g2 =  image.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2.setColor(Color.BLACK);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);	
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);		
		// Turns about the image centre; x and y then shift the square so the arcs stay inside the
		// image.
		g2.rotate(-1.0*Math.PI/4.0 , image.getWidth()/2.0, image.getHeight()/2.0);
		int x = (int)Math.round((image.getWidth()-s)/2.0 - Math.sqrt(2.0)/2*offset/2.0 );
		int y = (int)Math.round((image.getHeight()-s)/2.0 + Math.sqrt(2.0)/2.0*offset/2.0 );
		g2.fillRect(x,y,s,s);
		g2.fillArc(x, (int)Math.round(y-s*aspect/2.0)+ 1, s,(int)Math.round(s*aspect), 0, 180);
		g2.fillArc((int)Math.round(x+2*s/2.0-s*aspect/2.0)-1,y , (int)Math.round(s*aspect), s, -90, 180);
		sourceImage = image;
	}
}
