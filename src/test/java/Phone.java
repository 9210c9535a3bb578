import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in headless MicroEmulator and presses its keys, as a player would. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	private static GameScreen screen;

	/** The game's canvas, once the splash has handed over to it (the MIDlet starts once per JVM). */
	static GameScreen start() {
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

	static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			frames(1);
		}
	}

	static void frames(int n) {
		try {
			Thread.sleep(70L * n);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, holding it for the given number of frames. */
	static void hold(int key, int n) {
		screen.keyPressed(key);
		frames(n);
		screen.keyReleased(key);
		frames(2);
	}

	static void press(int key) {
		hold(key, 2);
	}

	static void waitForState(int state) {
		waitFor("gameState is " + state, () -> GameScreen.gameState == state);
	}
}
