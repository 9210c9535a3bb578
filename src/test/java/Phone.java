import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator and presses its keys, as a player would. */
final class Phone {
	/**
	 * The emulator's negative key codes for the arrows, fire and both soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static GameScreen screen;

	/** The game's canvas, once the splash has handed over to it (the MIDlet starts once per JVM). */
	static GameScreen start() {
		// The emulator starts only once per JVM, so later calls return the same canvas.
		if (screen == null) {
			Headless.main(new String[] { "--usesystemclassloader", "GMIDlet" });
			waitFor("the splash hands over to GameScreen", () -> current() instanceof GameScreen);
			screen = (GameScreen) current();
		}
		return screen;
	}

	static Object current() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void waitFor(String what, BooleanSupplier c) {
		// Allows 90 seconds and polls every 5 ms.
		long end = System.currentTimeMillis() + 90000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the game has begun n more frames (its loop sets loopStartTime as each begins), or has stopped. */
	static void frames(int n) {
		// Stops early once the loop has ended, since no further frame would come and the wait
		// would time out.
		for (int i = 0; i < n && GameScreen.running; i++) {
			long seen = GameScreen.loopStartTime;
			waitFor("the next frame", () -> GameScreen.loopStartTime != seen || !GameScreen.running);
		}
	}

	/** Presses and releases a key, holding it for the given number of game frames (two or more, so one whole frame sees it). */
	static void hold(int key, int n) {
		screen.keyPressed(key);
		frames(n);
		screen.keyReleased(key);
		// Two frames after the release let the game see the key up before the next press.
		frames(2);
	}

	static void press(int key) {
		// A plain press holds the key for three frames.
		hold(key, 3);
	}

	/** Moves the menu cursor (main or in-game menu) to the item. */
	static void menuItem(int item) {
		while (GameScreen.selectedItem > item) press(LEFT);
		while (GameScreen.selectedItem < item) press(RIGHT);
	}

	/** In the story: opens the in-game menu and chooses the item. */
	static void inGameMenu(int item) {
		press(RIGHT_SOFT);
		waitFor("the in-game menu opens", () -> GameScreen.menuState == 2);
		menuItem(item);
		press(FIRE);
		waitFor("the choice is taken", () -> !GameScreen.actionPending);
		// actionPending is cleared before the choice runs (a save writes its store first), so
		// wait for that frame to end.
		frames(1);
	}

	static void waitForState(int state) {
		waitFor("gameState is " + state, () -> GameScreen.gameState == state);
	}

	/** In the idiom game: once a puzzle is dealt, picks the missing character (right) or another one, as the keys do. */
	static void idiomPick(boolean right) {
		// Keys are taken only with no drop animation, no row shift and no pick result showing.
		BooleanSupplier takesKeys = () -> GameScreen.gameState == 8 && GameScreen.dropStep == 0 && !GameScreen.shifting && GameScreen.pickResult == 0;
		waitFor("the idiom game takes keys", takesKeys);
		// The condition is checked again after two frames, so the moves begin only once it has
		// lasted.
		frames(2);
		waitFor("the idiom game takes keys", takesKeys);
		int[] cell = idiomCell(right);
		int row = cell[0], col = cell[1];
		while (GameScreen.gridRow > row) press(UP);
		while (GameScreen.gridRow < row) press(DOWN);
		// The offset that puts column col under the blank. With targetSlot 1 and col 3, the offset
		// is 0.
		int offset = GameScreen.targetSlot + 2 - col;
		while (GameScreen.rowOffset > offset) press(LEFT);
		while (GameScreen.rowOffset < offset) press(RIGHT);
		press(FIRE);
	}

	/** The choice row and column that hold the missing character, or the first wrong one. */
	static int[] idiomCell(boolean right) {
		String key = TextMetrics.singleCharWords[GameScreen.currentIdiom / 4];
		for (int row = 1; row <= GameScreen.idiomChoiceCount; row++)
			for (int col = 0; col < 4; col++)
				if (GameScreen.idiomChars[row][col].equals(key) == right)
					return new int[] { row, col };
		throw new AssertionError("no such cell");
	}

	/** Holds a direction key until the condition holds or the hero stops moving (a wall). */
	static void walk(int key, BooleanSupplier until) {
		screen.keyPressed(key);
		long end = System.currentTimeMillis() + 20000;
		String last = "";
		int still = 0;
		// Eight frames with no change in hero, camera or map count as blocked by a wall. 20
		// seconds is the cap.
		while (!until.getAsBoolean() && still < 8 && System.currentTimeMillis() < end) {
			frames(1);
			// The camera and map are included, because the hero can stay put on screen while the
			// view scrolls.
			String now = screen.sprites[0].x + "," + screen.sprites[0].y + "," + MapManager.cameraX + "," + MapManager.cameraY + "," + GameScreen.mapIndex;
			still = now.equals(last) ? still + 1 : 0;
			last = now;
		}
		screen.keyReleased(key);
		frames(2);
	}

	/** From the start through the music prompt (left soft key: music on; right soft key: off) to the open main menu. */
	static GameScreen toMenu(boolean music) {
		start();
		waitForState(1);
		// The first soft key answers the music prompt; the left soft key then leaves the title.
		press(music ? LEFT_SOFT : RIGHT_SOFT);
		press(LEFT_SOFT);
		waitForState(2);
		waitFor("the menu panel opens", () -> GameScreen.panelOpen);
		return screen;
	}

	/** From the start: the music prompt (no music), the main menu's 开始, the intro skipped, the story. */
	static GameScreen newGame() {
		toMenu(false);
		// 开始 is the last main menu item.
		menuItem(GameScreen.mainMenuItems.length - 1);
		press(FIRE);
		waitFor("the intro page shows", () -> GameScreen.menuPage == 5);
		press(RIGHT_SOFT);
		waitForState(4);
		frames(3);
		return screen;
	}

	/** From the start to the 模式 page's minigame mode (0 idiom, 1 cups, 2 reversi, 3 zither). */
	static GameScreen modeGame(int mode, int state) {
		toMenu(false);
		// The minigames are unlocked at the story's end ("smllSave"), as after a finished story.
		GameScreen.modeUnlocked = true;
		menuItem(1);
		press(FIRE);
		waitFor("the mode page opens", () -> GameScreen.menuPage == 3);
		while (GameScreen.modeIndex != mode) press(DOWN);
		press(FIRE);
		waitForState(state);
		frames(3);
		return screen;
	}
}
