/*
 * Starts the MIDlet in headless MicroEmulator. It polls every 100 ms for up to 30 s until the
 * displayed screen is a GameScreen, which shows that the splash handed over.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
	@Test
	public void splashHandsOverToGameScreen() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GMIDlet" });
		long end = System.currentTimeMillis() + 30000;
		Object cur = null;
		while (System.currentTimeMillis() < end) {
			cur = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (cur instanceof GameScreen) break;
			Thread.sleep(100);
		}
		// The message shows the last screen seen, so a timeout names the screen that never
		// changed.
		assertTrue("current: " + cur, cur instanceof GameScreen);
	}
}
