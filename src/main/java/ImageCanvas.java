import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a single image centred on a black background.
 */

public final class ImageCanvas extends Canvas {

	public Image image = null;

	public ImageCanvas(Display display) {
	}

	/**
	 * Sets the image to display, releasing the previous one first.
	 */
	public void setImage(Image theImage) {
		// get rid of old image
		if (image != null){
			// The old reference is dropped before the collection, so its memory can be reclaimed.
			image = null;
			System.gc();
		}
		// display the new image
		image = theImage;
	}

	public void paint(Graphics g) {
		int cx = getWidth();
		int cy = getHeight();

		// With no image set, nothing is drawn, not even the black background.
		if (image != null) {
			g.setColor(0x0);
			g.fillRect(0, 0, cx, cy);
			// The anchor places the image's centre at the canvas midpoint.
			g.drawImage(image, cx / 2, cy / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
