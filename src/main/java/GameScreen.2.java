import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game loop thread. gameState selects which update and draw
 * routines run each frame, and changeMenuState moves between states.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {

    // ── View dimensions ────────────────────────────────────────────────────────
    public static int     screenWidth,       screenHeight;

    // ── Core game clock / state ────────────────────────────────────────────────
    public static long    frameStartTime,    elapsedTime;
    /**
     * isSoundOn works as a pending pause request. hideNotify and key 6 set it, and the next pass
     * of run switches to state 5 and clears it.
     */
    public static boolean running,           isSoundOn;
    public static int     mapOffsetX,        gameState;
    public static int     cameraX,           cameraY;
    public static int     counter,           keyCode,           selectedIndex;
    public static Random  random;

    // ── Player / level flags ──────────────────────────────────────────────────
    public static int     dialogLength;
    public static boolean grounded;
    public static int     animFrame3,        battleScore,       blinkCounter2;
    public static boolean dirty;
    public static int     fadeLevel;

    // ── Tile map ──────────────────────────────────────────────────────────────
    public static int[][] tileMap;
    public static Graphics screenGraphics;

    // ── Sprite / enemy arrays ─────────────────────────────────────────────────
    public TrackCursor[]  sprites;
    public TrackCursor[]  enemies;

    // ── UI / layout ───────────────────────────────────────────────────────────
    public static int     dialogIndex2,      dialogLineIndex,    boardLeft2;
    public static final int boardHeight = GameScreen.cellSize * 20 - 5;
    public static int     baseY = 11,        bonus,               dialogX2;
    public static int     cursorX4,          animationTick,     dialogY2;
    public static int     boardLeft,         boardTop,          bobStep,  bobDelay;
    public static int     musicTrack;
    // ── Menus / cursor ────────────────────────────────────────────────────────
    public static int     highlightRow = 0;
    public static int     currentMusic = -1;
    public static int     gameMode = 0;
    public static int     maxDepth = 4;
    public static int     dialogOpen,        animationFrame,    animationTimer;
    public static int     fontHeight,        animFrame,         pendingAction;
    public static boolean cursorEnabled;
    public static int     boardX,            boardY,           cellWidth;
    public static boolean cheatEnabled;
    public static int     cursorX,           cursorY,           bobOffset;
    public static boolean[] flags;
    public static int     hitIndex;
    public static int[]   barWidth,           barX,              depths,   barY;

    // ── Misc counters ─────────────────────────────────────────────────────────
    public static int     mapOffsetStep = 0;
    public static boolean aborted;
    public static int     enemyAttack,       slideOffset,     slideDistance;
    public static int     columnCount,       equipmentIndex,    captureCount;
    public static int     worldIndex;
    public static int[][] history;
    public static int     loadPhase,         dotCount,          fieldIndex;
    public static int     creditsScroll;
    public static boolean dragging;
    public static boolean canContinue2;
    public static int     scrollX,           buttonLeft,        buttonRight;
    public static int     clipX,             clipWidth;
    public static boolean paused;
    public static int     idleTicks,         resultIndex,       progressWidth, maxSlots;
    public static int     animStep;
    public static boolean useVariant;
    public static int     boardOffsetX,      boardOffsetY,      flashColumn, flashRow;
    public static int     boardShift,        iconIndex;
    public static int[]   levelScores;
    public static String[][] menuLabels2;
    public static String[] statusLabels;
    public static int     textX;
    public static int     boardStage,        boardStageMax,     fontSize,  marginX;
    public static int     loseCount,         markTimer;
    public static int     bannerY,           bannerX;
    public static int[][] spriteLayouts = {{0, -9, 130, 6, 11, 108, 12, 0, 0}, {4, 12, 130, 6, 11, 114, 12, 0, 0},
            {2, 0, 115, 11, 6, 108, 0, 0, 0}, {2, 0, 150, 11, 6, 108, 6, 0, 0}};
    // Offsets of the eight neighbouring directions on the board
    public static final int[] directionX = {-1, 1, 0, 0, -1, 1, -1, 1};
    public static final int[] directionY = {0, 0, -1, 1, -1, 1, 1, -1};
    // Weight of each board square
    public static final int[][] positionWeights = {{5, 1, 4, 3, 3, 4, 1, 5}, {1, 1, 4, 2, 2, 4, 1, 1},
            {4, 4, 4, 2, 2, 4, 4, 4}, {3, 2, 2, 2, 2, 2, 2, 3}, {3, 2, 2, 2, 2, 2, 2, 3}, {4, 4, 4, 2, 2, 4, 4, 4},
            {1, 1, 4, 2, 2, 4, 1, 1}, {5, 1, 4, 3, 3, 4, 1, 5}};
    public static final String[][] boardTexts = {{"\u9009\u62e9\u6267\u68cb"},
            {"\u9ed1\u68cb\u8f6e\u7a7a", "\u767d\u68cb\u8f6e\u7a7a"}, {"\u9ed1\u68cb", "\u767d\u68cb"},
            {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25", "\u672c\u5c40\u5e73\u5c40"},
            {"\u9ed1\u65b9", "\u767d\u65b9"}};

    // ── Board game state ──────────────────────────────────────────────────────
    public static int[][] board;
    public static int     cursorX3,          cursorY3,          moveTimer, lineEndRow;
    public static int     blackCount,        currentPlayer;
    public static int[]   moveRows,          moveCols;
    public static int     choiceIndex,       cursorCol,         frameDelay, lastMoveColumn;
    public static int     aiLevel,           bestValue,         endType,   lastRow;
    public static int     dragCol;
    public static boolean isFinished;
    public static int     dragStartX;
    public static int     cursorIndex,       animStep2,         animMax;
    public static int     roundsLeft,        animFrame2,        drawX,     drawY;
    public static boolean cheatEnabled2;
    public static int     bestScore;
    public static boolean aiThinking;
    public static int     lastX,             lastY,             gameCounter, bounceDir, bounceTimer;
    public static boolean answered;
    public static int     countdown,         blackTurns,        drawCount, setIndex;
    public static int     answerIndex;
    /**
     * The three distinct pairs that can be drawn from indexes 0, 1 and 2.
     */
    public static int[][] pairIndices = {{0, 1}, {1, 2}, {0, 2}};
    public static int[][][][] pathPoints = {{{{8, 135}, {68, 135}, {128, 135}}, {{20, 119}, {54, 149}, {128, 135}},
            {{38, 109}, {38, 160}, {128, 135}}, {{58, 116}, {17, 149}, {128, 135}}},
            {{{8, 135}, {68, 135}, {128, 135}}, {{8, 135}, {81, 121}, {116, 147}}, {{8, 135}, {101, 110}, {97, 156}},
            {{8, 135}, {116, 117}, {75, 144}}},
            {{{8, 135}, {68, 135}, {128, 135}}, {{22, 152}, {68, 135}, {119, 117}}, {{47, 168}, {68, 135}, {100, 104}},
            {{74, 176}, {68, 135}, {74, 98}}, {{104, 166}, {68, 135}, {41, 104}}, {{123, 150}, {68, 135}, {23, 119}}}};
    public static int     menuPageCount,     menuPageIndex,     menuItemHeight;
    public static String[] resultTexts = {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25"};
    public static int     newestTileIndex,   resultCount,       resultMax;
    public static long    hitTimeMillis;
    public static int     bonusIndex,        bonusState,        boardVersion, blinkCounter;
    public static boolean hintShown;
    public static int     cursorRow,         lastCapY,          newGameCount, bookCount, bookIndex;
    public static int     cellWidth2,        anchorX,           activeTile;
    public static long    lastSaveTime;
    public static boolean needsRedraw,       selectionLocked;
    public static int[][] evalTable;

    // ── Per-tile colour / graphics data ───────────────────────────────────────
    public static int[][] panelBounds = {
        {6, 119},
        {7, 131},
        {11, 142},
        {21, 150},
        {30, 158}
    };

    public static int[][] colorTable = {
        {16743341, 16765154, 10879747, 16580608},
        {46335, 6738687, 540044, 46335},
        {5027368, 9436521, 427544, 60488},
        {16692227, 16709521, 15095552, 16769280},
        {12849151, 16696573, 7408493, 13238525}
    };

    /**
     * Each entry is a start and an end colour, given as red, green and blue components in the
     * range 0 to 255.
     */
    public static int[][][] gradientColors = {
        {{185, 170, 85}, {255, 255, 255}},    // gold / white
        {{255, 0, 0}, {255, 130, 130}},    // red
        {{0, 150, 250}, {0, 250, 250}},    // blue
        {{65, 200, 45}, {100, 255, 25}},    // green
        {{255, 170, 0}, {255, 250, 0}},    // orange
        {{200, 0, 250}, {250, 140, 250}} // purple
    };

    /**
     * Each row has the same length as the matching row of moveTableB: 38 entries in row 0 and 64
     * in rows 1 to 3.
     */
    public static int[][] moveTableA = {
        {0, -1, -1, 0, 0, -1, -1, 0, 0, 0, 0, -1, -1, 1, 2, -1, -1, 3, 3, 4, 4, -1, -1, 0, 0,
            0, 0, -1, -1, 2, 2, 2, 2, -1, -1, 4, 3, 1},
        {4, 4, 2, 1, 0, 0, 0, 0, 4, 4, 0, 3, 2, 2, 2, 2, 1, 0, 4, 3, 2, 2, 2, 2, 0, 2, 1, 3, 5, 5, 5, 5, 5, 5, 2, 1,
            0, 0, 0, 0, 4, 4, 0, 3, 2, 2, 2, 2, 1, 0, 4, 3, 2, 2, 2, 2, 0, 2, 1, 3, 5, 5, 5, 5},
        {0, 2, 1, 1, 4, 2, 2, 2, 0, 2, 1, 1, 3, 2, 2, 2, 4, 2, 1, 0, 4, 2, 1, 0, 1, 1, 0, 2, 1, 1, 1, 1, 6, 6, 5, 5,
            0, 4, 1, 1, 6, 6, 5, 5, 3, 4, 1, 1, 4, 2, 1, 0, 4, 2, 1, 0, 1, 1, 4, 2, 3, 3, 3, 3},
        {2, 6, 6, 0, 6, 6, 3, 6, 6, 2, 6, 6, 2, 2, 2, 4, 2, 1, 0, 1, 1, 1, 6, 6, 6, 1, 1, 4, 1, 1, 1, 2, 2, 4, 2, 2,
            2, 0, 2, 1, 2, 3, 2, 5, 5, 3, 4, 4, 4, 5, 5, 5, 0, 5, 5, 5, 2, 1, 1, 0, 5, 5, 5, 5}
    };

    public static int[][] moveTableB = {
        {1, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2,
            4, 4, 4, 4, 2, 2, 1, 1, 1},
        {2, 2, 1, 1, 4, 4, 4, 4, 2, 2, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 2, 2, 1, 1,
            4, 4, 4, 4, 2, 2, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4},
        {1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 4, 4, 4, 4, 2, 2, 2, 2,
            1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 4, 4, 4, 4},
        {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 1, 1, 1, 3, 3, 3, 1, 1, 1, 3, 3,
            3, 1, 1, 1, 1, 1, 1, 2, 2, 1, 3, 3, 3, 1, 2, 2, 1, 3, 3, 3, 1, 2, 2, 1, 4, 4, 4, 4}
    };

    public static long loopStartTime;
    public static long loopElapsed;
    public static boolean needsRedraw2;
    public static boolean confirmExit;
    public static RecordStore recordStore = null;
    public static boolean canContinue;
    public static int[] saveValues;
    public static boolean[] saveFlags;
    public static byte[] saveBytes;

    // ── Construction ──────────────────────────────────────────────────────────
    public GameScreen() {
        setFullScreenMode(true);
        initGame();
        // gameState is 1 after initGame. The splash state therefore adds its layers and is then
        // entered, which leaves mapOffsetX at 1.
        changeMenuState(gameState, 1);
        changeMenuState(gameState, 2);
        // The loop thread starts only after all state is set up, so its first pass sees a fully
        // initialised game.
        new Thread(this).start();
    }

    public final void initGame() {
        int i = 0;
        gameState = 1;
        running   = true;
        isSoundOn = false;
        // The width and height are fixed here and are not read from the canvas size.
        screenWidth  = 176;
        screenHeight = 220;
        highlightRow = 0;
        keyCode  = 0;
        dialogOpen = 0;
        fieldIndex = 1;
        loadPhase = 0;
        dotCount = 1;
        creditsScroll = 2;
        hintShown    = true;
        musicTrack   = 0;

        random = new Random();
        history	 = new int[7][2];
        flags    = new boolean[2];
        barWidth = new int[2];
        barX= new int[2];
        barY= new int[2];
        depths    = new int[2];
        Screen.images = new Image[33];
        Screen.frameData     = new MapData[4];
        sprites = new TrackCursor[4];

        Screen.npcData  = new MapData[6];
        enemies   = new TrackCursor[6];

        loadMiniGame();
        Screen.loadData();
        loadTextOffsets("date/text.txb");
        updateMenu(1);

        // 8 by 8, matching the size of positionWeights.
        board = new int[8][8];
        moveRows = new int[2]; moveCols = new int[2];
        menuLabels2 = new String[5][4];
        statusLabels = new String[7];
        levelScores = new int[10];
        evalTable = new int[20][7];
    }

    // Going to the background requests a pause unless the pause screen is already shown
    public final void hideNotify() {
        if (gameState != 5) {
            isSoundOn = true;
        }
    }

    public final void showNotify() {}

    public final void paint(Graphics graphics) {
        // Exceptions from drawing are caught here, so they never propagate out of paint.
        try {
            render(graphics);
            return;
        } catch (Exception e) {
            new StringBuffer().append("paint\u5f02\u5e38 = ").append(e.toString());
            return;
        }
    }

    public final void render(Graphics graphics) {
        screenGraphics = graphics;
        // States with no case here, such as 9 or 10, leave the frame unpainted.
        switch (gameState) {
            case  1: drawSplash();    break;
            case  2: drawMenu();      break;
            case  3: drawLoading();   break;
            case  4: drawGame();      break;
            case  5: drawPause();     break;
            case  6: drawInfo();      break;
            case  7: drawTurn();      break;
            case  8: drawAnimation(); break;
            case 11: drawScene();     break;
            case 14: drawTiles();     break;
        }
    }

    public final void keyReleased(int key) {
        updateKeyState(0, dialogLength);
        releaseKeys();
        resetInput();
        keyCode = 0;
    }

    public final void keyPressed(int key) {
        int code;
        // Math.abs folds negative device key codes onto positive ones, so -6 is handled the same
        // as 6.
        keyCode = code = Math.abs(key);
        switch (code) {
            case 6:
                // Pause is only requested in play states with no dialog or pending action
                if (gameState != 4 && (gameState < 7 || gameState > 14) || dialogOpen != 0 || pendingAction != 0) {
                    break;
                }
                isSoundOn = true;
                break;
            default:
                break;
        }
    }

    public void run() {
        while (running) {
            loopStartTime = System.currentTimeMillis();

            if (!isSoundOn) {
                frameStartTime = System.currentTimeMillis();
                try {
                    updateLogic();
                    repaintCanvas();
                    updateMusic();
                } catch (Exception e) {
                    System.out.println("主循环异常 = " + e);
                    new StringBuffer().append("主循环异常 = ").append(e.toString());
                    e.printStackTrace();
                }
                try {
                    long elapsed = System.currentTimeMillis() - frameStartTime;
                    // Frames are held to at least 65 ms, about 15 per second. A frame that already
                    // took 65 ms or longer is followed by the next one with no sleep.
                    if (elapsed < 65L) Thread.sleep(65L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Remember the current state and switch to the pause screen
                cameraX = gameState;
                cameraY = highlightRow;
                gameState = 5;
                highlightRow = 3;
                // Clearing the request here makes the switch happen once per request, even if
                // several requests arrived since the last pass.
                isSoundOn = false;
                keyCode = 0;
                elapsedTime = System.currentTimeMillis();
            }

            loopElapsed = System.currentTimeMillis() - loopStartTime;
            if (loopElapsed > 0) {
            }
        }
        // Reached only after running turns false; music is cleared before the MIDlet exits.
        clearMusic();
        GMIDlet.exit();
    }

    private final void repaintCanvas() { repaint(); serviceRepaints(); }

    private final void updateLogic() {
        switch (gameState) {
            case  1: handleKeyInput2();                                      break;
            case  2: updateInput();     handleKeys();            break;
            case  4: updateFrame();     dispatchAction();       break;
            case  5: finishStage();                          break;
            case  7: updateTurn();      handleMove();           break;
            case  8: updateAnimation(); handleKey();                 break;
            case 11: updateScene();     handleAction();         break;
            case 14: updateTiles();     handleKeyInput();              break;
        }
    }

    public final void resetGame() {
        keyCode = 0;
        dialogLength = 0;
        selectedIndex = 4;
        grounded = true;
        cheatEnabled = false;
        cursorEnabled = false;
        confirmExit = false;
        aborted = false;
        worldIndex = 0;
        animFrame = 0;
        animationTimer = 0;
        columnCount = 0;
        captureCount = 0;
        fontHeight = 0;
        for (int i = 0; i < 2; i++) {
            flags[i] = false;
            barWidth[i] = 2;
        }
        hitIndex = 0;
        GameLogic.stepCount = 0;
        GameLogic.tickCount = 0;
        animFrame3 = 0;
        battleScore = 0;
        bonus = 9;
        dialogX2 = 169;
        cursorX4 = 0;
        dialogY2 = 0;
        animationTick = 0;
        boardLeft = 156;
        // With screenHeight 220 this gives 220 - 62 + 39 = 197.
        boardTop = screenHeight - 62 + 39;
        bobStep = 1;
        bobDelay = 0;
        boardX = 80;
        boardY = 16;
        cellWidth = 1;
        // (176 - 9) / 2 rounds down to 83, centring a width of 9 on the screen.
        cursorX = (screenWidth - 9) / 2;
        cursorY = 0;
        bobOffset = 1;
        creditsScroll = 2;
        dialogOpen = 0;
        pendingAction = 0;
        enemyAttack = 0;
        slideOffset = 0;
        slideDistance = 250;
        bonusIndex = 0;
        boardVersion = 0;
        hintShown = false;
    }

    public final void changeMenuState(int id, int action) {
        switch (id) {
            case 1:
                if (action == 1) {
                    addLayer(1); addLayer(2); addLayer(3);
                    addLayer(5); addLayer(6); addLayer(7);
                    addLayer(15);
                    setLayout(17, 0, 0, 50, 62, 0);
                    addLayer(23);
                }
                break;
            case 2:
                // mapOffsetX still holds the previously entered state here. Coming straight from
                // state 1, which added these same layer ids, the reload is skipped.
                if (action == 1 && mapOffsetX != 1) {
                    addLayer(3); addLayer(5); addLayer(6); addLayer(7);
                    addLayer(15); addLayer(17); addLayer(23);
                } else if (action == 2) {
                    setBoardView(1, 0, 0, 6, 2, 2);
                }
                break;
            case 4:
                if (action == 1) {
                    addLayer(12); addLayer(13); addLayer(14); addLayer(26);
                    setLayout(17, 0, 0, 50, 62, 0);
                    addLayer(3);
                } else if (action == 2) {
                    // Saved values are restored before the level setup calls, and only once, since
                    // canContinue is cleared right away.
                    if (canContinue) { restoreFromSaveArray(); canContinue = false; }
                    resetLevel(selectedIndex);
                    setStage(selectedIndex);
                    loadLevel(selectedIndex);
                    setBoardView(0, boardX, boardY, cellWidth, 1, 1);
                    flushBuffer();
                }
                break;
            case 7:
                if (action == 1) { addLayer(15); addLayer(17); }
                break;
            case 8:
                if (action == 1) {
                    addLayer(15); addLayer(16); addLayer(17); addLayer(24);
                } else if (action == 2) {
                    progressWidth = 0; marginX = 0; loseCount = 0; boardShift = 0; dragging = false;
                }
                break;
            case 11:
                if (action == 1) { addLayer(3); addLayer(11); addLayer(17); addLayer(19); addLayer(22); }
                break;
            case 14:
                if (action == 1) { addLayer(15); addLayer(17); addLayer(18); setBoardView(2, 0, 0, 0, 3, 2); }
                break;
        }
        if (action == 1) { dirty = true; }
        else if (action == 2) { setMusicTrackFromKey(id); enterState(id); mapOffsetX = id; }
    }



}
