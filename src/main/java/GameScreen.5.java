import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameScreen
  extends Canvas
  implements Runnable, PlayerListener
{
	public static int SCREEN_W, SCREEN_H;
	public static long frameStartTime;
	public static boolean isRunning;
	public static int gameState;
	public static int counter;
	public static int stateTicks;
	public static int keyCode;
	public static int selectedIndex;
	public static int pageIndex;
	public static int dialogIndex;
	public static boolean grounded;
	public static int animFrame3;
	public static int battleScore;
	public static int frameTicks;
	public static int[][] tileMap;
	public static Graphics screenGraphics;
	public TrackCursor[] sprites;
	public TrackCursor[] enemies;
	public static int boardLeft2;
	public static int dialogLineIndex;
	public static int dialogIndex2;
	public static final int cellSize = 160 / TextMetrics.charWidth;
	public static int baseY = 11;
	public static int bonus;
	public static int dialogX2;
	public static int boardLeft;
	public static int boardTop;
	public static int boardTop2;
	public static int blinkCounter2;
	public static int blinkCounter;
	public static int animFrame2;
	public static int animFrame;
	public static int menuActive;
	public static boolean cursorEnabled;
	public static boolean can_enter_door2;
	public static boolean[] flags;
	public static int hitIndex;
	public static int[] barWidth;
	public static int[] barX;
	public static int[] depths;
	public static int[] barY;
	public static int mapOffsetStep = 0;
	
	public static boolean busy;

	public static boolean aborted; 

	public static int hpDelta1;
	public static int enemyAttack;
	public static int slideOffset;
	public static int slideDistance;
	public static int columnCount;
	public static int equipmentIndex;

public static int captureCount;



/**
 * One cue per capture step, parallel to chessWinPositions. Row lengths must match
 * applyPhaseEvent's cases.
 */
public static final int[][] chessBoardCells = {
		{ 8, 8, 11, 11, 11, 14, 14, 7, 7, 11, 11, 14, 7, 8, 14, 8 }, 
		{ 8, 8, 11, 11, 11, 7, 14, 14, 7, 11, 11, 7, 8 }
};
	   public static int worldIndex;

	   public static int[][] chessWinPositions = {
		 { 5, 6, 19, 21, 23, 33, 44, 53, 64, 81, 83, 89, 94, 111, 114, 125 }, 
		 { 5, 6, 19, 21, 23, 32, 42, 48, 56, 74, 77, 90, 100 } 	 
	   }; 
	   /**
	    * Rows by direction 0..3 (up, down, left, right), each {dy0, dx0, dy1, dx1} in tiles.
	    */
	   public static int[][] offsetTable = 
	   { 
		  { 0, 0, 0, 1 }, 
		  { 1, 0, 1, 1 }, 
		  { 0, 0, 1, 0 }, 
		  { 0, 1, 1, 1 } 
		};
	   public static final int[][] itemStats = { new int[0], { 0, 8, 8, 11, 2 }, 
		    { 0, 8, 5, 9, 3 }, 
		    { 8, 0, 8, 5, 1 }, 
		    { 8, 8, 8, 9, 1 }, 
		    { 0, 0, 2, 3, 1 },  
		    { 4, 5, 6, 7, 1 } 
		  };
	   public static int[][] history;
	   public static boolean dialogOpen2;
	   public static int dialogId;
	   public static int dialogX;
	   public static int dialogY;
	   public static int dialogHeight;
	   
	   public static boolean actionPending;

		public static int idleTicks;
public static int resultIndex;
public static int bannerY;
public static int bannerX;
public static int aiLevel;
public static int cursorIndex;
public static int cursorRow;
public static boolean confirmExit;

public final void updateFrame()
{
  if (confirmExit) return;
  battleScore++;
  if (battleScore == 5)
  {
    // animFrame3 toggles every fifth call.
    if (animFrame3 == 0) animFrame3 = 1; else { animFrame3 = 0; }
    battleScore = 0; }
  if (sprites[0].ended)
    sprites[0].rewind();
  if (blinkCounter2 >= 2)
  {
    boardTop += boardTop2;
    // The turn points are SCREEN_H - 23 and SCREEN_H - 22. Restarting blinkCounter2 gives a
    // two-call pause.
    if ((boardTop == SCREEN_H - 62 + 39) || (boardTop == SCREEN_H - 62 + 40))
    {
      boardTop2 = (-boardTop2);
      blinkCounter2 = 0;
    }
  }
  else
  {
    blinkCounter2++;
  }
  if (!flags[1])
  {
    if ((selectedIndex == 2) || (selectedIndex == 4) || (selectedIndex == 5))
        for (int i = 0; i < eventScripts[selectedIndex].length; i++)
          if (randomInRange(0, 100) > 98)
          {
        	  flags[1] = true;
            barWidth[1] = 2;
            barX[1] = eventScripts[selectedIndex][i][0];
            barY[1] = (eventScripts[selectedIndex][i][1] - 15);
            // Lifetime in calls; flags[1] clears at 0.
            depths[1] = randomInRange(20, 100);
          }
  }
  else
  {
    depths[1] -= 1;
    if (depths[1] <= 0) {
    	flags[1] = false;
    }
  }
}

public final void drawRankings(int group)
{
  moveEnemies(selectedIndex);
  if (group == 0)
  {
    // sort entries by their y value
    int[] aux = new int[2];
    // Sorts rows by screen y so lower sprites are updated, and drawn, later. Each row is {index,
    // y}, hence two aux slots.
    for (int i = 0; i < history.length; i++)
      for (int j = i; j < history.length; j++)
        if (history[i][1] > history[j][1])
        {
          for (int k = 0; k < aux.length; k++)
          {
            aux[k] = history[j][k];
            history[j][k] = history[i][k];
            history[i][k] = aux[k];
          }
        }
    for (int i = 0; i < 2; i++)
    {
      drawSpritePart(screenGraphics, 32, 143 + i * 59 - Camera.cameraX, 184 - Camera.cameraY, 17, 28, 0, animFrame3 * 30, 0);
    }
    drawSpritePart(screenGraphics, 32, 272 - Camera.cameraX, 76 - Camera.cameraY, 16, 28, 19, animFrame3 * 30, 0);
    	for (int i = 0; i < history.length; i++) {
        if (history[i][0] == history.length - 1) {
          sprites[0].update();
        } else if (doorTable[history[i][0]][7] == 1) {
          enemies[history[i][0]].update();
        }
      }
  }
  else
  {
    sprites[0].update();
  }
}


public final void moveEnemies(int i)
{
  // Only map 0 has roaming enemies. i is reused below as the loop index.
  switch (i)
  {
  case 0: 
    break;
  default: 
    return;
  }
  if (confirmExit) { return;
  }
  // The last history row always holds the player, so drawRankings sorts player and enemies
  // together.
  history[(history.length - 1)][0] = (history.length - 1);
  history[(history.length - 1)][1] = sprites[0].y;
  for (i = 0; i < doorTable.length; i++)
  {
    int oldX = doorTable[i][0];int oldY = doorTable[i][1];
    int multX = 0;int multY = 0;
    switch (enemies[i].group)
    {
    case 4: 
      doorTable[i][1]--;
      multX = 4;multY = 16;
      break;
    case 5: 
      doorTable[i][1]++;
      multX = 4;multY = 24;
      break;
    case 6: 
      doorTable[i][0]--;
      multX = 0;multY = 24;
      break;
    case 7: 
      doorTable[i][0]++;
      multX = 8;multY = 24;
      break;
    }
    // 304 x 352 are the same bounds movePlayer gives the camera. An enemy leaving them is put back
    // and given a random walking group 4..7.
    if ((doorTable[i][0] <= 0) || 
      (doorTable[i][0] + doorTable[i][2] + 8 >= 
      304) || 
      (doorTable[i][1] <= 0) || 
      (doorTable[i][1] + doorTable[i][3] + 8 >= 
      352))
    {
      doorTable[i][0] = oldX;
      doorTable[i][1] = oldY;
      enemies[i].setGroup(randomInRange(4, 7));
    }
    for (int j = 0; j < 2; j++)
    {
      // Row group % 4 matches checkTileCollision's dir: groups 4..7 give rows 0..3. Any tile of 1
      // or more blocks an enemy.
      if (tileMap[((doorTable[i][1] + multY) / 8 + offsetTable[(enemies[i].group % 4)][(j * 2)])][((doorTable[i][0] + multX) / 8 + offsetTable[(enemies[i].group % 4)][(j * 2 + 1)])] >= 1)
      {
        doorTable[i][0] = oldX;
        doorTable[i][1] = oldY;
        enemies[i].setGroup(randomInRange(4, 7));
      }
    }
    enemies[i].x = (doorTable[i][0] - Camera.cameraX);
    enemies[i].y = (doorTable[i][1] - Camera.cameraY);
    history[i][0] = i;
    history[i][1] = (doorTable[i][1] - Camera.cameraY);
    // These counters change only when an animation ends. [5] counts walk cycles left and [6] idle
    // cycles. When walking runs out, the enemy stands (group % 4) for 4 * randomInRange(0, 10)
    // cycles.
    if (enemies[i].ended)
    {
      enemies[i].rewind();
      if (doorTable[i][5] == 0) {
        if (doorTable[i][6] == 0)
        {
          enemies[i].setGroup(randomInRange(4, 7));
          doorTable[i][5] = randomInRange(0, 10);
        }
        else
        {
          doorTable[i][6]--;
        }
      } else {
        doorTable[i][5]--;
        if (doorTable[i][5] == 0)
        {
          doorTable[i][6] = (4 * randomInRange(0, 10));
          enemies[i].setGroup(enemies[i].group % 4);
        }
      }
    }
  }
}

/**
 * The parameters shadow the statics. World 0 has steps 0..15 and world 1 steps 0..12, matching the
 * row lengths of chessBoardCells and chessWinPositions.
 */
public static final void applyPhaseEvent(int worldIndex, int captureCount)
{
  switch (worldIndex)
  {
	case 0:
    switch (captureCount)
    {
    case 0: 
      cursorEnabled = true;
      aiLevel = 2;
      bannerY = 1;
      bannerX = 9;
      break;
    case 1: 
      bannerY = 2;
      bannerX = 9;
      break;
    case 2: 
      cursorIndex = 0;
      break;
    case 3: 
      cursorIndex = 1;
      break;
    case 4: 
      cursorIndex = 2;
      break;
    case 5: 
      cursorRow = 0;
      break;
    case 6: 
      cursorRow = 1;
      break;
    case 7: 
      aiLevel = 1;
      break;
    case 8: 
      aiLevel = 2;
      break;
    case 9: 
      cursorIndex = 3;
      break;
    case 10: 
      cursorIndex = 4;
      break;
    case 11: 
      cursorRow = 2;
      break;
    case 12: 
      aiLevel = 2;
      break;
    case 13: 
      bannerY = 4;
      bannerX = 5;
      break;
    case 14: 
      cursorRow = 3;
      break;
    case 15: 
      bannerY = 4;
      bannerX = 4;
    }
    break;
  case 1: 
    switch (captureCount)
    {
    case 0: 
      break;
    case 1: 
      break;
    case 2: 
      break;
    case 3: 
      break;
    case 4: 
      break;
    case 5: 
      aiLevel = 1;
      break;
    case 6: 
      cursorRow = 0;
      break;
    case 7: 
      cursorRow = 1;
      break;
    case 8: 
      aiLevel = 2;
      break;
    case 9: 
      cursorIndex = 3;
      break;
    case 10: 
      cursorIndex = 4;
      break;
    case 11: 
      aiLevel = 2;
      break;
    case 12: 
      bannerY = 4;
      bannerX = 5;
    }
    break;
  }
}



public final void setGroup(int i, int x, int y, int group)
{
  sprites[i].x = x;
  sprites[i].y = y;
  sprites[i].setGroup(group);
  if (i == 0) {
    // Standing group 0..3 becomes direction 1..4.
    dialogIndex = (group + 1);
  }
}

public final void movePlayer(int i, int dir)

{
  if (dir == 0) return;
  int group = 0;
  int spriteOriginX = sprites[i].x;
  int spriteOriginY = sprites[i].y;
  int cameraOriginX = Camera.cameraX;
  int cameraOriginY = Camera.cameraY;
  int multX = 0;
  int multY = 0;
  switch (dir)
  {
  case 1: 
    // The camera scrolls instead of the sprite while the player is past mid-screen and the camera
    // can still move. Down and right scroll only on map 0.
    if ((sprites[i].y <= SCREEN_H / 2) && (Camera.cameraY > 0)) {
      Camera.cameraY -= 4;
      Camera.setCamera(Camera.cameraX, Camera.cameraY);
    } else if (sprites[i].y > 0) {
      sprites[i].y -= 4;
    }
    multX = 0;multY = 16;
    group = 4;
    break;
  case 2: 
    if ((sprites[i].y >= SCREEN_H / 2) && 
      (selectedIndex == 0) && 
      (Camera.cameraY < 352 - SCREEN_H))
    {
      Camera.cameraY += 4;
      Camera.setCamera(Camera.cameraX, Camera.cameraY);
    }
    else if (sprites[i].y < SCREEN_H - 32) {
      sprites[i].y += 4;
    }
    multX = 0;multY = 24;
    group = 5;
    break;
  case 3: 
    if ((sprites[i].x <= SCREEN_W / 2) && (Camera.cameraX > 0)) {
      Camera.cameraX -= 4;
      Camera.setCamera(Camera.cameraX, Camera.cameraY);
    } else if (sprites[i].x > 0) {
      sprites[i].x -= 4;
      
    }
    multX = 0;multY = 16;
    group = 6;
    break;
  case 4: 
    if ((sprites[i].x >= SCREEN_W / 2) && (selectedIndex == 0) && (Camera.cameraX < 304 - SCREEN_W))
    {
      Camera.cameraX += 4;
      Camera.setCamera(Camera.cameraX, Camera.cameraY);
    }
    else if (sprites[i].x < SCREEN_W - 16) {
      sprites[i].x += 4;
    }
    multX = 4;multY = 16;
    group = 7;
  }
  // Walking groups are 4..7, i.e. dir + 3. The animation restarts only when the direction changes.
  if (dir != sprites[i].group - 3)
  {
    sprites[i].setGroup(group);
    sprites[i].currentFrame++;
  }
  if (checkTileCollision(dir - 1, multX, multY) == 1)
  {
    sprites[i].x = spriteOriginX;
    sprites[i].y = spriteOriginY;
    Camera.setCamera(cameraOriginX, cameraOriginY);
  }
  else if (checkTileCollision(dir - 1, multX, multY) == 3)
  {
    sprites[i].x = spriteOriginX;
    sprites[i].y = spriteOriginY;
    Camera.setCamera(cameraOriginX, cameraOriginY);
    busy = true;
    showDialogLine(253);
    // Keeps the shown line so updateSequence can detect a change.
    hpDelta1 = dialogLineIndex;
    equipmentIndex = dialogLineIndex;
  }
  else if (checkTileCollision(dir - 1, multX, multY) == 2)
  {
    if ((grounded) && (cursorEnabled))
    {
      // && binds tighter than ||. Map 0 always accepts the door. Maps 2 and 4 also need a door
      // tile 12 px further down, and maps 1, 3, 5 and 6 one 12 px further up.
      if ((selectedIndex == 0) || ((selectedIndex == 2) || (selectedIndex == 4)) && 
        (checkTileCollision(dir - 1, multX, multY + 12) == 2) || (
        ((selectedIndex == 1) || (selectedIndex == 3) || (selectedIndex == 5) || (selectedIndex == 6)) && 
        (checkTileCollision(dir - 1, multX, multY - 12) == 2)))
      {
        grounded = false;
        can_enter_door2 = false;
        flags[0] = false;
        flags[1] = false;
        hitIndex = 0;
        barWidth[0] = 2;
        resetMoveDir(0, dialogIndex);
        keyCode = 0;
        int stageType = 0;if (selectedIndex == 0) {
          // On map 0 the door tile value picks the stage, e.g. tile 3 gives stage 2. From any
          // other map stageType stays 0, which returns to map 0.
          stageType = mapOffsetStep - 1;
        }
        if (stageType == 0)
        {
          // itemStats[selectedIndex] holds {cameraX, cameraY, playerX, playerY, group} in 16 px
          // units. From map 1, {0, 8, 8, 11, 2} puts the camera at (0, 128) and the player at
          // (128, 176) with group 2.
          Camera.setCamera(itemStats[selectedIndex][0] * 16, itemStats[selectedIndex][1] * 16);
          setGroup(0, itemStats[selectedIndex][2] * 16, itemStats[selectedIndex][3] * 16, itemStats[selectedIndex][4]);
        }
        else if ((stageType == 2) || (stageType == 4))
        {
          Camera.setCamera(0, 0);
          // Halving, then / 16 * 16, snaps to the 16 px grid, e.g. SCREEN_W 176 gives 80.
          setGroup(0, SCREEN_W / 2 / 16 * 16, 16, 1);
        }
        else
        {
          Camera.setCamera(0, 0);
          setGroup(0, SCREEN_W / 2 / 16 * 16, SCREEN_H - 32, 0);
        }
        resetLevel(stageType);
        setStageMusic(stageType);
        setupStage(stageType);
      }
    }
    else if (selectedIndex == 0)
    {
      // On map 0 a door that cannot be entered blocks like a wall; on other maps the step stands.
      sprites[i].x = spriteOriginX;
      sprites[i].y = spriteOriginY;
      Camera.setCamera(cameraOriginX, cameraOriginY);
    }
  }
  else
  {
    // grounded is set only by a step that touches no special tile, so a door fires again only
    // after the player has stepped off it.
    grounded = true;
    can_enter_door2 = true;
  }
  checkHitZones(i);
}

public final void checkHitZones(int i)
{
  // flags[0] and hitIndex are cleared only if some NPC is on this map, and the first overlap wins.
  // The box is 32 px wide on map 4, 22 elsewhere, and 32 high. hitIndex is 1-based; 0 means none.
  for (int j = 0; j < npcTable.length; j++)
  {
    if (selectedIndex == npcTable[j][0])
    {
      flags[0] = false;
      hitIndex = 0;
      int offsetX = 0;if (selectedIndex == 4) {
        offsetX = 32;
      } else {
        offsetX = 22;
      }
      if ((sprites[i].x < npcTable[j][1] + offsetX) && 
        (sprites[i].x + offsetX > npcTable[j][1]) && 
        (sprites[i].y < npcTable[j][2] + 32) && 
        (sprites[i].y + 32 > npcTable[j][2]))
      {
    	  flags[0] = true;
        barX[0] = npcTable[j][1];
        barY[0] = (npcTable[j][2] - 15);
        hitIndex = (j + 1);
        return;
      }
    }
  }
}

public final void resetLevel(int i)
{
  // The old stage's sprites are released, and gc run, before the new ones load.
  for (int j = 4; j < 12; j++) {
    clearSprite(j);
  }
  clearSprite(13);
  clearSprite(25);
  clearSprite(29);
  clearSprite(30);clearSprite(31);clearSprite(32);
  System.gc();
  switch (i)
  {
  case 0: 
    showSprite(29);
    showSprite(30);
    showSprite(31);
    showSprite(32);
    for (int j = 0; j < doorTable.length; j++) {
      doorTable[j][7] = randomInRange(0, 1);
    }
    break;
  case 1: 
    showSprite(10);
    showSprite(13);
    break;
  case 2: 
    showSprite(13);
    break;
  case 3: 
    showSprite(13);
    break;
  case 4: 
    showSprite(13);
    break;
  case 5: 
    break;
  case 6: 
    showSprite(25);
    showSprite(13);
  }
}

public final int checkTileCollision(int dir, int offX, int offY)
{
  for (int i = 0; i < 2; i++) {
    // Probes the two cells named by offsetTable[dir]. Tiles are 8 px, so (y + cameraY + offY) / 8
    // is a map row. A wall (1) wins over everything. The +4 px probe checks the neighbouring cell
    // along the other axis: x for up/down (dir 0, 1), y for left/right.
    if ((tileMap[((sprites[0].y + Camera.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1) || 
      ((dir < 2) && 
      (tileMap[((sprites[0].y + Camera.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX + 4) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1)) || ((dir >= 2) && (tileMap[((sprites[0].y + Camera.cameraY + offY + 4) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1)))
    {
      return 1;
    }if ((tileMap[((sprites[0].y + Camera.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 7) && 
      (animFrame2 < npcMoveScripts[worldIndex].length - 1))
    {
      return 3;
    }
    if (tileMap[((sprites[0].y + Camera.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] >= 2)
    {
      // Every call that returns 2 overwrites mapOffsetStep, which movePlayer then reads as the
      // target stage.
      mapOffsetStep = tileMap[((sprites[0].y + Camera.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + Camera.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])];
      return 2;
    }
  }
  return 0;
}

public final void resetMoveDir(int i, int dir)
{
  // This acts only in state 4, while moving, with no menu and no pending action. Direction 1..4
  // becomes standing group 0..3.
  if (gameState != 4) { return;
  }
  if (dialogIndex == 0) { return;
  }
  if ((menuActive == 0) && 
    (!actionPending))
  {
    int b = 0;
    switch (dir)
    {
    case 1: 
      b = 0;
      break;
    case 2: 
      b = 1;
      break;
    case 3: 
      b = 2;
      break;
    case 4: 
      b = 3;
    }
    dialogIndex = 0;
    sprites[i].setGroup(b);
  }
}

public final void updateSequence()
{
  if (aborted) { return;
  }
  // Waits while the slide is between its rest positions 0 and -slideDistance.
  if ((slideOffset != -slideDistance) && (slideOffset != 0)) { return;
  }
  // True when the touched NPC is the one the current script step names in column 2.
  boolean doorCollision = hitIndex == npcMoveScripts[worldIndex][animFrame2][2];
  if (busy)
  {
    // While boardLeft > 0, each call scrolls the dialog 40 px and uses one page.
    if (boardLeft <= 0)
    {
      if ((doorCollision) && (animFrame == 0) && 
        (hitIndex == equipmentIndex))
      {
        // When the line counter reaches the next listed line, the phase event and cue fire.
        // applyPhaseEvent sees captureCount before the increment.
        if ((columnCount < chessWinPositions[worldIndex].length) && 
          (blinkCounter == chessWinPositions[worldIndex][columnCount]))
        {
          columnCount += 1;
          applyPhaseEvent(worldIndex, captureCount);
          playCue(chessBoardCells[worldIndex][captureCount]);
          captureCount += 1;
        }
        // Column 1 is the step's last line; reaching it ends the step.
        if (blinkCounter == npcMoveScripts[worldIndex][animFrame2][1])
        {
          animFrame2 += 1;
          busy = false;
          flags[0] = true;
          can_enter_door2 = true;
          if (animFrame2 == npcMoveScripts[worldIndex].length)
          {
            dialogOpen2 = true;
            saveMiniGame();
            playCue(6);
          }
        }
        else
        {
          blinkCounter += 1;
          showPreviousDialog(blinkCounter);
          // Once aborted is set, every later call returns at once.
          if (hpDelta1 != dialogLineIndex) {
            aborted = true;
          } else
            showDialogLine(blinkCounter);
        }
      }
      else
      {
        busy = false;
        if ((cursorEnabled) && (selectedIndex != 0))
        {
          checkHitZones(0);
          can_enter_door2 = true;
        } } } else { dialogX2 -= 40; boardLeft -= 1;
    }
  }
  else if (doorCollision) {
		int lineIndex;
		if (animFrame == 0) {
			blinkCounter += 1;
			lineIndex = blinkCounter;
		} else {
			// e.g. hitIndex 1 gives line 244.
			lineIndex = 244 + (hitIndex - 1);
			animFrame = 0;
		}
		busy = true;
		showDialogLine(lineIndex);
		flags[0] = (false);
		can_enter_door2 = false;
		hpDelta1 = (dialogLineIndex);
		
		equipmentIndex = npcMoveScripts[worldIndex][animFrame2][2];
		if (dialogLineIndex == 0) {
			slideOffset = 0;
			enemyAttack = 0;
		} else {
			slideOffset = -slideDistance;
			enemyAttack = 1;
		}
	} else if (flags[0]) {
		// Each NPC owns lines spaced three apart from 211, so hitIndex 2 gives 214..216.
		int index = 211 + (hitIndex - 1) * 3 + randomInRange(0, 2);
		busy = true;
		showDialogLine(index);
		flags[0] = (false);
		can_enter_door2 = false;
		slideOffset = -slideDistance;
		enemyAttack = 1;
		hpDelta1 = (dialogLineIndex);
		equipmentIndex = (dialogLineIndex);
  }
  if (!busy) {
    for (int i = 4; i < 12; i++) {
      clearSprite(i);
    }
  }
}

public final void dispatchAction()
{
  if (keyCode == 0) return;
  // While busy, only confirm keys get through.
  if ((busy) && (keyCode != 5) && (keyCode != 53)) { return;
  }
  if (menuActive != 0)
  {
    updateOptions();
    return;
  }
  // 50, 52, 53, 54 and 56 are the MIDP KEY_NUM codes for keys 2, 4, 5, 6 and 8.
  switch (keyCode)
  {
  case 1: 
  case 50:  
    dialogIndex = 1;
    break;
  case 3: 
  case 52:  
    dialogIndex = 3;
    break;
  case 2: 
  case 56:  
    dialogIndex = 2;
    break;
  case 4: 
  case 54:  
    dialogIndex = 4;
    break;
  case 53:
    updateSequence();
    keyCode = 0;
    break;
  case 5: 
    updateSequence();
    keyCode = 0;
    break;
  case 7:
    menuActive = 1;
    dialogId = 1;
    dialogX = ((SCREEN_W - 98) / 2 + 32);
    dialogY = ((SCREEN_W - 98) / 2 + 15 + 32 + 3);
    dialogHeight = 52;
    keyCode = 0;
  }
  
  

  // The player keeps walking until resetMoveDir clears dialogIndex.
  movePlayer(0, dialogIndex);
}

public final void showTitle()
{
  drawScrollingText(TextMetrics.endingLines, 2);
}

public final void updateIdle(int limit)
{
  idleTicks += 1;
  if (idleTicks >= limit)
  {
    undoMove(resultIndex);
    idleTicks = 0;
  }
}
}
