import org.junit.Test;

public class ScratchTest {
	@Test
	public void explore() throws Exception {
		GameScreen g = Phone.newGame();
		Phone.press(Phone.FIRE);
		int guard = 0;
		while (GameScreen.gameState != 6 && guard++ < 3000) {
			int st = GameScreen.gameState;
			if (st == 7 || st == 8 || st == 11 || st == 14) { Phone.frames(10); System.out.println("minigame " + st + " at line " + GameScreen.animationTimer + " world " + GameScreen.worldIndex); g.undoMove(0); Phone.frames(5); continue; }
			if (st != 4) { Phone.frames(2); continue; }
			int w = GameScreen.worldIndex, s = GameScreen.fontHeight;
			if (s >= GameScreen.npcMoveScripts[w].length) { Phone.frames(5); continue; }
			int npc = GameScreen.npcMoveScripts[w][s][2];
			int[] row = GameScreen.npcTable[npc - 1];
			if (!GameScreen.busy && GameScreen.hitIndex != npc) {
				if (GameScreen.selectedIndex != row[0]) { MapManager.setCamera(0, 0); g.resetLevel(row[0]); g.loadMap(row[0]); g.loadMapData(row[0]); }
				g.placePlayer(0, row[1], row[2], 1); g.checkHitZones(0);
				System.out.println("step " + s + " world " + w + " npc " + npc + " map " + row[0] + " hit " + GameScreen.hitIndex + " line " + GameScreen.animationTimer);
			}
			Phone.press(Phone.FIRE);
		}
		System.out.println("state " + GameScreen.gameState + " unlocked " + GameScreen.dialogOpen2 + " guard " + guard);
		Phone.waitFor("menu", () -> GameScreen.gameState == 2);
		System.out.println("state " + GameScreen.gameState + " unlocked " + GameScreen.dialogOpen2);
	}
}
