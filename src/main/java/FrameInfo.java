import java.awt.image.BufferedImage;
import java.net.URL;

public class FrameInfo {
	String name;
	boolean missile, back, melee;

	int mech, height;
	float range, energy;
	float air;
	float ground;
	float armor, weight, delay;
	int rounds;

	BufferedImage image;
	BufferedImage leftArmImage;
	URL sound;
	int index;

	/**
	 * Only flags, images, sound and index are reset; the numeric fields keep Java's zero
	 * defaults.
	 */
	public FrameInfo() {
		missile = false;
		back = false;
		melee = false;
		image = null;
		leftArmImage = null;
		sound = null;
		index = 0;
	}
}
