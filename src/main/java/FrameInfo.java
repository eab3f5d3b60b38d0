import java.awt.image.BufferedImage;
import java.net.URL;

public class FrameInfo {
	String name;
	boolean visible, hidden, flipped;

	int width, height;
	float startTime, endTime;
	float scale;
	float alpha;
	float offsetX, offsetY, delay;
	int disposal;

	BufferedImage image;
	BufferedImage scaledImage;
	URL source;
	int index;

	/**
	 * Only flags, images, source and index are reset; the numeric fields keep Java's zero
	 * defaults.
	 */
	public FrameInfo() {
		visible = false;
		hidden = false;
		flipped = false;
		image = null;
		scaledImage = null;
		source = null;
		index = 0;
	}
}
