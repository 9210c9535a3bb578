import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 继续 with no save starts anew; 保存游戏 in the in-game menu, then 继续, puts the story back where it was, also after a round left mid-talk. */
public class SaveTest {
	/** Back at the main menu: 继续, and the story's first frames. */
	static void continueFromMenu() {
		Phone.waitForState(2);
		Phone.waitFor("the menu panel opens", () -> GameScreen.panelOpen);
		Phone.menuItem(5);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		Phone.frames(3);
	}

	@Test
	public void saveThenContinue() {
		GameScreen g = Phone.toMenu(false);
		Phone.menuItem(5);
		Phone.press(Phone.FIRE);
		// With no saved store, 继续 goes to the intro as a new game does.
		Phone.waitFor("with no save, 继续 shows the intro of a new game", () -> GameScreen.menuPage == 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		Phone.frames(3);
		// A new story opens in map 4 with an opening line showing.
		assertTrue("a new story", GameScreen.busy && !GameScreen.doorsUnlocked && GameScreen.mapIndex == 4);
		Phone.press(Phone.FIRE);

		// Story progress: talk to the first line of the script.
		Phone.walk(Phone.LEFT, () -> g.sprites[0].x <= 24);
		Phone.walk(Phone.DOWN, () -> GameScreen.hitIndex == 1);
		for (int k = 0; k < 20 && GameScreen.gameState == 4; k++) Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		// Four wrong picks end the idiom round.
		for (int k = 0; k < 4; k++) Phone.idiomPick(false);
		Phone.waitForState(4);
		Phone.press(Phone.FIRE);
		Phone.walk(Phone.RIGHT, () -> g.sprites[0].x >= 60);
		// The position after the round is what the save must restore.
		int x = g.sprites[0].x, y = g.sprites[0].y, line = GameScreen.storyLine;

		// Item 2 of the in-game menu saves, then shows a system notice.
		Phone.inGameMenu(2);
		assertTrue(GameScreen.currentText, GameScreen.currentText.startsWith("系统提示："));
		Phone.press(Phone.FIRE);
		// Moves away so that a restored position differs from the current one.
		Phone.walk(Phone.UP, () -> g.sprites[0].y <= y - 40);
		// Item 0 of the in-game menu returns to the main menu.
		Phone.inGameMenu(0);
		continueFromMenu();
		assertEquals(4, GameScreen.mapIndex);
		assertEquals(x, g.sprites[0].x);
		assertEquals(y, g.sprites[0].y);
		assertEquals(line, GameScreen.storyLine);
		assertTrue("the doors stay open", GameScreen.doorsUnlocked);
		assertFalse("no opening line on a continued game", GameScreen.busy);

		// A round left by its own menu's 返回菜单, mid-talk, leaves no line for the next 继续.
		for (int k = 0; k < 20 && GameScreen.gameState == 4; k++) Phone.press(Phone.FIRE);
		Phone.waitForState(8);
		// Opens the idiom round's own menu; its item 0 returns to the main menu mid-talk.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the round's menu opens", () -> GameScreen.menuPage != 0);
		Phone.menuItem(0);
		Phone.press(Phone.FIRE);
		continueFromMenu();
		assertFalse("no line left from the round", GameScreen.busy);
	}
}
