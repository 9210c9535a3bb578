/*
 * Draws regions of numbered images, loading a missing image through GameScreen.loadImage, and
 * reads sprite records from one resource. The index-based drawRegion finds the image and passes it
 * to the Image overload. That overload trims the source to the image, maps the transform code, can
 * mirror the placement around x, and skips parts outside drawWidth x drawHeight. Other code must
 * allocate images, spriteData and npcData before these methods run.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 图片缓存（/pic/N.png）、精灵数据和图块绘制。
 * <p>
 * {@link #drawRegion} 把图片的一块区域画到 (x + ox, y + oy)，区域超出图片时截到图片边界，
 * 完全落在绘制区域 {@link #drawWidth} x {@link #drawHeight} 之外时不画。
 */
public final class Screen {
	/** 逻辑屏幕尺寸。*/
	public static int width = 176, height = 220;
	/** 绘制区域尺寸，超出部分不画（预先渲染地图时临时放大）。*/
	public static int drawWidth = 176, drawHeight = 220;
	/** 按编号缓存的图片，编号 n 对应 /pic/n.png。*/
	public static Image[] images;
	/** 精灵数据，编号 1..4：主角、菜单光标、琴手、页面边框。*/
	public static MapData[] spriteData;
	/** 地图上六个路人的精灵数据。*/
	public static MapData[] npcData;

	/** 从 /date/sprite.bin 依次读入 spriteData 和 npcData。*/
	public static void loadSpriteData() {
		try {
			DataInputStream in = new DataInputStream(Screen.class.getResourceAsStream("/date/sprite.bin"));
			// Records are read in sequence, sprite data first and then NPC data; if a read throws,
			// the error is printed and later entries keep their old values.
			for (int i = 0; i < spriteData.length; i++) {
				spriteData[i] = new MapData();
				spriteData[i].read(in);
			}
			for (int i = 0; i < npcData.length; i++) {
				npcData[i] = new MapData();
				npcData[i].read(in);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 画编号为 index 的图片的一块区域，未载入时先载入。*/
	public static void drawRegion(Graphics g, int x, int y, int ox, int oy, int srcX, int srcY, int w, int h, int transform, int index, boolean flip) {
		if (images[index] == null) {
			// images[index] can still be null after this call; the Image overload then draws
			// nothing.
			GameScreen.loadImage(index);
		}
		drawRegion(g, x, y, ox, oy, srcX, srcY, w, h, transform, images[index], flip);
	}

	/**
	 * 变换值：0 不变，1 水平镜像，8 旋转 180 度。flip 时整块以 x 为轴水平翻转。
	 */
	public static void drawRegion(Graphics g, int x, int y, int ox, int oy, int srcX, int srcY, int w, int h, int transform, Image img, boolean flip) {
		if (img == null) {
			return;
		}
		// Trims to the image edge: with srcX 40 and w 32 on a 64-wide image, w becomes 24.
		w = Math.min(w, img.getWidth() - srcX);
		h = Math.min(h, img.getHeight() - srcY);
		int dx = x + ox;
		int dy = y + oy;
		int trans = transform == 1 ? Sprite.TRANS_MIRROR : transform == 8 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
		if (flip) {
			// Mirrors the placement about x: with x 100, ox 10 and w 20, the part spans 70..90
			// instead of 110..130.
			dx = x - ox - w;
			// Flipping is combined with the transform: none becomes mirror, mirror becomes none,
			// and rotate 180 becomes mirror plus rotate 180.
			trans = trans == Sprite.TRANS_NONE ? Sprite.TRANS_MIRROR : trans == Sprite.TRANS_MIRROR ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR_ROT180;
		}
		// This runs after trimming, so a srcX past the image edge gives w <= 0 and nothing is
		// drawn.
		if (w <= 0 || h <= 0 || dx >= drawWidth || dy >= drawHeight || dx + w <= 0 || dy + h <= 0) {
			return;
		}
		g.drawRegion(img, srcX, srcY, w, h, trans, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** 精灵的一个部件，参数同 {@link #drawRegion}。*/
	public static void drawSprite(Graphics g, int x, int y, int ox, int oy, int srcX, int srcY, int w, int h, int transform, int imageId, boolean flip) {
		drawRegion(g, x, y, ox, oy, srcX, srcY, w, h, transform, imageId, flip);
	}
}
