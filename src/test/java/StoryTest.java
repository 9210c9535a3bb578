/*
 * Starts a new game in the tavern and dismisses the opening line. It walks into a wall, talks to
 * the first speaker and plays through the idiom cue by losing it, which must unlock the doors. It
 * then goes out to the town, checks that the camera follows, comes back through the door, and
 * pauses and resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game: walking, a wall, a talk, the first minigame cue, a door out to the town and back, and pause. */
public class StoryTest {
	@Test
	public void walkTalkAndGoThroughDoors() {
		GameScreen g = Phone.newGame();
		assertEquals("the story starts in the tavern", 4, GameScreen.mapIndex);
		assertTrue(GameScreen.currentText, GameScreen.busy && GameScreen.currentText.startsWith("唐伯虎寻思："));
		Phone.press(Phone.FIRE);

		Phone.walk(Phone.LEFT, () -> false);
		// Walking left with no target stops only when the hero stops moving, here at x 8.
		assertEquals("the room's wall stops him before the screen edge", 8, g.sprites[0].x);
		Phone.walk(Phone.DOWN, () -> g.sprites[0].y >= 120);
		Phone.walk(Phone.RIGHT, () -> GameScreen.hitIndex == 1);
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.currentText, GameScreen.busy && GameScreen.currentText.startsWith("祝枝山："));
		assertEquals(1, GameScreen.storyLine);

		for (int k = 0; k < 20 && GameScreen.gameState == 4; k++) Phone.press(Phone.FIRE);
		// By the time the cue state is entered, storyLine has already moved past the cue line, so
		// the cue line is storyLine - 1.
		Phone.waitForState(GameScreen.cueStates[0][0]);
		assertEquals("the cue fires at its line", GameScreen.cueLines[0][0], GameScreen.storyLine - 1);
		// Four wrong picks end the idiom round and return to the story, state 4.
		for (int k = 0; k < 4; k++) Phone.idiomPick(false);
		Phone.waitForState(4);
		assertTrue(GameScreen.currentText, GameScreen.currentText.startsWith("祝枝山："));
		assertTrue("the first cue opens the doors", GameScreen.doorsUnlocked);
		Phone.press(Phone.FIRE);

		Phone.walk(Phone.RIGHT, () -> g.sprites[0].x >= 80);
		Phone.walk(Phone.UP, () -> GameScreen.mapIndex == 0);
		assertEquals("out into the town", 0, GameScreen.mapIndex);
		// The town opens with the camera at x 128.
		assertEquals(128, MapManager.cameraX);
		Phone.walk(Phone.LEFT, () -> MapManager.cameraX < 120);
		// While the camera scrolls, the hero stays at the screen's centre x.
		assertTrue("the camera follows", MapManager.cameraX < 120 && g.sprites[0].x == GameScreen.screenWidth / 2);
		Phone.walk(Phone.RIGHT, () -> MapManager.cameraX == 128 && g.sprites[0].x >= 128);
		Phone.walk(Phone.UP, () -> GameScreen.mapIndex != 0);
		assertEquals("back into the tavern", 4, GameScreen.mapIndex);
		// Back through the door, the hero stands at y 16 in the tavern.
		assertEquals(16, g.sprites[0].y);

		// The left soft key pauses the game (state 5); pressing it again resumes it (state 4).
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(5);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(4);
	}
}
