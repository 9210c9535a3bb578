import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏启动画面。
 * <p>
 * 按 {@link #stage} 依次显示启动图片、开场动画和加载进度条，
 * 完成后释放所用资源，创建 {@link GameScreen} 并交给
 * {@link GMIDlet#setDisplay} 显示。
 * 画面由本类自身的线程在 {@link #run()} 中约每 83 毫秒刷新一次。
 * <p>
 * 相关辅助方法说明：
 * <ul>
 * <li>{@link #fillRectColor(Graphics, int, int, int, int, int)}：给指定矩形填充颜色</li>
 * <li>{@link #nextRandom(int)}：返回0~bound-1的伪随机整数</li></ul>
 */
public final class LoadingScreen extends Canvas implements Runnable {
	/**
	 * 当前阶段：0、1 为启动图片，2 加载开场动画贴图，3 开场动画，
	 * 4 加载进度条，5 为收尾工作（释放贴图、创建 GameScreen 并提交）。
	 */
	private int stage;
	/** 启动画面所需的四张贴图（/sp0.png ~ /sp3.png）。*/
	private Image[] images = new Image[4];
	/** 进度条贴图（/pic/27.png）。*/
	private Image barImage;
	/** 开场动画的裁剪区域宽度和高度（= 第 3 号贴图的宽度，以及其高度的一半）。*/
	private int clipWidth, clipHeight;
	/** 加载进度条当前的数值（在阶段 4 中每帧加 2）。*/
	private int progress = 0;
	/** 开场动画裁剪区域的屏幕 X 坐标（水平居中）。*/
	private int clipX;
	/** 开场动画扫描线的终点 = {@link #clipWidth} - 4。*/
	private int scanLineEnd;
	/** 星星的 X 坐标，在构造函数中生成，然后持续使用。*/
	private int[] xPositions = new int[16];
	/** 星星的 Y 坐标，在构造函数中生成，然后持续使用。*/
	private int[] yPositions = new int[16];
	/** 开场动画中扫描线相对裁剪区域的水平位置。*/
	private int scanLineX = 0;
	/** 各阶段完成前所停留的帧数计数器。*/
	private int timer = 0;
	/** run() 主循环是否继续，收尾阶段置 false 后线程随即退出。*/
	private boolean running = true;
	/** 为星星坐标和闪烁提供随机整数。*/
	private Random random;

	/**
	 * 开启全屏，设置逻辑屏幕尺寸，加载第一张启动图片，
	 * 生成星星的随机坐标，并启动刷新线程。
	 */
	public LoadingScreen() {
		// 借助Canvas中setFullScreenMode的方法开启全屏模式。
		setFullScreenMode(true);
		// 将逻辑屏幕的宽度和高度设置为176x220。
		Screen.width = 176; 
		// Every later layout value (star ranges, clip position, progress bar geometry) is derived
		// from this logical 176x220 size.
		Screen.height = 220;
		// Stage 0 shows the first splash image for 9 frames, roughly 0.75 s at the 83 ms frame
		// interval.
		timer = 9;
		// 加载启动画面第一张图片。
		loadImage(0);
		stage = 0;
		// 以当前时间为种子的随机数发生器。
		random = new Random(System.currentTimeMillis());
		// 前12颗星星位于屏幕上方三分之一，
		// 后4颗星星的 Y 坐标落在屏幕一半到三分之二之间（不满足时重新生成）。
		for (int i = 0; i < 12; i++) {
			// nextRandom returns a non-negative value, so x lies in 0..175.
			xPositions[i] = nextRandom(Screen.width);
			yPositions[i] = nextRandom(Screen.height / 3);
		}
		
		// Retrying with i-- keeps these four stars in y 110..145; about a quarter of draws land
		// there, so the loop ends quickly in practice.
		for (int i = 12; i < 16; i++) {
			xPositions[i] = nextRandom(Screen.width);
			yPositions[i] = nextRandom(Screen.height * 2 / 3);
			if (yPositions[i] < Screen.height / 2) {
				i--;
			}
		}
		// 启动加载界面线程。
		new Thread(this).start();
	}
	/** 尝试加载第index对应的图片文件（失败则保持为空）。*/
	private void loadImage(int index) {
		try {
			// On failure the slot stays null, and paint would then hand a null image to drawImage
			// or getWidth.
			images[index] = Image.createImage("/sp" + index + ".png");
		} catch (Exception e) {
		}
		return;
	}
	/** 释放启动画面仍占用的贴图。*/
	private void clearImages() {
		for (int i = 0; i < 4; i++)
			images[i] = null;
	}
	/**
	 * 扫描线到达终点时结束开场动画，进入加载进度条阶段。
	 */
	private void advanceStage() {
		if (scanLineX == scanLineEnd) {
			stage++;
			timer = 0;
			progress = 0;
		}
	}
	/**
	 * 按当前阶段绘制启动画面并推进阶段。
	 */
	public final void paint(Graphics g) {
		switch (stage) {
		case 0:
			fillRectColor(g, 0, 0, Screen.width, Screen.height, 0xFFFFFF);
			g.drawImage(images[0], Screen.width / 2, Screen.height / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			// Math.max keeps timer from going below zero, so the switch to the next stage happens
			// exactly once.
			timer = Math.max(0, timer - 1);
			if (timer == 0) {
				// Image 0 is dropped before images 1 and 2 are loaded, so only the images of the
				// current stage are held at once.
				clearImages();
				loadImage(1);
				loadImage(2);
				timer = 9;
				stage = 1;
			}
			break;
		case 1:
			fillRectColor(g, 0, 0, Screen.width, Screen.height, 0xFFFFFF);
			// With a 30-pixel-wide image this gives x = 58 - 20 = 38, up and left of the screen's
			// one-third point.
			g.drawImage(images[1], Screen.width / 3 - images[1].getWidth() * 2
					/ 3, Screen.height / 3 - images[1].getHeight() * 2 / 3,
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(images[2], Screen.width / 2, Screen.height / 2
					+ images[2].getHeight() / 2, Graphics.VCENTER
					| Graphics.HCENTER);

			timer = Math.max(0, timer - 1);
			if (timer == 0) {
				clearImages();
				stage = 2;
			}
			break;
		case 2:
			// Stage 2 draws nothing; it only loads image 3 and derives the clip geometry, then
			// moves straight to stage 3.
			loadImage(3);
			clipWidth = images[3].getWidth();
			// Image 3 holds two halves stacked vertically, and the clip shows one half at a time.
			clipHeight = images[3].getHeight() / 2;

			clipX = (Screen.width - clipWidth) / 2;
			// Ending 4 pixels short of the right edge keeps the lines drawn at scanLineX+2
			// inside the clip.
			scanLineEnd = clipWidth - 4;
			timer = 9;
			stage++;
			break;
		case 3:
			drawSplashFrame(g);
			advanceStage();
			break;
		case 4:
			fillRectColor(g, 0, 0, Screen.width, Screen.height, 0);
			drawLoadingBar(g, progress);
			progress += 2;

			// The bar grows by 2 per frame, so this takes about 60 frames, roughly 5 s.
			if (progress >= 119) {
				stage++;
			}
			break;
		case 5:
			clearImages();
			// Everything is cleared before GameScreen is built, so its allocation can reuse the
			// freed memory.
			images = null;
			barImage = null;
			xPositions = null;
			yPositions = null;

			// Setting running false lets run() leave its loop after this paint; stage 6 matches no
			// case, so later paints do nothing.
			running = false;
			System.gc();
			stage++;

			// Display switches only after cleanup; this call runs on the refresh thread inside
			// serviceRepaints.
			GMIDlet.setDisplay(new GameScreen());
			break;
		}
	}
	/**
	 * 绘制开场动画的一帧：黑色背景与下半屏渐变、裁剪区域内的第 3 号贴图与扫描线，以及星星。
	 */
	private void drawSplashFrame(Graphics g) {
		// 步骤1.黑色背景，下半屏逐行绘制渐变色。
		fillRectColor(g, 0, 0, Screen.width, Screen.height, 0x000000);
		for (int i = 0; i < Screen.height / 2; i++) {
			// Blue rises 5 per row and caps at 255 from i = 51 on, while red and green reach 109
			// at the bottom row.
			g.setColor(i, i, Math.min(255, i * 5));
			// Each colour value fills two screen rows, so 110 steps cover the lower 110 rows of
			// the 220-pixel height.
			g.drawLine(0, i * 2 + Screen.height / 2, Screen.width, i * 2
					+ Screen.height / 2);
			g.drawLine(0, i * 2 + Screen.height / 2 + 1, Screen.width, i * 2
					+ Screen.height / 2 + 1);
		}
		// 步骤2.在裁剪区域内绘制贴图上半部分和三条竖向扫描线，
		// 再把贴图上移 clipHeight 绘制，显示其下半部分。
		g.setClip(clipX, Screen.height / 3, clipWidth, clipHeight);
		g.drawImage(images[3], clipX, Screen.height / 3, Graphics.TOP
				| Graphics.LEFT);
		for (int i = 0; i < 3; i++) {
			g.setColor(255 - i * 20, 255 - i * 20, 140 - i * 30);

			// Lines at offset +i and -i give a band about 5 pixels wide centred on scanLineX;
			// the ones left of clipX are clipped.
			g.drawLine(scanLineX + i + clipX, Screen.height / 3,
					scanLineX + i + clipX, Screen.height / 3 + clipHeight - 5);

			g.drawLine(scanLineX - i + clipX, Screen.height / 3,
					scanLineX - i + clipX, Screen.height / 3 + clipHeight - 5);
		}
		// Drawing image 3 clipHeight higher puts its lower half in the clip, over the top half and
		// the scan lines.
		g.drawImage(images[3], clipX, Screen.height / 3 - clipHeight,
				Graphics.TOP | Graphics.LEFT);
		// 步骤3.还原裁剪区域为整个屏幕，扫描线向右移动。
		g.setClip(0, 0, Screen.width, Screen.height);
		// The step is 7 pixels per frame, clamped at scanLineEnd so advanceStage's equality test
		// is sure to be met.
		scanLineX = Math.min(scanLineX + 7, scanLineEnd);
		// 步骤4.绘制白色星星，随机一颗画成较大的样式。
		g.setColor(0xFFFFFF);
		for (int i = 0; i < 16; i++) {
			drawCross(g, xPositions[i], yPositions[i], 1);
		}
		// A fresh random star gets the larger shape each frame, which makes the stars twinkle.
		int bigStar = nextRandom(16);
		drawCross(g, xPositions[bigStar], yPositions[bigStar], 2);
		// 重置裁剪区域为整个屏幕。
		g.setClip(0, 0, Screen.width, Screen.height);
	}
	/**
	 * 绘制加载进度条及“装载中”文字。
	 */
	private void drawLoadingBar(Graphics g, int current) {
		GameScreen.setFontSize(g, 0);

		fillRectColor(g, 0, 0, Screen.width, Screen.height, 0);
		// Near the end the value is pinned at 117 and GameScreen.loadFrame is set to 1 once, which
		// shifts the source x of the segments.
		if (current >= 117 && GameScreen.loadFrame != 1) {
			GameScreen.loadFrame = 1;
			current = 117;
		}

		if (barImage == null)
			try {
				barImage = Image.createImage("/pic/27.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

		for (int i = 0; i < 2; i++) {
			// The two halves together span x 21..155; the right half is mirrored and 1 pixel
			// wider.
			g.setClip(21 + i * 67, 177, 67 + i, 24);

			if (i == 0)
				g.drawImage(barImage, 21 + i * 67, 177, Graphics.TOP | Graphics.LEFT);
			else {
				g.drawRegion(barImage, 0, 0, 67 + i, 24, Sprite.TRANS_MIRROR, 21 + i * 67, 177, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (int i = 0; i < 9; i++) {
			g.setClip(30 + i * 13, 185, 13, 8);
			// Each of the 9 segments is 13 pixels wide, so the track spans x 30..146, 117 pixels.
			g.drawImage(barImage, 30 + i * 13 - GameScreen.loadFrame * 13, 161, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, Screen.width, Screen.height);
		g.setColor(0);
		// Black covers the unfilled part from 30+current to 147, which is how the bar shows
		// progress.
		g.fillRect(30 + current, 185, 117 - current, 8);
		GameScreen.drawText(g, "装载中", (Screen.width - TextMetrics.charWidth * 4) / 2, Screen.height - (46 + TextMetrics.fontHeight), 4784716, 16766976);

		// The dot count rises when progress is a multiple of 7 and runs 1 to 4.
		if (current % 7 == 0) {
			GameScreen.dotCount += 1;

			if (GameScreen.dotCount == 5)
				GameScreen.dotCount = 1;
		}

		for (int i = 0; i < GameScreen.dotCount; i++)
			GameScreen.drawText(g, ".", (Screen.width - TextMetrics.charWidth * 4) / 2 + 3 + TextMetrics.charWidth * 3 + i * 5, Screen.height - (46 + TextMetrics.fontHeight) + 2, 4784716,
					16766976);
	}
	/**
	 * 绘制一颗星星：style 为 1 时画一个点，
	 * style 为 2 时画一个小十字加一个小方框。
	 */
	private void drawCross(Graphics g, int x, int y, int style) {
		if (style == 1)
			g.drawLine(x, y, x, y);
		else if (style == 2) {
			g.drawLine(x - style, y, x + style, y);
			g.drawLine(x, y - style, x, y + style);
			g.drawRect(x - style / 2, y - style / 2, style, style);
		}
	}
	/**
	 * 刷新线程：在 {@link #running} 为 true 期间，约每 83 毫秒重绘一帧。
	 */
	public final void run() {
		while (running) {
			Thread.yield();
			long now = System.currentTimeMillis();

			renderFrame();

			long delta;
			// Busy-waits about 83 ms a frame; the delta >= 0 check stops the wait if the clock
			// goes backwards.
			do
				Thread.yield();
			while ((delta = System.currentTimeMillis() - now) < 83L && delta >= 0L);
		}
	}
	/**
	 * 请求重绘并等待 paint 执行完毕。
	 */
	private void renderFrame() {
		repaint();
		// serviceRepaints blocks until paint has run, so paint and this thread never overlap on
		// stage state.
		serviceRepaints();
	}

	/** 返回 0 到 bound-1 之间的随机整数。*/
	private int nextRandom(int bound) {
		// Shifting left then unsigned right clears the sign bit, so the remainder is in
		// 0..bound-1.
		return ((random.nextInt() << 1) >>> 1) % bound;
	}
	/** 用纯色填充指定矩形，结束后还原之前的颜色.*/
	public final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		int prev = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(prev);
	}
}
