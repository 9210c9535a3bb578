/*
 * Plays the cups game from the mode page twice: once picking the cup with the die and once picking
 * another cup. It checks that cupsResult is 0, then 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Cups and dice: after the shuffle the cup with the die wins, another cup loses. */
public class CupsTest {
	static int play(boolean pickTheDie) {
		Phone.waitFor("the start dialog", () -> GameScreen.dialogShown && GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the cups are shuffled", () -> GameScreen.cupsLanded && GameScreen.swapsLeft <= 0 && GameScreen.shuffleDelay == 0);
		// (answerIndex + 1) % 3 is always one of the other two cups; if the answer is 2, the pick
		// is 0.
		int pick = pickTheDie ? GameScreen.answerIndex : (GameScreen.answerIndex + 1) % 3;
		while (GameScreen.selectedCup < pick) Phone.press(Phone.RIGHT);
		while (GameScreen.selectedCup > pick) Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the pick is taken", () -> GameScreen.answered);
		int result = GameScreen.cupsResult;
		Phone.waitForState(2);
		Phone.waitFor("back on the mode page", () -> GameScreen.menuPage == 3 && GameScreen.panelOpen);
		return result;
	}

	@Test
	public void theDieWinsAnotherCupLoses() {
		Phone.modeGame(1, 11);
		assertEquals("the level sets the swaps", 5, GameScreen.cupsLevel);
		assertEquals("win", 0, play(true));
		// Fire on the mode page starts the same game again, state 11.
		Phone.press(Phone.FIRE);
		Phone.waitForState(11);
		assertEquals("lose", 1, play(false));
	}
}
