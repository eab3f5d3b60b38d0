/*
 * Collects screen points along a straight path, moving the position by one step vector in tile
 * units per step and recording each result.
 */
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * SpritePath
 */
public class SpritePath {

	BufferedImage tileImage;
	Vector points = new Vector();
	float stepX, stepY, posX, posY;
	
	/**
	 * step
	 */
	void step () {
		posX += stepX;
		posY += stepY;
		// Tile units become pixels at 32 per tile plus 12, so a position of 1.5 gives 60.
		points.add (new Point((int)(posX * 32.0F) + 12,
						        (int)(posY * 32.0F) + 12));
	}

	SpritePath () {
	}
}
