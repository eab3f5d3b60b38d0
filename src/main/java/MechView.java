import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * MechView - View of 3-layered mech frames
 */
public class MechView extends BasePanel {
	
	/**
	 * This initializer runs after the BasePanel constructor, so it sees width and height as that
	 * constructor leaves them.
	 */
	BufferedImage offscreenImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
	BattleMap mech;
	boolean busy = false;
	
	/**
	 * Constructor
	 */
	public MechView (int w, int h) {
		super (w, h);		
	}
	
	/**
	 * set mech model
	 */
	void setMech (BattleMap m) {
		mech = m;
	}
		
	/**
	 * Draw side frames of mech
	 */
	void drawMech (int slot) {
		// setMech must have been called first.
		busy = true;
		Graphics2D g = offscreenImage.createGraphics();
		g.setColor (Color.black);
		g.fillRect (0,0,width,height);
		// Right, back, then left are drawn at the same origin, so later layers cover earlier ones.
		g.drawImage(mech.getRightImage(slot),0,0,this);
		g.drawImage(mech.getBackImage(slot),0,0,this);
		g.drawImage(mech.getLeftImage(slot),0,0,this);
		g.dispose();
		busy = false;
		repaint();
	}
	
	/**
	 * draw up state mech
	 */
	void drawUnit (UnitState unit) {
		busy = true;
		Graphics2D g = offscreenImage.createGraphics();
		g.setColor (Color.black);
		g.fillRect (0,0,width,height);
		g.drawImage(mech.getRightImage(unit),0,0,this);
		g.drawImage(mech.getBackImage(unit),0,0,this);
		g.drawImage(mech.getLeftImage(unit),0,0,this);
		g.dispose();
		busy = false;
		repaint();		
	}

	/**
	 * draw the offscreen image unless it is being redrawn
	 */
	public void paintComponent(Graphics g) {
		// While busy is set, painting is skipped rather than showing a half-drawn image. The
		// repaint after drawing shows the finished frame.
		if (busy) return; // skip while offscreen image is being drawn
		g.drawImage(offscreenImage,0,0,this);
	}
	

}
