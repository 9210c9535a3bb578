/*
 * Turns music on at the prompt and checks track 0 on the title and track 1 in the story. It checks
 * that hiding the canvas pauses the game and the player, and that resuming restarts track 1. It
 * then checks that switching music off on the music page releases the player, and that the menu
 * afterwards plays nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music: the title track, the story's track, pause (the canvas hidden) and resume, and music switched off. */
public class MusicTest {
	static void playing(int track) {
		// A track counts as playing only when the player exists and reports STARTED.
		Phone.waitFor("track " + track + " plays", () -> GameScreen.currentMusic == track && GameScreen.musicPlayer != null && GameScreen.musicPlayer.getState() == Player.STARTED);
	}

	@Test
	public void tracksPauseAndOff() {
		GameScreen g = Phone.toMenu(true);
		playing(0);
		Phone.menuItem(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the intro page shows", () -> GameScreen.menuPage == 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		playing(1);

		Phone.press(Phone.FIRE);
		// Fire dismisses the story's opening line; calling hideNotify directly stands for the
		// phone hiding the canvas.
		g.hideNotify();
		Phone.waitForState(5);
		Phone.waitFor("the pause stops the music", () -> GameScreen.musicPlayer.getState() != Player.STARTED);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForState(4);
		playing(1);

		Phone.inGameMenu(1);
		Phone.waitFor("the music page opens", () -> GameScreen.menuPage == 4);
		Phone.press(Phone.FIRE);
		// Item 1 of the in-game menu opens the music page, where fire turns music off.
		Phone.waitFor("music off releases the player", () -> GameScreen.musicPlayer == null);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.menuItem(0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
		Phone.frames(10);
		assertNull("with music off the menu plays nothing", GameScreen.musicPlayer);
		// musicTrack stays at 0 even though nothing plays.
		assertEquals(0, GameScreen.musicTrack);
	}
}
