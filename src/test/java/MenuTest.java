/*
 * Walks the main menu with music off. It sets the volume on the music page, opens the about and
 * help pages and scrolls help. It then checks that 模式 stays locked and that 退出 destroys the MIDlet
 * and stops the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Title prompt, main menu, the music, about and help pages, the locked 模式 page, and 退出. */
public class MenuTest {
	@Test
	public void titleMenuPagesAndExit() {
		Phone.toMenu(false);
		assertFalse("the right soft key at the prompt leaves music off", GameScreen.musicEnabled);
		assertEquals("开始", GameScreen.mainMenuItems[GameScreen.selectedItem]);

		Phone.menuItem(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the music page opens", () -> GameScreen.menuPage == 4);
		Phone.press(Phone.RIGHT);
		// Volume moves in steps of 10; one right press set it to 80 here.
		assertEquals("with no player made yet, one press is one step", 80, GameScreen.volume);
		while (GameScreen.volume > 0) Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		assertEquals(10, GameScreen.volume);
		assertTrue("volume 10 turns music on", GameScreen.musicEnabled);
		Phone.press(Phone.LEFT);
		assertFalse("volume 0 turns music off", GameScreen.musicEnabled);
		Phone.press(Phone.FIRE);
		assertTrue("fire toggles music", GameScreen.musicEnabled);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuPage);

		Phone.menuItem(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the about page opens", () -> GameScreen.menuPage == 2 && GameScreen.infoMode == 1);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuPage);

		Phone.menuItem(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the help page opens", () -> GameScreen.menuPage == 2 && GameScreen.infoMode == 0);
		Phone.frames(2);
		Phone.hold(Phone.DOWN, 3);
		// Holding the key for three frames must move the help text by at least one line.
		assertTrue("held down scrolls", GameScreen.scrollLine > 0);
		Phone.hold(Phone.UP, 10);
		assertEquals(0, GameScreen.scrollLine);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, GameScreen.menuPage);

		Phone.menuItem(1);
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		// After ten frames the menu must still be on page 0, so the press opened nothing.
		assertEquals("模式 stays shut until the story unlocks it", 0, GameScreen.menuPage);

		Phone.menuItem(0);
		assertEquals("退出", GameScreen.mainMenuItems[GameScreen.selectedItem]);
		Phone.press(Phone.FIRE);
		// The emulator no longer reports a GMIDlet once the MIDlet is destroyed; running must then
		// be false too.
		Phone.waitFor("the MIDlet is destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet));
		assertFalse(GameScreen.running);
	}
}
