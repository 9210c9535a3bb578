import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The zither: the right string's key held through a note completes it, a wrong key does not, five holds win, and each round counts its own. */
public class ZitherTest {
	/** The next note on a playable string (keys 1..5) that is at the line. */
	static int noteAtLine() {
		int[] found = { -1 };
		Phone.waitFor("a note reaches the line", () -> {
			for (int i = 0; i < GameScreen.noteTiles.length; i++) {
				int[] t = GameScreen.noteTiles[i];
				// t[5] 1 means live, t[2] below 5 is a playable lane, and t[4] 0 means not yet
				// held. t[0] must lie between 2 px before and 6 px past the line.
				if (t[5] == 1 && t[2] < 5 && t[4] == 0 && t[0] > GameScreen.hitLineX - 2 && t[0] < GameScreen.hitLineX + 6) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Holds the string of the next note at the line until the hold completes. */
	static void holdNote(GameScreen g) {
		int note = noteAtLine();
		int lane = GameScreen.noteTiles[note][2];
		// Lane n is played with key n + 1.
		g.keyPressed(Canvas.KEY_NUM1 + lane);
		// The wait also ends if the note leaves play before the hold completes.
		Phone.waitFor("the hold completes", () -> GameScreen.holdCompleted || GameScreen.noteTiles[note][5] == 0);
		g.keyReleased(Canvas.KEY_NUM1 + lane);
	}

	@Test
	public void fiveHoldsWinAndTheNextRoundStartsFromNone() {
		GameScreen g = Phone.modeGame(3, 14);
		holdNote(g);
		assertEquals("one note completed", 1, GameScreen.completedHolds);
		assertEquals("the hand shows the done pose", 5, g.sprites[2].sequence);

		int next = noteAtLine();
		// (lane + 1) % 5 is always a different playable string.
		int wrong = (GameScreen.noteTiles[next][2] + 1) % 5;
		g.keyPressed(Canvas.KEY_NUM1 + wrong);
		Phone.frames(4);
		assertFalse("a wrong string plays nothing", GameScreen.holdingTile);
		assertEquals(0, GameScreen.noteTiles[next][4]);
		g.keyReleased(Canvas.KEY_NUM1 + wrong);
		assertEquals(1, GameScreen.completedHolds);

		while (GameScreen.completedHolds < 5) holdNote(g);
		Phone.waitFor("the song ends", () -> GameScreen.roundOver);
		assertEquals("five notes win", 0, GameScreen.resultIndex);
		Phone.waitForState(2);
		assertEquals(3, GameScreen.menuPage);

		// FIRE on the mode page starts the zither again; this round is left with no keys held.
		Phone.press(Phone.FIRE);
		Phone.waitForState(14);
		Phone.waitFor("the second song ends", () -> GameScreen.roundOver);
		assertEquals("a round with no string held loses", 1, GameScreen.resultIndex);
	}
}
