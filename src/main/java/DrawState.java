/*
 * Holds one set of drawing attributes, font, colours, transform and offset, as plain fields.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;

/**
 *  Drawing state
 */
public class DrawState {

	Font font;
	Color foreground, background;
	AffineTransform transform;
	int offsetX, offsetY;
	
	public DrawState () {
	}

}
