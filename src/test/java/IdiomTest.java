/*
 * Enters the idiom game and checks the dealt puzzle against the TextMetrics tables. It then makes
 * one wrong pick and right picks until seven are solved, and expects result 0 and a return to the
 * mode page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The idiom game: the dealt puzzle, a right and a wrong pick, and seven solved winning. */
public class IdiomTest {
	@Test
	public void dealPickAndWin() {
		Phone.modeGame(0, 8);
		String idiom = TextMetrics.idioms[GameScreen.currentIdiom];
		// Idioms come in groups of four, so the group is currentIdiom / 4; idiom 9 is group 2,
		// whose key is 天.
		String key = TextMetrics.singleCharWords[GameScreen.currentIdiom / 4];
		assertEquals("the blank is the group's key character", key, idiom.substring(GameScreen.targetSlot, GameScreen.targetSlot + 1));
		for (int k = 0; k < 4; k++)
			assertEquals(k == GameScreen.targetSlot ? "" : idiom.substring(k, k + 1), GameScreen.idiomChars[0][k]);
		int answerRows = 0;
		for (int row = 1; row <= GameScreen.idiomChoiceCount; row++) {
			String choice = String.join("", GameScreen.idiomChars[row]);
			if (choice.contains(key)) {
				answerRows++;
				// indexOf / 4 gives the choice's group, which must match the puzzle's group
				// without being the puzzle itself.
				assertTrue("the answer row is another idiom of the group", !choice.equals(idiom) && java.util.Arrays.asList(TextMetrics.idioms).indexOf(choice) / 4 == GameScreen.currentIdiom / 4);
			}
		}
		assertEquals(1, answerRows);

		Phone.idiomPick(false);
		Phone.waitFor("the wrong pick is tallied", () -> GameScreen.idiomsMissed == 1);
		assertEquals(0, GameScreen.idiomsSolved);
		while (GameScreen.idiomsSolved < 7) {
			int solved = GameScreen.idiomsSolved;
			Phone.idiomPick(true);
			// roundOver also ends the wait, for a last pick that ends the round.
			Phone.waitFor("the right pick is tallied", () -> GameScreen.idiomsSolved == solved + 1 || GameScreen.roundOver);
		}
		assertEquals(0, GameScreen.resultIndex);
		Phone.waitForState(2);
		assertEquals("back to the mode page", 3, GameScreen.menuPage);
	}
}
