import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cups and dice: after the shuffle the cup with the die wins, another cup loses. */
public class CupsTest {
	static int play(boolean pickTheDie) {
		Phone.waitFor("the start dialog", () -> GameScreen.dragging && GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the cups are shuffled", () -> GameScreen.cheatEnabled2 && GameScreen.targetCount <= 0 && GameScreen.bestScore == 0);
		int pick = pickTheDie ? GameScreen.answerIndex : (GameScreen.answerIndex + 1) % 3;
		while (GameScreen.gameCounter < pick) Phone.press(Phone.RIGHT);
		while (GameScreen.gameCounter > pick) Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the pick is taken", () -> GameScreen.answered);
		int result = GameScreen.menuPageIndex;
		Phone.waitForState(2);
		Phone.waitFor("back on the mode page", () -> GameScreen.dialogOpen == 3 && GameScreen.panelOpen);
		return result;
	}

	@Test
	public void theDieWinsAnotherCupLoses() {
		Phone.modeGame(1, 11);
		assertEquals("the level sets the swaps", 5, GameScreen.cursorIndex);
		assertEquals("win", 0, play(true));
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
		assertEquals("lose", 1, play(false));
	}
}
