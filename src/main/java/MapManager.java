/*
 * Keeps the current room's map in static state that the draw calls share. load fills one part per
 * call: it appends a tile sheet, replaces the tile grid, or replaces the item list, reading from
 * the given stream or from a class resource. drawTiles and drawSprites then paint that data offset
 * by the shared camera position. Both use only the first loaded sheet and return until a sheet and
 * their own data exist, so at least one sheet must be loaded before anything shows. reset drops
 * all loaded data but keeps the camera.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 当前房间的地图：图块表（.mtp）、16x16 图块网格（.map）、物件层（.itm），以及镜头位置。
 * <p>
 * 文件格式：
 * <ul>
 * <li>.mtp：一张 PNG 图片，按 16x16 从左到右、从上到下编号；</li>
 * <li>.map：列数、行数各一个无符号字节，然后按行排列的图块编号（每格一个无符号字节）；</li>
 * <li>.itm：short 个数，每个物件 7 个 short：层、地图 x、地图 y、图块表中的 x、y、宽、高。</li>
 * </ul>
 */
public final class MapManager {
	/** 镜头在地图中的位置（像素）。*/
	public static int cameraX, cameraY;
	/** 图块表图片，第 0 张为当前地图的图块表。*/
	public static Vector spriteImages = new Vector();
	/** 图块网格的列数和行数。*/
	public static int columns, rows;
	/**
	 * Tile numbers in row order: cell (r, c) is at index r * columns + c.
	 */
	private static int[] tiles;
	/**
	 * Flat list with seven shorts per item, so item k starts at index 7k.
	 */
	private static short[] items;

	/** 释放已载入的地图，镜头位置不变。*/
	public static void reset() {
		// load appends sheets, so without this clear, element 0 would stay the previous map's
		// sheet.
		spriteImages.removeAllElements();
		tiles = null;
		items = null;
		columns = 0;
		rows = 0;
	}

	/** kind：0 图块表，1 图块网格，2 物件层。in 为 null 时从 c 的资源 path 读取。*/
	public static void load(int kind, String path, DataInputStream in, Class c) {
		try {
			// A stream passed in stays the caller's and is left open; only a stream opened here is
			// closed below.
			DataInputStream din = in != null ? in : new DataInputStream(c.getResourceAsStream(path));
			switch (kind) {
			case 0:
				spriteImages.addElement(Image.createImage(din));
				break;
			case 1:
				columns = din.readUnsignedByte();
				rows = din.readUnsignedByte();
				tiles = new int[columns * rows];
				for (int i = 0; i < tiles.length; i++) {
					tiles[i] = din.readUnsignedByte();
				}
				break;
			case 2:
				// The count is signed, so a negative count makes a negative size, which throws and
				// is only printed by the catch.
				items = new short[din.readShort() * 7];
				for (int i = 0; i < items.length; i++) {
					items[i] = din.readShort();
				}
				break;
			}
			if (in == null) {
				din.close();
			}
		} catch (Exception e) {
			// A failed read is only printed: fields already set stay set, so a grid can have its
			// size and be partly filled.
			e.printStackTrace();
		}
	}

	/** 以镜头位置为原点画图块网格，只画 w x h 以内的部分。*/
	public static void drawTiles(Graphics g, int w, int h) {
		if (tiles == null || spriteImages.isEmpty()) {
			return;
		}
		Image sheet = (Image) spriteImages.elementAt(0);
		// Tile t is at sheet column t % perRow and row t / perRow; with a 64-pixel-wide sheet,
		// perRow is 4 and tile 9 comes from (16, 32).
		int perRow = sheet.getWidth() / 16;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				int px = c * 16 - cameraX;
				int py = r * 16 - cameraY;
				// Skips cells wholly off screen; with cameraX 20, column 0 (px -20) is skipped and
				// column 1 (px -4) is drawn partly.
				if (px >= w || py >= h || px <= -16 || py <= -16) {
					continue;
				}
				int t = tiles[r * columns + c];
				// Only the right and bottom edges are trimmed; with px 170 and w 176 the width is
				// 6.
				g.drawRegion(sheet, t % perRow * 16, t / perRow * 16, Math.min(16, w - px), Math.min(16, h - py), 0, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** 以镜头位置为原点画第 layer 层的物件。*/
	public static void drawSprites(Graphics g, int layer) {
		if (items == null || spriteImages.isEmpty()) {
			return;
		}
		Image sheet = (Image) spriteImages.elementAt(0);
		for (int i = 0; i < items.length; i += 7) {
			// Items draw in file order, so later items in the same layer cover earlier ones.
			if (items[i] == layer) {
				g.drawRegion(sheet, items[i + 3], items[i + 4], items[i + 5], items[i + 6], 0, items[i + 1] - cameraX, items[i + 2] - cameraY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * No clamping; any value is stored as given.
	 */
	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}
}
