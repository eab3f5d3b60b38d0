/*
 * Holds a tile map: terrain and building codes in row-major arrays, tile image tables indexed by
 * those codes, a scroll position and game fields. copyFrom makes independent copies of the map
 * arrays but shares the image tables. writeTo prints a text block with the grids row by row. paint
 * draws a window viewWidth by viewHeight cells, each 32 pixels, starting at the scroll offset.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.PrintStream;
import java.net.URL;

// Represents a tiled terrain map.
public class TileMap {

	// largest number of different tiles in the tileset:
	static int maxTiles = 256;

	// view-portal
	int viewWidth, viewHeight;

	// tile images
	ImageAverageColor[] tileTypes, overlayTypes;

	String mapName;
	int width, height;
	int[] landData;
	int scrollX, scrollY, unitIndex;
	int count, turn;
	URL sourceUrl;
	String sound;
	float gain;
	URL baseUrl;
	String platoon;
	int[] terrain, buildings;
	int[] reachMap, inRangeMap;

	public TileMap(int w, int h) {
		viewWidth = w;
		viewHeight = h;

		tileTypes = new ImageAverageColor[maxTiles];
		overlayTypes = new ImageAverageColor[maxTiles];

		mapName = null;
		width = 0;
		height = 0;
		// landData has four entries, and copyFrom and writeTo rely on that length.
		landData = new int[4];
		scrollX = 0;
		scrollY = 0;
		unitIndex = 0;

		count = 0;
		turn = 0;
		sourceUrl = null;
		sound = null;
		gain = 0.0f;
		baseUrl = null;
		platoon = null;

		terrain = null;
		buildings = null;

		reachMap = null;
		inRangeMap = null;

	}

	public TileMap(TileMap tm) {
		this(tm.viewWidth, tm.viewHeight);
		copyFrom(tm);
	}

	// Copy another map's data; tile image tables are shared, map arrays are copied.
	void copyFrom(TileMap tm) {
		tileTypes = tm.tileTypes;
		overlayTypes = tm.overlayTypes;
		mapName = tm.mapName.toString();
		width = tm.width;
		height = tm.height;
		for (int i = 0; i < 4; i++) {
			landData[i] = tm.landData[i];
		}
		unitIndex = tm.unitIndex;
		count = tm.count;
		turn = tm.turn;
		sourceUrl = tm.sourceUrl;
		sound = tm.sound.toString();
		gain = tm.gain;
		baseUrl = tm.baseUrl;
		platoon = tm.platoon.toString();
		terrain = new int[tm.terrain.length];
		for (int i = 0; i < terrain.length; i++) {
			terrain[i] = tm.terrain[i];
		}
		buildings = new int[tm.buildings.length];
		for (int i = 0; i < buildings.length; i++) {
			buildings[i] = tm.buildings[i];
		}
		// reachMap and inRangeMap are sized to the terrain but start zeroed instead of copied.
		reachMap = new int[terrain.length];
		inRangeMap = new int[terrain.length];
	}

	// Dump to stream.
	void writeTo(PrintStream out) {

		out.println("map{");
		out.println("  name \"" + mapName + "\"");
		out.println("  count " + count);
		out.println("  turn " + turn);
		out.println("  i " + unitIndex);
		out.println("  width " + width);
		out.println("  height " + height);

		out.println("  terra{");
		int i;
		for (i = 0; i < terrain.length; i++) {
			// A cell that starts a row gets a four-space indent and the others get one space. With
			// width 3, index 3 begins the second row.
			if ((i % width) == 0) {
				out.print("    ");
			} else {
				out.print(" ");
			}
			out.print(HtmlEscaper.padTwoDigits(terrain[i]));
			if ((i % width) == (width - 1)) {
				out.println();
			}
		}
		// If the array length is not a multiple of width, the last row has no line end yet, so one
		// is added. For example, length 7 and width 3 leave i % width == 1.
		if ((i % width) != 0) {
			out.println();
		}
		out.println("  }");

		out.println("  buil{");
		for (i = 0; i < buildings.length; i++) {
			if ((i % width) == 0) {
				out.print("    ");
			} else {
				out.print(" ");
			}
			out.print(HtmlEscaper.padTwoDigits(buildings[i]));
			if ((i % width) == (width - 1)) {
				out.println();
			}
		}
		if ((i % width) != 0) {
			out.println();
		}
		out.println("  }");

		out.print("  land{");
		for (int j = 0; j < landData.length; j++) {
			out.print(landData[j]);
			if (j < (landData.length - 1)) {
				out.print(" ");
			}
		}
		out.println("}");

		out.println("  sound " + sound);
		out.println("  platoon " + platoon);
		out.println("  gain " + gain);
		out.println("}\n");
	}

	// Draw this TileMap; cells outside the map are filled black.
	public void paint(Graphics g, Component view) {
		g.setColor(Color.black);
		for (int j = 0; j < viewHeight; j++) {
			for (int i = 0; i < viewWidth; i++) {
				int x = scrollX + i;
				int y = scrollY + j;
				// Cells outside 0..width-1 by 0..height-1 are drawn black, so scrolling past an
				// edge shows black instead of indexing outside the arrays.
				if ((x >= width) || (y >= height) || (x < 0) || (y < 0)) {
					g.fillRect(i * 32, j * 32, 32, 32);
				} else {
					// Cell (x, y) sits at index width * y + x, so with width 10, cell (3, 2) is
					// index 23.
					int tc = terrain[(width * y) + x];
					g.drawImage(tileTypes[tc].image, i * 32, j * 32, view);
					int bc = buildings[(width * y) + x];
					// Building code 0 means no overlay is drawn over the terrain.
					if (bc > 0) {
						g.drawImage(overlayTypes[bc].image, i * 32, j * 32, view);
					}
				}
			}
		}
	}

}
