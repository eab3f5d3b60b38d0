/*
 * Renders a tile map as a minimap where each tile becomes one pixel in the average colour of its
 * terrain type, overlaid by its building's colour when one is present. drawBoard paints into an
 * offscreen image once per call, and paintComponent copies that image and outlines the map's
 * current viewport with an XOR rectangle.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * BoardView
 */
public class BoardView extends BasePanel {
	
	TileMap board;
	BufferedImage boardImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	Graphics2D graphics;
	
	/**
	 * Constructor
	 */
	public BoardView (int w, int h) {
		super (w, h);		
	}
	
	/**
	 * Draw description of layered battle board
	 */
	void drawBoard (TileMap b) {
		board = b;
		// Tiles are stored row by row, so slot follows the same order as the y and x loops; on a
		// 10-wide map, tile (3,2) is slot 23.
		int slot = 0;
		graphics = boardImage.createGraphics();
		graphics.setColor (Color.black);
		graphics.fillRect (0,0,width,height);
		for (int y = 0; y < board.height; y++) {
			for (int x = 0; x < board.width; x++) {
				drawPixel (board.tileTypes[board.terrain[slot]].averageColor, x, y);
				// Building id 0 means no building, and an id with no overlay type keeps the
				// terrain colour.
				if (board.buildings[slot] != 0) {
					if (board.overlayTypes[board.buildings[slot]] != null)
					    drawPixel (board.overlayTypes[board.buildings[slot]].averageColor, x, y);
				}
				slot++;
			}			
		}
		graphics.dispose();
		repaint();
	}
	
	/**
	 * Draw a single block
	 */
	void drawPixel (Color color, int x, int y) {
		graphics.setColor(color);
		graphics.fillRect(x,y,1,1);
	}
	
	/**
	 * paint method
	 */
	public void paintComponent(Graphics g) {
		if (board == null) { 
			return; // wait until something is drawn;
		}
		g.drawImage(boardImage,0,0,this);
		g.setColor (Color.black);
		// XOR against white keeps the frame visible over any tile colour, and setPaintMode
		// restores normal drawing afterwards.
		g.setXORMode (Color.white);
		g.drawRect (board.scrollX,board.scrollY,board.viewWidth-1,board.viewHeight-1);
		g.setPaintMode();
	}
	

}
