/*
 * Plays reversi as the first colour. It checks that a move bracketing nothing is refused and that
 * a legal move flips a disc and gets the computer's answer. It then sets up a board where the
 * player must pass, and checks the final count and the loss result before the game returns to the
 * mode page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reversi: legal and illegal moves, the computer's answer, a pass and the final count. */
public class ReversiTest {
	/**
	 * The cursor is in pixels: column (x - 16) / 18 and row (y - 37) / 18, so x 52 is column 2.
	 */
	static void cursorTo(int x, int y) {
		while ((GameScreen.reversiCursorX - 16) / 18 < x) Phone.press(Phone.RIGHT);
		while ((GameScreen.reversiCursorX - 16) / 18 > x) Phone.press(Phone.LEFT);
		while ((GameScreen.reversiCursorY - 37) / 18 < y) Phone.press(Phone.DOWN);
		while ((GameScreen.reversiCursorY - 37) / 18 > y) Phone.press(Phone.UP);
	}

	static void humanToMove() {
		// The player moves only after the flip animation ends and no dialog is shown.
		Phone.waitFor("the player's turn", () -> GameScreen.currentPlayer == GameScreen.humanColor && GameScreen.flipTimer == 0 && !GameScreen.dialogShown);
	}

	@Test
	public void movesPassAndCount() {
		GameScreen g = Phone.modeGame(2, 7);
		Phone.waitFor("the colour choice", () -> GameScreen.dialogShown && GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		int human = GameScreen.humanColor, computer = GameScreen.computerColor;
		assertEquals(1, human);
		humanToMove();

		cursorTo(2, 2);
		Phone.press(Phone.FIRE);
		// A refused move leaves the cell empty and the turn unchanged.
		assertEquals("an empty cell that brackets nothing is refused", 0, GameScreen.board[2][2]);
		assertEquals(human, GameScreen.currentPlayer);

		// (5, 3) brackets (4, 3), which must turn to the player's colour.
		cursorTo(5, 3);
		Phone.press(Phone.FIRE);
		assertEquals(human, GameScreen.board[5][3]);
		Phone.waitFor("the bracketed disc flips", () -> GameScreen.board[4][3] == human);
		humanToMove();
		assertEquals("the computer answered", computer, GameScreen.board[GameScreen.lastMoveX][GameScreen.lastMoveY]);
		// From 2 to 2, the player's move gives 4 to 1; the computer places one disc and flips one,
		// so the count is 3 to 3.
		assertEquals("its move flipped one disc", 3, GameScreen.discCounts[human - 1]);
		assertEquals(3, GameScreen.discCounts[computer - 1]);

		// A position where the player cannot move and the computer has one move left.
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				GameScreen.board[x][y] = 0;
		// With only these two discs, the player has nothing to bracket, and the computer can take
		// (2, 0) and flip (1, 0).
		GameScreen.board[0][0] = computer;
		GameScreen.board[1][0] = human;
		// After setting the board by hand, the test calls evaluateBoard(computer) and expects the
		// player's pass dialog (type 1).
		g.evaluateBoard(computer);
		Phone.waitFor("the player passes", () -> GameScreen.dialogShown && GameScreen.dialogType == 1);
		Phone.waitFor("the pass dialog opens", () -> GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the computer takes its last move", () -> GameScreen.board[2][0] == computer && GameScreen.board[1][0] == computer);
		// After the computer's move, either the end count or another pass dialog can come first;
		// the loop confirms passes until gameOver.
		Phone.waitFor("the end count", () -> GameScreen.gameOver && GameScreen.dialogType == 2 || GameScreen.dialogShown && GameScreen.dialogType == 1);
		while (!GameScreen.gameOver) {
			Phone.waitFor("the pass dialog opens", () -> GameScreen.dialogOpened);
			Phone.press(Phone.FIRE);
			Phone.frames(5);
		}
		assertEquals(2, GameScreen.dialogType);
		// The computer ends with (0, 0), (1, 0) and (2, 0), so the count is 0 to 3.
		assertEquals(0, GameScreen.discCounts[human - 1]);
		assertEquals(3, GameScreen.discCounts[computer - 1]);
		Phone.waitFor("the count dialog opens", () -> GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		// Dialog type 3 with reversiResult 1 is the loss.
		assertTrue("a loss", GameScreen.dialogType == 3 && GameScreen.reversiResult == 1);
		Phone.waitFor("the result dialog opens", () -> GameScreen.dialogOpened);
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
		assertEquals(3, GameScreen.menuPage);
	}
}
