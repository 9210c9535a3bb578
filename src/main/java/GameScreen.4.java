import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that also runs the game loop and listens to the media player. Nearly all state is static
 * and shared across every screen this class draws.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {

	public static int screenWidth;
	public static int screenHeight;
	public static long lastTickTime;
	public static long elapsedTime;
	public static boolean threadRunning;
	public static boolean repaintPending;
	public static int gameState;
	public static int cameraX;
	public static int cameraY;
	public static int nextState;
	public static int keyCode;
	public static int selectedIndex;
	public static int stageNumber;
	public static int animFrame3;
	public static int tickCount;
	public static int blinkCounter2;
	public static boolean levelLoaded;
	public static int stepCount;
	public static Graphics screenGraphics;
	public static Image backBuffer;
	public Sprite[] sprites;
	public static String currentText;
	public static int textCursor;
	public static int dialogLineIndex;
	public static int boardLeft2;
	/**
	 * Characters per text line. For example, a charWidth of 12 gives 160 / 12 = 13.
	 */
	public static final int cellSize = 160 / TextMetrics.charWidth;
	public static final int lineWidth = GameScreen.cellSize * 20 - 5;
	public static int panelMargin = 11;
	public static int bonus;
	public static int dialogX2;
	public static int cursorX4;
	public static int animationTick;
	public static int dialogY2;
	public static int boardLeft;
	public static int boardTop;
	public static int highlightRow = 0;
	public static boolean musicEnabled;
	public static int volume = 70;
	public static VolumeControl volumeControl;
	public static int dialogOpen;
	public static int scoreIndex;
	public static int animationTimer;
	public static int menuState;
	public static boolean cursorEnabled;
	public static boolean indicatorVisible;
	public static int cursorX;
	public static int cursorY;
	public static int bobOffset;
	public static boolean[] barVisible;
	public static int[] barProgress;
	public static int[] barX;
	public static int[] barY;
	public static boolean busy;
	public static boolean aborted;
	public static int enemyHp;
	public static int enemyAttack;
	public static int slideOffset;
	public static int slideDistance;
	public static int equipmentIndex;
	/**
	 * Each row holds map x, map y, then five values passed straight to drawSprite. The map
	 * position is shifted by the camera before drawing.
	 */
	public static final int[][] iconSpecs = { { 146, 303, 47, 50, 0, 87, 0 }, { 193, 303, 47, 50, 0, 87, 90 },
			{ 182, 337, 19, 16, 146, 35, 0 }, { 243, 127, 45, 48, 224, 0, 0 }, { 258, 306, 45, 48, 224, 0, 0 } };
	public static final int hudLeft = 22 + TextMetrics.charWidth / 2;
	public static final int hudTop = 43 + TextMetrics.charWidth / 2;
	public static boolean dialogOpen2;
	public static boolean gameStarted;
	public static int animIndex;
	public static int dialogId;
	public static int dialogX;
	public static int dialogY;
	public static int dialogHeight;
	public static boolean actionPending;
	public static boolean inputEnabled;
	public static int selectedItem;
	public static int cursorX2;
	public static int cursorY2;
	public static int loadFrame;
	public static int dotCount;
	public static int loadProgress;
	public static int creditsScroll;
	public static int[] creditsOffsets;
	public static int creditsLines;
	public static String[] mainMenuLabels = { "退出", "模式", "关于", "帮助", "音乐", "继续", "开始" };
	public static String[] musicMenuItems = { "返回菜单", "音乐设置", "保存游戏", "任务信息", "返回游戏" };
	public static int lastSceneCode;
	public static boolean isExitConfirm;
	public static long lastSaveTime;
	public static boolean needsRedraw;
	public static boolean menuActive;

	/**
	 * Handles at most one pending key per call. A keyCode of 0 means no key. Input is ignored
	 * while an action animation is pending.
	 */
	public final void handleKeys() {
		if (keyCode == 0 || !inputEnabled || actionPending) {
			return;
		}
		// 50, 56, 52, 54 and 53 are the number keys '2', '8', '4', '6' and '5', so the keypad
		// mirrors the direction keys.
		if (keyCode == 1 || keyCode == 50) {
			if (dialogOpen == 2) {
				if (lastSceneCode > 0) {
					lastSceneCode--;
					return;
				}
			}
			else if (dialogOpen == 3) {
				animIndex--;
				if (animIndex <= -1) {
					// animIndex wraps within 0..3 in both directions.
					animIndex = 3;
				}
			}
		}
		else if (keyCode == 2 || keyCode == 56) {
			if (dialogOpen == 2) {
				if (!isExitConfirm) {
					lastSceneCode++;
					return;
				}
			}
			else if (dialogOpen == 3) {
				animIndex++;
				if (animIndex >= 4) {
					animIndex = 0;
				}
			}
		}
		else if (keyCode == 3 || keyCode == 52) {
			if (dialogOpen == 0) {
				// The cursor moves in 20 px steps between hudLeft and hudLeft + 120. That gives
				// seven slots, matching mainMenuLabels, and selectedItem moves in step with it.
				if (cursorX2 > hudLeft) {
					cursorX2 -= 20;
					selectedItem--;
				}
			}
			else if (dialogOpen == 4 && volume > 0) {
				// Volume moves in steps of 10 within 0..100. Reaching 0 turns music off, so
				// musicEnabled and highlightRow stay paired as false/4 or true/1.
				volume -= 10;
				volumeControl.setLevel(volume);
				if (volume == 0) {
					musicEnabled = false;
					highlightRow = 4;
				}
			}
		}
		else if (keyCode == 4 || keyCode == 54) {
			if (dialogOpen == 0) {
				if (cursorX2 < hudLeft + 120) {
					cursorX2 += 20;
					selectedItem++;
				}
			}
			else if (dialogOpen == 4 && volume < 100) {
				volume += 10;
				volumeControl.setLevel(volume);
				// A level of 10 right after an increment means it has just left 0, so music is
				// switched back on.
				if (volume == 10) {
					musicEnabled = true;
					highlightRow = 1;
				}
			}
		}
		else if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
			if (dialogOpen == 0 || dialogOpen == 3) {
				if (dialogOpen == 0 && selectedItem == 1) {
					// Item 1 only acts when dialogOpen2 is set. Every other item acts
					// unconditionally.
					if (dialogOpen2) {
						placePlayer(1, cursorX2, cursorY2, 0);
						actionPending = true;
					}
				}
				else {
					placePlayer(1, cursorX2, cursorY2, 0);
					actionPending = true;
				}
			}
			else if (dialogOpen == 4) {
				if (musicEnabled) {
					musicEnabled = false;
					highlightRow = 4;
				}
				else {
					musicEnabled = true;
					highlightRow = 1;
				}
			}
		}
		else if (keyCode == 7 || keyCode == 11) {
			if (dialogOpen == 2 || dialogOpen == 3 || dialogOpen == 4) {
				openScene(15);
				openScene(28);
				dialogOpen = 0;
				scoreIndex = 0;
				// Puts the cursor on the last item: hudLeft + 120 = hudLeft + 20 * 6.
				selectedItem = mainMenuLabels.length - 1;
				cursorX2 = hudLeft + 120;
				cursorY2 = dialogHeight + 45;
				gameStarted = false;
				creditsScroll = 2;
				// Clearing backBuffer makes paintCurrentState reload the background on its next
				// pass.
				backBuffer = null;
			}
			else if (dialogOpen == 5 && keyCode == 7) {
				setScene(4);
				dialogOpen = 0;
			}
		}
		// Clearing the key makes each press act only once.
		keyCode = 0;
	}

	public final void drawScrollingText(final String[] array, final int n) {
		setFontSize(screenGraphics, 0);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		fillRect2(0, 0, screenWidth, screenHeight, 0);
		int n6;
		for (int i = 0; i < array.length; ++i) {
			// Lines are 20 px apart. The block moves up one pixel per call as creditsLines
			// decreases.
			final int n2 = GameScreen.creditsLines + i * 20;
			int n3 = 0;
			if (n2 >= 0 && n2 <= GameScreen.creditsOffsets.length - 1) {
				// The colour comes from the row's y position, so lines brighten towards mid-screen
				// and darken near the edges.
				n3 = GameScreen.creditsOffsets[n2];
			}
			if (n2 > 0 && n2 < screenHeight) {
				n6 = (screenWidth - TextMetrics.charWidth * array[0].length()) / 2;
				drawText(screenGraphics, array[i], n6, n2, n3);
			}
		}
		if (n == 4) {
			drawText(screenGraphics, "跳过", screenWidth - TextMetrics.charWidth * 2, screenHeight - TextMetrics.fontHeight - 2, 0xFFFFFF);
		}
		--creditsLines;
		// Finishes once the last line has passed the top. With 5 lines, that is when creditsLines
		// drops below -80.
		if (creditsLines < -(array.length - 1) * 20) {
			setScene(n);
			dialogOpen = 0;
		}
	}

	public final void initGradient() {
		creditsLines = screenHeight;
		creditsOffsets = new int[screenHeight];
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		// Channels are kept scaled by 100 so the per-row step keeps its fraction. With
		// screenHeight 220 the step is 25500 / 110 = 231. screenHeight must be at least 2, or this
		// divides by zero.
		int n = 25500 / (screenHeight / 2);
		// Fade from black up to white by mid-screen, then back down
		for (int i = 0; i < screenHeight; i++) {
			n2 += n;
			n3 += n;
			n4 += n;
			if (n2 > 25500) {
				n2 = 25500;
				n3 = 25500;
				n4 = 25500;
				n = -n;
			}
			// Packs equal R, G and B (0..255 after dividing by 100) into one 0xRRGGBB grey.
			creditsOffsets[i] = (n2 / 100) * 65536 + (n3 / 100) * 256 + n4 / 100;
		}
	}

	public final void drawLoading() {
		setFontSize(screenGraphics, 0);
		resetClip();
		fillRect2(0, 0, screenWidth, screenHeight, 0);
		// creditsScroll is the bar's step per frame.
		loadProgress += creditsScroll;
		// The bar is 117 px wide. Progress is capped there once, and loadFrame switches the
		// segment artwork.
		if (loadProgress >= 117 && loadFrame != 1) {
			loadFrame = 1;
			loadProgress = 117;
		}
		if (Screen.images[27] == null) {
			loadSprite(27);
		}
		for (int i = 0; i < 2; i++) {
			drawSprite(screenGraphics, 27, 20 + i * 67, screenHeight - 43, 67 + i, 24, 0, 0, i * 90);
		}
		for (int i = 0; i < 9; i++) {
			drawSprite(screenGraphics, 27, 29 + i * 13, screenHeight - 43 + 8, 13, 8, loadFrame * 13, 24, 0);
		}
		resetClip();
		// Blacks out the unfilled part of the bar, 117 - loadProgress px wide.
		fillRect2(29 + loadProgress, screenHeight - 43 + 8, 117 - loadProgress, 8, 0);
		drawText(screenGraphics, "\u88c5\u8f7d\u4e2d", (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight - (46 + TextMetrics.fontHeight), 4784716, 16766976);
		// The dots advance whenever progress is a multiple of 7 and cycle through 1..4.
		if (loadProgress % 7 == 0) {
			dotCount++;
			if (dotCount == 5) {
				dotCount = 1;
			}
		}
		for (int i = 0; i < dotCount; i++) {
			drawText(screenGraphics, ".", (screenWidth - TextMetrics.charWidth * 4) / 2 + 3 + TextMetrics.fontHeight * 3 + i * 5, screenHeight - (46 + TextMetrics.fontHeight) + 2, 4784716, 16766976);
		}
		// Completes only on a later frame, once progress has gone one step past the cap and
		// levelLoaded is set.
		if (loadProgress >= 117 + creditsScroll && levelLoaded) {
			loadStage(nextState, 2);
			gameState = nextState;
			// Restarting at 1 with a step of 8 reaches exactly 41 (1 + 5 * 8), so the background
			// load below fires again next time.
			loadProgress = 1;
			loadFrame = 0;
			openScene(27);
			creditsScroll = 8;
			return;
		}
		// Exact equality means the start value and step must land on 41, or the stage never loads.
		if (loadProgress == 41) {
			// Load the stage data in the background while the bar keeps moving
			new Thread() {
				public final void run() {
					loadStage(GameScreen.nextState, 1);
				}
			}.start();
		}
	}

	public final void drawPause() {
		setFontSize(screenGraphics, 0);
		resetClip();
		if (Screen.images[17] == null) {
			loadSprite(17);
		}
		for (int i = 0; i < 2; i++) {
			drawSprite(screenGraphics, 17, 0 + (screenWidth - 98) / 2 + 15 + 16 - i * 16, screenHeight / 4, 16, 62, 15, 0, 0);
			drawSprite(screenGraphics, 17, 0 + (screenWidth - 98) / 2 + 15 + 32 + i * 16, screenHeight / 4, 16, 62, 15, 0, 0);
		}
		drawSprite(screenGraphics, 17, 35, screenHeight / 4, 19, 62, 0, 0, 0);
		drawSprite(screenGraphics, 17, 118, screenHeight / 4, 19, 62, 31, 0, 0);
		String hint = "\u5de6\u8f6f\u952e\u7ee7\u7eed";
		drawText(screenGraphics, "\u6e38\u620f\u6682\u505c", 0 + (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight / 4 + panelMargin + (20 - TextMetrics.fontHeight) / 2, 15847939, 8275485);
		drawText(screenGraphics, hint, 0 + (screenWidth - TextMetrics.charWidth * 5) / 2, screenHeight / 4 + panelMargin + (20 - TextMetrics.fontHeight) / 2 + 20, 15847939, 8275485);
	}

	public final void finishStage() {
		if (keyCode == 6 || keyCode == 11) {
			// gameState and highlightRow are restored from cameraX and cameraY.
			gameState = cameraX;
			highlightRow = cameraY;
			if (gameState == 14) {
				lastSaveTime += System.currentTimeMillis() - elapsedTime;
			}
		}
		keyCode = 0;
	}

	public final void paintCurrentState() {
		switch (dialogOpen) {
			case 0: {
				if (menuState == 0) {
					if (selectedIndex == 0) {
						MapManager.drawTiles(screenGraphics, screenWidth, 208);
						drawSprites(screenGraphics, (Image) MapManager.spriteImages.elementAt(0), selectedIndex, screenWidth, screenHeight);
						MapManager.drawSprites(screenGraphics, 0);
					}
					else {
						// Non-zero maps draw from a background image loaded on demand. Map 0 draws
						// from tiles.
						if (backBuffer == null) {
							loadBackground(selectedIndex);
						}
						drawMapLayer(screenGraphics, -MapManager.cameraX, -MapManager.cameraY);
					}
					// Markers are drawn in two passes around the dialog so their depth order
					// matches the player's.
					drawMarkers(screenGraphics, 1);
					drawDialog(selectedIndex);
					drawMarkers(screenGraphics, 2);
					drawIcons(screenGraphics);
					updateBars();
					drawIndicator(selectedIndex);
					drawSaveDialog(screenGraphics, 0, 0);
					return;
				}
				updateMenu();
				return;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				drawRankings();
				break;
			}
			default:
				break;
		}
	}

	public final void updateMenu() {
		if (menuState == 0) {
			return;
		}
		if (menuState == 1) {
			// Picks the slide-in frame from the panel position. For example, dialogX 59 gives 4 -
			// 48 / 16 = 1.
			dialogId = 4 - (dialogX - 11) / 16;
			if (dialogX + 2 > 19) {
				dialogX -= 3;
				dialogY += 3;
				// The panel stops once dialogX reaches 17 or less. It is then snapped into place
				// and the cursor is put on the last of the five items.
				if (dialogX + 2 <= 19) {
					menuState = 2;
					dialogX = 17;
					dialogY = 144;
					cursorX2 = hudTop + 20 * (musicMenuItems.length - 1);
					cursorY2 = 118;
					selectedItem = musicMenuItems.length - 1;
					loadSprite(23);
					placePlayer(1, cursorX2, cursorY2, 6);
				}
			}
		}
		drawBackground(screenGraphics);
		final int panelY = dialogHeight + panelMargin + (83 - (TextMetrics.fontHeight + 1) * 4) / 2;
		drawMenuPanel(screenGraphics, musicMenuItems, 43, panelY, TextMetrics.fontHeight + 1, dialogHeight, 42, 0, false);
		drawMenuPanel(screenGraphics, musicMenuItems, 43, panelY, TextMetrics.fontHeight + 1, dialogHeight + 23 + 15, 47, 15, false);
		drawMenuPanel(screenGraphics, musicMenuItems, 43, panelY, TextMetrics.fontHeight + 1, dialogHeight + 23 + 35, 47, 15, true);
		menuActive = true;
		if (menuState == 2) {
			drawMenuItem(screenGraphics, musicMenuItems[selectedItem], 43 + selectedItem * 20, panelY, TextMetrics.fontHeight + 1, 7223562);
			sprites[1].x = cursorX2;
			sprites[1].y = cursorY2 + 20;
			sprites[1].update();
		}
		// The chosen item applies only after the cursor sprite's animation has ended.
		if (actionPending && sprites[1].ended) {
			placePlayer(1, cursorX2, cursorY2, 6);
			actionPending = false;
			menuActive = false;
			switch (selectedItem) {
				case 0: {
					menuState = 0;
					setScene(2);
					break;
				}
				case 1: {
					dialogOpen = 4;
					break;
				}
				case 2: {
					saveGame();
					menuState = 0;
					busy = true;
					showDialogLine(255);
					enemyHp = dialogLineIndex;
					equipmentIndex = dialogLineIndex;
					System.out.println("保存记录");
					openScene(15);
					break;
				}
				case 3: {
					dialogOpen = 1;
					break;
				}
				case 4: {
					menuState = 0;
					openScene(15);
					break;
				}
				default:
					break;
			}
			// Opening a sub-screen (dialogOpen 1 or 4) asks for a full redraw.
			if (dialogOpen != 0 && dialogOpen != 5) {
				needsRedraw = true;
			}
		}
	}

	public final void updateOptions() {
		if (menuState != 2) {
			return;
		}
		if (actionPending) {
			return;
		}
		if (keyCode == 3 || keyCode == 52) {
			if (dialogOpen == 0) {
				if (cursorX2 > hudTop) {
					cursorX2 -= 20;
					selectedItem--;
				}
			}
			else if (dialogOpen == 4 && volume > 0) {
				volume -= 10;
				volumeControl.setLevel(volume);
				if (volume == 0) {
					musicEnabled = false;
					highlightRow = 4;
				}
			}
		}
		else if (keyCode == 4 || keyCode == 54) {
			if (dialogOpen == 0) {
				// Five items at 20 px apart, so the cursor spans hudTop..hudTop + 80.
				if (cursorX2 < hudTop + 20 * (musicMenuItems.length - 1)) {
					cursorX2 += 20;
					selectedItem++;
				}
			}
			else if (dialogOpen == 4 && volume < 100) {
				volume += 10;
				volumeControl.setLevel(volume);
				if (volume == 10) {
					musicEnabled = true;
					highlightRow = 1;
				}
			}
		}
		else if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
			if (dialogOpen == 0) {
				placePlayer(1, cursorX2, cursorY2, 0);
				actionPending = true;
			}
			else if (dialogOpen == 4) {
				if (musicEnabled) {
					musicEnabled = false;
					highlightRow = 4;
				}
				else {
					musicEnabled = true;
					highlightRow = 1;
				}
			}
		}
		else if (keyCode == 1 || keyCode == 50 || keyCode == 2 || keyCode == 56) {}
		else {
			if (keyCode == 7 || keyCode == 11) {
				// Back closes an open sub-screen first. It only closes the menu itself when no
				// sub-screen is open.
				if (dialogOpen > 0) {
					openScene(15);
					openScene(28);
					dialogOpen = 0;
					menuActive = false;
					backBuffer = null;
				}
				else if (menuState == 2) {
					menuState = 0;
					actionPending = false;
					menuActive = false;
					openScene(15);
				}
			}
		}
		keyCode = 0;
	}

	public final void drawIndicator(final int mode) {
		if (!indicatorVisible) {
			return;
		}
		if (!cursorEnabled) {
			return;
		}
		// bobOffset flips every third call, making the indicator bob by one pixel.
		if (blinkCounter2 >= 2) {
			bobOffset = 1 - bobOffset;
			blinkCounter2 = 0;
		}
		else {
			blinkCounter2++;
		}
		int spriteIdx = 0;
		switch (mode) {
			// Mode 0 never draws the indicator. The blink counter still advances.
			case 0: return;
			case 1:
			case 3:
			case 5:
			case 6:
				cursorY = screenHeight - 7;
				spriteIdx = 6;
				break;
			case 2:
			case 4: cursorY = 12; spriteIdx = 0; break;
			default: break;
		}
		drawSprite(screenGraphics, 26, cursorX, cursorY + bobOffset, 9, 6, 0, spriteIdx, 0);
	}

	public final void drawSprites(final Graphics graphics, final Image image, final int n, final int n2, final int n3) {
		// Draw against the given area, then restore the default 176x220
		Screen.screenWidth = n2;
		Screen.screenHeight = n3;
		for (int i = 0; i < GameScreen.mapEventTriggers[n].length; i++) {
			final int n4 = GameScreen.mapEventTriggers[n][i][0] - MapManager.getCameraX();
			final int n5 = GameScreen.mapEventTriggers[n][i][1] - MapManager.getCameraY();
			// Culls entries that are entirely off screen. The -48 and -68 margins keep partly
			// visible ones up to 48 x 68.
			if (n4 > -48 && n4 < screenWidth && n5 > -68 && n5 < screenHeight) {
				drawSprite(graphics, image, n4, n5, GameScreen.mapEventTriggers[n][i][2], GameScreen.mapEventTriggers[n][i][3], GameScreen.mapEventTriggers[n][i][4], GameScreen.mapEventTriggers[n][i][5], GameScreen.mapEventTriggers[n][i][6]);
			}
		}
		Screen.screenWidth = 176;
		Screen.screenHeight = 220;
		if (selectedIndex == 6) {
			for (int i = 0; i < 2; i++) {
				drawSprite(graphics, 25, 16 + i * 72, 120, 72, 64, 0, 0, i * 180);
			}
		}
	}

	public final void drawSprites(final Graphics graphics, final int n, final int n2, final int n3) {
		Screen.screenWidth = n2;
		Screen.screenHeight = n3;
		for (int i = 0; i < mapEventTriggers[n].length; i++) {
			drawSprite(graphics, 0, mapEventTriggers[n][i][0], mapEventTriggers[n][i][1], mapEventTriggers[n][i][2], mapEventTriggers[n][i][3], mapEventTriggers[n][i][4], mapEventTriggers[n][i][5], mapEventTriggers[n][i][6]);
		}
		Screen.screenWidth = 176;
		Screen.screenHeight = 220;
		if (selectedIndex == 6) {
			for (int i = 0; i < 2; i++) {
				drawSprite(graphics, 25, 16 + i * 72, 120, 72, 64, 0, 0, i * 180);
			}
		}
	}

	public final void drawIcons(final Graphics graphics) {
		if (selectedIndex != 0) {
			return;
		}
		for (int i = 0; i < iconSpecs.length; i++) {
			final int n = iconSpecs[i][0] - MapManager.getCameraX();
			final int n2 = iconSpecs[i][1] - MapManager.getCameraY();
			if (n > -48 && n < screenWidth && n2 > -68 && n2 < screenHeight) {
				drawSprite(graphics, (Image) MapManager.spriteImages.elementAt(0), n, n2, iconSpecs[i][2], iconSpecs[i][3], iconSpecs[i][4], iconSpecs[i][5], iconSpecs[i][6]);
			}
		}
	}

	public final void drawMarkers(final Graphics graphics, final int mode) {
		for (int i = 0; i < npcTable.length; i++) {
			if (selectedIndex == npcTable[i][0]) {
				final int yOffset = npcTable[i][2] - sprites[0].y;
				// Mode 1 draws markers at or above the player's y and mode 2 draws those below, so
				// nearer figures overlap farther ones.
				if (mode == 1 && yOffset <= 0 || mode == 2 && yOffset > 0) {
					// Each animation frame sits 28 px lower in the source image.
					drawSprite(screenGraphics, 13, npcTable[i][1], npcTable[i][2], npcTable[i][3], npcTable[i][4], npcTable[i][5], npcTable[i][6] + animFrame3 * 28, 0);
				}
			}
		}
	}

	public final void drawTiles(final Graphics graphics) {
		for (int i = 0; i < eventScripts[selectedIndex].length; i++) {
			drawSprite(graphics, 14, eventScripts[selectedIndex][i][0], eventScripts[selectedIndex][i][1], eventScripts[selectedIndex][i][2], eventScripts[selectedIndex][i][3], eventScripts[selectedIndex][i][4], eventScripts[selectedIndex][i][5], 0);
		}
	}

	public final void drawSaveDialog(final Graphics graphics, final int xOffset, final int yOffset) {
		if (!busy) {
			return;
		}
		if (Screen.images[equipmentIndex + 3] == null) {
			loadSprite(equipmentIndex + 3);
		}
		setFontSize(graphics, 0);
		if (enemyHp < 9) {
			final int x = (screenWidth - Screen.images[3].getWidth()) / 2;
			final int x2 = (screenWidth - Screen.images[equipmentIndex + 3].getWidth()) / 2;
			drawSprite(graphics, 3, x + slideOffset, 1, screenWidth, screenHeight, 0, 0, 0);
			drawSprite(graphics, equipmentIndex + 3, x2 + slideOffset + 250, 1, screenWidth, screenHeight, 0, 0, 0);
		}
		drawBarRow(graphics, 7, 0, screenHeight - 62, 141);
		drawSprite(graphics, 26, boardLeft + xOffset, boardTop + yOffset, 9, 6, 0, 6, 0);
		if (aborted) {
			if (enemyAttack == 0) {
				// The slide moves a tenth of slideDistance per frame and ends on an exact match.
				// slideDistance must therefore be a multiple of 10; for example, 250 moves in
				// steps of 25.
				slideOffset -= slideDistance / 10;
			}
			else {
				slideOffset += slideDistance / 10;
			}
			if (slideOffset == -slideDistance || slideOffset == 0) {
				if (slideOffset == -slideDistance) {
					slideOffset = -slideDistance;
				}
				else {
					slideOffset = 0;
				}
				aborted = false;
				// Flips the slide direction for the next run.
				enemyAttack = 1 - enemyAttack;
				enemyHp = dialogLineIndex;
				showDialogLine(animationTimer);
			}
		}
		int n3 = 0;
		if (boardLeft2 == 0) {
			n3 = 5917745;
		}
		else if (boardLeft2 == 1) {
			n3 = 2192355;
		}
		// Splits the text into lines of alternating cellSize and cellSize - 1 characters, clamped
		// to the text's end.
		for (int j = 0; animationTick < currentText.length(); ++j) {
			dialogY2 = animationTick;
			animationTick += cellSize - j % 2;
			if (animationTick > currentText.length()) {
				animationTick = currentText.length();
			}
			resetClip();
			final int n4;
			// Only lines whose y falls in 169..208 are drawn, with each line 20 px below the
			// previous.
			if ((n4 = yOffset + dialogX2 + (j * 20 + (20 - TextMetrics.fontHeight) / 2)) >= 169 && n4 < 209) {
				final char char1 = currentText.charAt(dialogY2);
				// Skip a leading punctuation mark on the line
				for (int k = 0; k < TextMetrics.punctuationRanges.length; k++) {
					if (char1 >= TextMetrics.punctuationRanges[k][0] && char1 <= TextMetrics.punctuationRanges[k][1]) {
						++dialogY2;
					}
				}
				drawText(graphics, currentText.substring(dialogY2, animationTick), xOffset + bonus, n4, n3);
				if (animationTick + 1 == currentText.length()) {
					cursorX4 = 0;
				}
				// The first line is prefixed with the speaker label and a colon, drawn in red over
				// the same spot.
				if (dialogY2 == 0) {
					drawText(graphics, String.valueOf(String.valueOf(menuLabels[boardLeft2][enemyHp])) + "：", xOffset + bonus, n4, 16711680);
				}
			}
		}
		// Reset so the next frame lays the text out again from its start.
		animationTick = 0;
	}

	public final void updateBars() {
		// On stage 6, the first bar is moved 8 px when it sits at NPC row 4's x.
		if (selectedIndex == 6 && barX[0] == npcTable[4][1]) {
			barX[0] += 8;
		}
		for (int i = 0; i < 2; i++) {
			if (barVisible[i]) {
				int color = 16777215;
				if (i == 1) {
					color = 16766976;
				}
				drawSprite(screenGraphics, 26, barX[i], barY[i], 15, 14, 9 + i * 15, 0, 0);
				// The line shrinks as progress rises, from 10 px at 2 to 0 at 22. Progress then
				// wraps back to 2 after 24.
				fillRect2(barX[i] + 2 + barProgress[i] / 2, barY[i] + 5, 11 - barProgress[i] / 2, 1, color);
				if (barProgress[i] < 24) {
					barProgress[i]++;
				}
				else {
					barProgress[i] = 2;
				}
			}
		}
	}

	/**
	 * Two end pieces spaced by spacing, with count 16 px middle tiles starting 31 px in.
	 */
	public final void drawBarRow(final Graphics graphics, final int count, final int x, final int y, final int spacing) {
		for (int i = 0; i < 2; i++) {
			drawSprite(graphics, 17, x + i * spacing, y, 31 + i * 4, 62, 0 + i * 15, 0, 0);
		}
		for (int j = 0; j < count; j++) {
			drawSprite(graphics, 17, x + 31 + j * 16, y, 16, 62, 15, 0, 0);
		}
	}
}
