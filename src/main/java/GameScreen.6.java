import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas running several minigames that share static state: a disc-flipping board, a pick-the-item
 * shuffle and a key-hold lane game.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public static int screenWidth;
    public static int screenHeight;
    public static long frameStartTime;
    public static boolean running;
    public static int gameState;
    public static int keyCode;
    public static int selectedIndex;
    public static Random random;
    public static int dialogIndex;
    public static int blinkCounter2;
    public static int fadeLevel;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public SpriteAnimation[] sprites;
    public static int dialogIndex2;
    public static int dialogLineIndex;
    public static int baseY = 11;
    public static int animationTick;
    public static int dialogY2;
    public static int gameMode = 0;
    public static int maxDepth = 4;
    public static int dialogOpen;
    public static int fxIndex;
    public static int animationFrame;
    public static int animationTimer;
    public static int fontHeight;
    public static int animFrame;
    public static int bgIndex;
    public static int boardX;
    public static boolean dragging;
    public static boolean canContinue2;
    public static int clipX;
    public static int clipWidth;
    public static boolean paused;
    public static int resultIndex;
    public static int captureCount;
    public static int worldIndex;
    /**
     * Entry k of dirRow/dirCol is one step in direction k. Entries 0-3 are orthogonal and 4-7 are
     * diagonal.
     */
    public static final int[] dirRow = {-1, 1, 0, 0, -1, 1, -1, 1};
    public static final int[] dirCol = {0, 0, -1, 1, -1, 1, 1, -1};
    public static int[][] board;
    public static int cursorX3;
    public static int cursorY3;
    public static int moveTimer;
    public static int lineEndRow;
    public static int blackCount;
    public static int currentPlayer;
    public static int[] moveRows;
    public static int[] moveCols;
    public static int choiceIndex;
    public static int cursorCol;
    public static int frameDelay;
    public static int lastMoveColumn;
    public static int endType;
    public static int lastRow;
    public static int dragCol;
    public static int dragStartX;
    public static int animStep2;
    public static int animMax;
    public static int roundsLeft;
    public static int animFrame2;
    public static int drawX;
    public static int drawY;
    public static boolean cheatEnabled2;
    public static int bestScore;
    public static boolean aiThinking;
    public static int lastX;
    public static int lastY;
    public static int gameCounter;
    public static int bounceDir;
    public static int bounceTimer;
    public static boolean answered;
    public static int countdown;
    public static int blackTurns;
    public static int drawCount;
    public static int setIndex;
    public static int answerIndex;
    /**
     * For each setIndex, the two positions that shuffle set exchanges.
     */
    public static int[][] pairIndexes = {{0, 1}, {1, 2}, {0, 2}};
    public static int menuPageCount;
    public static int menuPageIndex;
    public static int menuItemHeight;
    /**
     * Index 0 is shown after a correct pick and index 1 after a wrong one.
     */
    public static String[] resultTexts = {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25"};
    public static int newestTileIndex;
    public static int resultCount;
    public static int resultMax;
    public static long hitTimeMillis;
    public static int bonusIndex;
    public static int bonusState;
    public static int boardVersion;
    public static int blinkCounter;
    public static boolean hintShown;
    public static int cursorRow;
    public static int lastCapY;
    public static int newGameCount;
    public static int bookCount;
    public static int bookIndex;
    public static int cellWidth2;
    public static int anchorX;
    public static int activeTile;
    public static long lastSaveTime;
    public static boolean musicPlaying;
    public static boolean selectionLocked;
    public static int[][] evalTable;
    public static int[][] panelBounds = {{6, 119}, {7, 131}, {11, 142}, {21, 150}, {30, 158}};
    /**
     * Columns 0 and 1 are read by newGameCount (track and progress lines); column 2 is read by
     * tile lane for outlines.
     */
    public static int[][] colorTable = {{16743341, 16765154, 10879747, 16580608}, {46335, 6738687, 540044, 46335}, {5027368, 9436521, 427544, 60488}, {16692227, 16709521, 15095552, 16769280}, {12849151, 16696573, 7408493, 13238525}};
    /**
     * Six start/end RGB pairs. Entry 0 draws the part of a bar past the fill point.
     */
    public static int[][][] gradientColors = {
        {
            {185, 170, 85},
            {255, 255, 255},

        },
        {
            {255, 0, 0},
            {255, 130, 130},

        },
        {
            {0, 150, 250},
            {0, 250, 250},

        },
        {
            {65, 200, 45},
            {100, 255, 25},

        },
        {
            {255, 170, 0},
            {255, 250, 0},

        },
        {
            {200, 0, 250},
            {250, 140, 250},

        }
    };

    /**
     * 棋盘小游戏的按键处理方法
     */
    public final void handleMove() {
        // 如果没有按键，直接返回
        if (keyCode == 0) {
            return;
        }
        if (dragging && !canContinue2) {
            return;
        }
        // Input is ignored on frameDelay's turn.
        if (!dragging && currentPlayer == frameDelay) {
            return;
        }
        // 翻转动画进行中，直接返回
        if (moveTimer > 0) {
            return;
        }
        // 对弹框的特别处理
        if (dialogOpen > 0) {
            updateScene2();
            return;
        }
        if (keyCode == 1 || keyCode == 50) {
            // 上
            if (!dragging && cursorY3 > 37) {
                // A held key moves the cursor on the first call (count 0), then waits, then moves
                // on every second call: at counts 0, 6, 8, 10 and so on.
                if (dragStartX == 0 || (dragStartX > 5) && dragStartX % 2 == 0) {
                    cursorY3 -= 18;
                }
                dragStartX++;
                // This returns before keyCode is cleared, so the held key is handled again on the
                // next call. Only resetMoveCounter restarts the count, and only in state 7.
                return;
            }
        } else if (keyCode == 2 || keyCode == 56) {
            // 下
            if (!dragging && cursorY3 < 163) {
                if (dragStartX == 0 || (dragStartX > 5) && dragStartX % 2 == 0) {
                    cursorY3 += 18;
                }
                dragStartX++;
                return;
            }
        } else if (keyCode == 3 || keyCode == 52) {
            // 左
            if (dragging) {
                if (endType == 0) {
                    choiceIndex = 1 - choiceIndex;
                }
            } else if (cursorX3 > 16) {
                if (dragStartX == 0 || (dragStartX > 5) && dragStartX % 2 == 0) {
                    cursorX3 -= 18;
                }
                dragStartX++;
                return;
            }
        } else if (keyCode == 4 || keyCode == 54) {
            // 右
            if (dragging) {
                if (endType == 0) {
                    choiceIndex = 1 - choiceIndex;
                }
            } else if (cursorX3 < 142) {
                if (dragStartX == 0 || (dragStartX > 5) && dragStartX % 2 == 0) {
                    cursorX3 += 18;
                }
                dragStartX++;
                return;
            }
        } else {
            // 決定
            if (keyCode == 5 || keyCode == 53) {
                if (dragging) {
                    setFinished(false);
                    switch (endType) {
                        case 0:
                            // choiceIndex 0 gives cursorCol 1 and frameDelay 2, and choiceIndex 1
                            // gives 2 and 1, so the two sides always differ.
                            cursorCol = choiceIndex + 1;
                            frameDelay = 2 - choiceIndex;
                            break;
                        case 1:
                            currentPlayer = 3 - currentPlayer;
                            evaluateBoard(3 - currentPlayer);
                            break;
                        case 2:
                            dragging = true;
                            endType = 3;
                            // lastMoveColumn is 0 when cursorCol has more discs, 1 when it has
                            // fewer, and 2 on a tie. Case 3 sends a tie to startResult(7) and
                            // anything else to undoMove.
                            if (moveRows[cursorCol - 1] > moveRows[frameDelay - 1]) {
                                lastMoveColumn = 0;
                            } else if (moveRows[cursorCol - 1] < moveRows[frameDelay - 1]) {
                                lastMoveColumn = 1;
                            } else {
                                lastMoveColumn = 2;
                            }
                            break;
                        case 3:
                            if (lastMoveColumn == 2) {
                                startResult(0x07);
                            } else {
                                undoMove(lastMoveColumn);
                            }
                            break;
                    }
                } // 在光标处的可落子位置落子
                else if (board[(cursorX3 - 16) / 18][(cursorY3 - 37) / 18] == -1) {
                    board[(cursorX3 - 16) / 18][(cursorY3 - 37) / 18] = currentPlayer;
                    // 反转的具体实现
                    flipDiscs(3 - currentPlayer, (cursorX3 - 16) / 18, (cursorY3 - 37) / 18);
                    lastRow = (cursorX3 - 16) / 18;
                    dragCol = (cursorY3 - 37) / 18;
                    // 交替当前棋子的颜色
                    currentPlayer = 3 - currentPlayer;
                    // A nonzero moveTimer blocks all input until it runs down.
                    moveTimer = 5;
                }
            } else if (keyCode == 7) {
                dialogOpen = 8;
                layoutMenu();
            }
        }
        keyCode = 0;
    }

    /**
     * 游戏状态为7时重置按键重复计数
     */
    public static final void resetMoveCounter() {
        // The counter resets only in state 7.
        if (gameState != 0x07) {
        } else {
            dragStartX = 0;
        }
    }

    /**
     * 翻转从落子位置出发各方向上被夹住的棋子
     *
     * @param player 被翻转的棋子颜色 1/2
     * @param row 落子的行坐标
     * @param col 落子的列坐标
     */
    public final void flipDiscs(int player, int row, int col) {
        for (int dir = 0; dir < 8; dir++) {
            int r = row;
            int c = col;
            if (r + dirRow[dir] >= 0 && r + dirRow[dir] <= 7 && c + dirCol[dir] >= 0 && c + dirCol[dir] <= 7 && board[r + dirRow[dir]][c + dirCol[dir]] == player) {
                if (scanDirection(player, r + dirRow[dir], c + dirCol[dir], dir) == -1) {
                    // This loop reads the lineEndRow/blackCount values set by the scanDirection
                    // call just above. r,c start on the placed cell, and each pass writes the next
                    // cell, stopping after the last enclosed one. Example: a disc placed at (2,3)
                    // with dir 1 and opponents at (3,3),(4,3) and own disc at (5,3) gives an end
                    // of (4,3), and exactly those two cells change.
                    while (r != lineEndRow || c != blackCount) {
                        // Flipped discs are set to 5 - currentPlayer: 4 when player 1 moves and 3
                        // when player 2 moves, never the mover's own 1 or 2. scanDirection walks
                        // over 3 and 4 like any other non-empty cell.
                        board[r + dirRow[dir]][c + dirCol[dir]] = 5 - currentPlayer;
                        r += dirRow[dir];
                        c += dirCol[dir];
                    }
                }
            }
        }
    }

    /**
     * 用 -1 标记当前玩家可落子的空位，并统计双方的棋子数。
     *
     * @param player 可被夹住的棋子颜色 1/2
     */
    public final void evaluateBoard(int player) {
        // moveCols[currentPlayer - 1] ends as the number of legal moves for currentPlayer. player
        // is the colour that must be enclosed.
        moveCols[currentPlayer - 1] = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Markers from the previous evaluation are cleared first.
                if (board[row][col] == -1) {
                    board[row][col] = 0;
                }
                if (board[row][col] == 0) {
                    for (int dir = 0; dir < 8; dir++) {
                        if ((row + dirRow[dir]) >= 0
                                && (row + dirRow[dir]) <= 7
                                && (col + dirCol[dir]) >= 0
                                && (col + dirCol[dir]) <= 7
                                && board[row][col] != -1
                                && board[row + dirRow[dir]][col + dirCol[dir]] == player) {
                            // Once one direction yields -1, the != -1 test skips the remaining
                            // directions, so each legal square is counted once. A 0 result leaves
                            // the cell empty for the next direction.
                            board[row][col] = scanDirection(player, row + dirRow[dir], col + dirCol[dir], dir);
                            if (board[row][col] == -1) {
                                moveCols[currentPlayer - 1]++;
                            }
                        }
                    }
                }
            }
        }
        // Discs are counted only after endType 0 has set both sides. Cells holding 3 or 4 are
        // counted for neither side.
        if (cursorCol > 0 && frameDelay > 0) {
            moveRows[cursorCol - 1] = 0;
            moveRows[frameDelay - 1] = 0;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if (board[row][col] == cursorCol) {
                        moveRows[cursorCol - 1]++;
                    } else if (board[row][col] == frameDelay) {
                        moveRows[frameDelay - 1]++;
                    }
                }
            }
        }
    }

    /**
     * 沿指定方向扫描，遇到对方棋子时记录被夹住的最后位置
     *
     * @param player 被扫描的棋子颜色 1/2
     * @param r 行坐标 0~7
     * @param c 列坐标 0~7
     * @param dir 移动方向 0~7
     * @return 可以夹住时返回 -1，否则返回 0
     */
    public final int scanDirection(int player, int r, int c, int dir) {
        // The scan starts on the first cell past the origin. Callers only call it when that cell
        // holds player, so a hit never lands on the origin. It returns 0 at an empty or marked
        // cell or at the board edge.
        for (; r > -1 && r < 8 && c > -1 && c < 8; r += dirRow[dir], c += dirCol[dir]) {
            if (board[r][c] == 3 - player) {
                // This records the last enclosed cell, one step back from the enclosing disc;
                // flipDiscs reads these globals.
                lineEndRow = r - dirRow[dir];
                blackCount = c - dirCol[dir];
                return -1;
            }
            if (board[r][c] == 0 || board[r][c] == -1) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * 绘制选择答案小游戏的画面
     */
    public final void paintLevel() {
        switch (dialogOpen) {
            case 0:
                if (backBuffer == null) {
                    loadBackImage(11);// 0xb
                }
                drawPanelAt(screenGraphics, 0, 0);
                for (int i = 0; i < layoutTable.length; i++) {
                    drawX = layoutTable[setIndex][animFrame2][i][0];
                    if (cheatEnabled2) {
                        drawY = layoutTable[setIndex][animFrame2][i][1];
                        if (answered) {
                            // countdown drops once per loop pass, not once per paint, so the -50
                            // and -200 limits are reached in fewer paints when there are several
                            // items.
                            countdown--;
                            if (countdown <= -50) {
                                dragging = true;
                            }
                            // While countdown is positive, only the picked item (gameCounter) is
                            // lifted 35 px; after that every item is lifted. lastY keeps the
                            // pointer 32 px above.
                            if (countdown > 0) {
                                if (i == gameCounter) {
                                    drawY -= 35;
                                    lastY = drawY - 13 - 19;
                                    // When worldIndex is 1, captureCount is 11 and the pick holds
                                    // the answer, after 20 passes the answer is redrawn to a
                                    // different index and menuItemHeight is set to 1, the second
                                    // result text.
                                    if (i == answerIndex && worldIndex == 1 && captureCount == 11) {
                                        if (drawCount <= 20) {
                                            drawCount++;
                                        } else {
                                            do {
                                                answerIndex = randomInRange(0, 2);
                                            } while (gameCounter == answerIndex);
                                            drawCount = 0;
                                            menuItemHeight = 1;
                                        }
                                    }
                                }
                            } else {
                                drawY -= 35;
                                lastY = drawY - 13 - 19;
                            }
                            // At -200 the round ends through undoMove with the outcome set in
                            // handleAction. The screen is blanked and painting stops.
                            if (countdown < -200) {
                                undoMove(menuPageIndex);
                                fillColoredRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                                return;
                            }
                        }
                    }
                    if (cheatEnabled2 && (!answered || answered && i != gameCounter && countdown > 0)) {
                        drawSpriteRegion(screenGraphics, 22, 0 + drawX, 0 + drawY + 20, 41, 17, 84, 2, 0);
                    }
                    if ((!cheatEnabled2 && drawY > 0) || roundsLeft == 0) {
                        drawSpriteRegion(screenGraphics, 22, 0 + layoutTable[setIndex][0][i][0], 0 + layoutTable[setIndex][0][i][1], 41, 33, 0x2a, 0, 0);
                    }
                    if (i == answerIndex && (!cheatEnabled2 || roundsLeft == 0)) {
                        if (drawCount % 5 == 0) {
                            drawSpriteRegion(screenGraphics, 22, 0 + layoutTable[setIndex][animFrame2][i][0] + 17, 0 + layoutTable[setIndex][animFrame2][i][1] + 10, 6, 12, 0x54 + blackTurns, 20, 0);
                        }
                    }
                    drawSpriteRegion(screenGraphics, 22, 0 + drawX, 0 + drawY, 41, 33, 0, 0, 0);
                }
                if (aiThinking && !dragging) {
                    bounceTimer++;
                    if (bounceTimer >= 3) {
                        bounceTimer = 0;
                        // The assignment runs first: bounceDir is negated and then added, so every
                        // 3 paints lastY steps back and forth between two values.
                        lastY += bounceDir = -bounceDir;
                    }
                    drawSpriteRegion(screenGraphics, 22, 0 + lastX, 0 + lastY, 21, 31, 0x7d, 3, 0);
                }
                if (dragging) {
                    paintMenu();
                    return;
                }
                break;
            default:
                if (animationFrame == 0) {
                    paintPopup();
                } else {
                    updateMenu2();
                }
                break;
        }
    }

    /**
     * 游戏中选项重绘方法
     */
    public final void paintMenu() {
        setFontSize(screenGraphics, 0);
        drawPanel(screenHeight / 6);
        setClipRect(clipX, 0, clipWidth, screenWidth);
        switch (menuPageCount) {
            case 0:
                // 选择确定键
                drawText(screenGraphics, "\u9009\u62e9\u786e\u5b9a\u952e", (screenWidth - FontInfo.charWidth * 5) / 2, screenHeight / 6 + baseY + (20 - FontInfo.fontHeightMetric) / 2, 15847939, 8275485);
                // 开始游戏
                drawText(screenGraphics, "\u5f00\u59cb\u6e38\u620f", (screenWidth - FontInfo.charWidth * 4) / 2, screenHeight / 6 + baseY + (20 - FontInfo.fontHeightMetric) / 2 + 20, 15847939, 8275485);
                return;
            case 1:
                // 本局结果
                drawText(screenGraphics, resultTexts[menuItemHeight], (screenWidth - FontInfo.charWidth * 4) / 2, screenHeight / 6 + baseY + (40 - FontInfo.fontHeightMetric) / 2, 15847939, 8275485);
                break;
            default:
                break;
        }
    }

    /**
     * 没有弹框时更新选择小游戏
     */
    public final void updateFalling() {
        if (dialogOpen > 0) {
            return;
        }
        updateFalls();
        updateRounds();
    }

    /**
     * 下落动画，落到位置后开始交换
     */
    public final void updateFalls() {
        if (!cheatEnabled2 && !dragging) {
            drawY += 15;
            // Item 0's y serves as the landing line for every item.
            if (drawY >= layoutTable[setIndex][animFrame2][0][1]) {
                drawY = layoutTable[setIndex][animFrame2][0][1];
                cheatEnabled2 = true;
                aiThinking = true;
                return;
            }
            // On the first drop (menuPageCount 0), the items stop 30 px short and the start menu
            // is shown. Confirming raises menuPageCount, so the next drop reaches the layout
            // position. The landing test comes first, so a step that passes both limits lands.
            if (drawY >= layoutTable[setIndex][animFrame2][0][1] - 30 && menuPageCount == 0) {
                drawY = layoutTable[setIndex][animFrame2][0][1] - 30;
                dragging = true;
                return;
            }
            if (drawY >= 0) {
                blackTurns = 10;
            }
        }
    }

    /**
     * 游戏中随机轮次推进
     */
    public final void updateRounds() {
        if (cheatEnabled2) {
            // bestScore counts down a pause before picking. At 0 the pointer hides and resets to
            // the first item.
            if (bestScore > 0) {
                bestScore--;
                if (bestScore == 0) {
                    aiThinking = false;
                    lastX = 19;
                    gameCounter = 0;
                }
            } else {
                if (roundsLeft <= 0) {
                    aiThinking = true;
                    System.out.println("答案 = " + answerIndex);
                } else {
                    animMax++;
                    // animStep2 must be nonzero. animFrame2 advances once every animStep2 ticks.
                    if (animMax % animStep2 == 0) {
                        animFrame2++;
                    }
                    if (animFrame2 == layoutTable[setIndex].length) {
                        animFrame2 = 0;
                        // The answer follows the swap. pairIndexes[setIndex] names the two
                        // positions exchanged, so with setIndex 2 ({0, 2}) an answer at 0 moves to
                        // 2 and an answer at 1 stays. This must run before setIndex is redrawn.
                        for (int i = 0; i < pairIndexes[setIndex].length; i++) {
                            if (pairIndexes[setIndex][i] == answerIndex) {
                                answerIndex = pairIndexes[setIndex][1 - i];
                                break;
                            }
                        }
                        setIndex = randomInRange(0, 2);
                        roundsLeft--;
                    }
                }
            }
        }
    }

    /**
     * 随机答案选择时的动作处理函数
     */
    public final void handleAction() {
        // 当没有输入事件，直接退出
        if (keyCode == 0) {
            return;
        }
        // 已作答时退出
        if (answered) {
            return;
        }
        // 交换尚未结束时退出
        if (cheatEnabled2 && roundsLeft > 0) {
            return;
        }
        if (!cheatEnabled2 && !dragging) {
            return;
        }
        if (dragging && !canContinue2) {
            return;
        }
        // 弹框存在的时候交给弹框处理
        if (dialogOpen > 0) {
            updateScene2();
            return;
        }
        // 具体按键处理
        if (keyCode == 1 || keyCode == 50) {
            // nothing
        } else if (keyCode == 2 || keyCode == 56) {
            // nothing
        } else if (keyCode == 3 || keyCode == 52) {
            // 左键
            if (bestScore == 0 && lastX > 19) {
                // lastX is 19, 79 or 139 for gameCounter 0, 1 or 2; these bounds keep the two in
                // step.
                lastX -= 60;
                gameCounter--;
            }
        } else if (keyCode == 4 || keyCode == 54) {
            // 右键
            if (bestScore == 0 && lastX < 139) {
                lastX += 60;
                gameCounter++;
            }
        } else {
            // 选择确认键
            if (keyCode == 5 || keyCode == 53) {
                if (dragging) {
                    setFinished(false);
                    menuPageCount++;
                } else {
                    answered = true;
                    // These become 0 on a correct pick and 1 otherwise. They later pick the result
                    // text and the undoMove argument.
                    if (gameCounter == answerIndex) {
                        menuPageIndex = 0;
                        menuItemHeight = 0;
                    } else {
                        menuPageIndex = 1;
                        menuItemHeight = 1;
                    }
                }
            } else if (keyCode == 7) {
                layoutMenu();
                dialogOpen = 7;
            }
        }
        keyCode = 0;
    }

    /**
     * 绘制长按小游戏的画面
     */
    public final void paintNewGame() {
        switch (dialogOpen) {
            case 0:
                if (backBuffer == null) {
                    loadBackImage(0x0e);
                }
                drawPanelAt(screenGraphics, 0, 0);
                if (newGameCount <= 4) {
                    for (int i = 0; i < 2; i++) {
                        drawLine(screenGraphics, panelBounds[newGameCount][0] + 9, panelBounds[newGameCount][1] + 3 + i * 2, panelBounds[newGameCount][0] + 9 + 161, panelBounds[newGameCount][1] + 3 + i * 2, colorTable[newGameCount][0]);
                    }
                    for (int i = 0; i < bookCount; i++) {
                        drawLine(screenGraphics, panelBounds[newGameCount][0] + 9, panelBounds[newGameCount][1] + 4, panelBounds[newGameCount][0] + 9 + i * 10, panelBounds[newGameCount][1] + 4, colorTable[newGameCount][1]);
                    }
                    if (bookCount < 20) {
                        bookCount++;
                    }
                }
                for (int i = 0; i < evalTable.length; i++) {
                    // Only lanes 0..4 are drawn, matching the five rows of colorTable.
                    if (evalTable[i][5] == 1 && evalTable[i][2] <= 4) {
                        setClipRect(22, 20, 132, 70);
                        if (selectionLocked && i == activeTile) {
                            drawOutlineRect(evalTable[i][0], evalTable[i][1], evalTable[i][3] * cellWidth2, 4, 0xffffff);
                            fillRect2(evalTable[i][0] + 1, evalTable[i][1] + 1, evalTable[i][3] * cellWidth2 - 1, 4 - 1, 0xffff00);
                        } else {
                            drawOutlineRect(evalTable[i][0], evalTable[i][1], evalTable[i][3] * cellWidth2, 4, colorTable[evalTable[i][2]][2]);
                            int span = evalTable[i][3] * cellWidth2 - 1;
                            int segColor = 0;
                            int dR = 0, dG = 0, dB = 0; // 增量
                            // Deltas use integer division by span. A 40 px bar fading red from 185
                            // toward 255 gets dR 1 and ends at 224, and a span wider than the
                            // channel difference gives 0.
                            for (int x = 0; x < evalTable[i][3] * cellWidth2 - 1; x++) {
                                // Pixels before evalTable[i][4] (the filled part) use gradient
                                // lane + 1, wrapping to 0 at 6. From the fill point on, entry 0 is
                                // used. Deltas reset at the switch, but x keeps counting from the
                                // bar start.
                                if (x == 0 || x == evalTable[i][4]) {
                                    if (x == 0 && evalTable[i][4] > 0) {
                                        if ((segColor = evalTable[i][2] + 1) >= 6) {
                                            segColor = 0;
                                        }
                                    }
                                    if (x == evalTable[i][4]) {
                                        segColor = 0;
                                    }
                                    dR = (gradientColors[segColor][1][0] - gradientColors[segColor][0][0]) / span; // 增量
                                    dG = (gradientColors[segColor][1][1] - gradientColors[segColor][0][1]) / span; // 增量
                                    dB = (gradientColors[segColor][1][2] - gradientColors[segColor][0][2]) / span; // 增量
                                }
                                screenGraphics.setColor(gradientColors[segColor][0][0] + x * dR, gradientColors[segColor][0][1] + x * dG, gradientColors[segColor][0][2] + x * dB);
                                screenGraphics.fillRect(evalTable[i][0] + 1 + x, evalTable[i][1] + 1, 1, 4 - 1);
                            }
                        }
                    }
                }
                if (musicPlaying || selectionLocked) {
                    if (evalTable[activeTile][2] <= 4) {
                        sprites[2].update();
                    }
                    // While the key is held, the sprite loops. After a completed hold it plays
                    // once, and then the tile is freed and the lock is dropped.
                    if (sprites[2].ended) {
                        if (musicPlaying) {
                            sprites[2].rewind();
                        } else if (selectionLocked) {
                            evalTable[activeTile][5] = 0;
                            selectionLocked = !selectionLocked;
                        }
                    }
                }
                if (!hintShown) {
                    if (bonusState == 1) {
                        resetClip();
                        setFontSize(screenGraphics, 0);
                        blinkCounter++;
                        // The hint shows on 6 of every 10 paints; on the other 4 the method
                        // returns early.
                        if (blinkCounter % 10 > 3) {
                            drawText(screenGraphics, new StringBuffer().append("\u8bf7\u957f\u6309\u201c").append(evalTable[bonusIndex][2] + 1).append("\u201d\u952e").toString(), (screenWidth - FontInfo.charWidth * 6) / 2, 92, 3410956, 16763904);
                        } else {
                            return;
                        }
                    }
                }
                break;
            default:
                if (animationFrame == 0) {
                    paintPopup();
                } else {
                    updateMenu2();
                }
                break;
        }
    }

    /**
     * 更新长按小游戏中移动的块
     */
    public final void updateTiles() {
        if (dialogOpen > 0) {
            return;
        }
        if (paused) {
            updateIdle(20);// 0x14
        }
        for (int i = 0; i < evalTable.length; i++) {
            if (evalTable[i][5] == 1) {
                if (bonusState != 1) {
                    // Tiles move 1 px per update except while a hint is waiting (bonusState 1).
                    // resultMax counts the newest tile's travel.
                    evalTable[i][0]--;
                    if (i == newestTileIndex) {
                        resultMax++;
                    }
                }
                // A tile wholly past the left edge frees its slot.
                if (evalTable[i][0] + evalTable[i][3] * cellWidth2 < 0) {
                    evalTable[i][5] = 0;
                } else if (evalTable[i][0] == anchorX) {
                    if (evalTable[i][2] < 5) {
                        if (!hintShown && bonusState == 2) {
                            bonusState = 0;
                            continue;
                        }
                    }
                } else if (evalTable[i][0] == anchorX + 4) {
                    if (!hintShown && bookCount == 0) {
                        bonusState = 1;
                        bonusIndex = i;
                        hitTimeMillis = System.currentTimeMillis();
                    }
                } else if (evalTable[i][0] + evalTable[i][3] * cellWidth2 < anchorX) {
                    // evalTable[i][6] is the sequence index after this tile. Once it reaches the
                    // end and the tile is past anchorX, play stops: resultIndex is 0 if at least 5
                    // holds succeeded (boardVersion), else 1.
                    if (evalTable[i][6] >= moveTableA[cursorRow].length) {
                        paused = true;
                        if (boardVersion >= 5) {
                            resultIndex = 0;
                        } else {
                            resultIndex = 1;
                        }
                    }
                }
            }
        }
        if (musicPlaying) {
            evalTable[activeTile][4]++;
            // A hold completes when the fill reaches the bar's interior width, the same bound the
            // gradient loop draws.
            if (evalTable[activeTile][4] >= evalTable[activeTile][3] * cellWidth2 - 1) {
                sprites[2].setGroup(5);
                selectionLocked = true;
                musicPlaying = false;
                hintShown = true;
                bonusState = 0;
                boardVersion++;
                if (evalTable[activeTile][6] >= moveTableA[cursorRow].length) {
                    paused = true;
                    if (boardVersion >= 5) {
                        resultIndex = 0;
                    } else {
                        resultIndex = 1;
                    }
                }
            }
        }
        // A new tile spawns only when all of these hold: bookIndex ms have passed since the last
        // spawn; the newest tile has moved its width plus 2 px, which is always true for the first
        // tile; and no hint is waiting. bookIndex is the previous length times 700, e.g. length 2
        // gives 1400 ms.
        if ((System.currentTimeMillis() - lastSaveTime > bookIndex)
                && (lastCapY == 0 || resultMax > resultCount)
                && (hintShown || (!hintShown && bonusState != 1))) {
            if (lastCapY < moveTableA[cursorRow].length) {
                // A negative lane entry spawns nothing but still advances the index, which gives a
                // rest. If every slot is active, the tile is skipped too.
                if (moveTableA[cursorRow][lastCapY] >= 0) {
                    for (int i = 0; i < evalTable.length; i++) {
                        if (evalTable[i][5] == 0) {
                            evalTable[i][0] = screenWidth;
                            // y is 31 + lane * 8, e.g. lane 2 gives 47.
                            evalTable[i][1] = 31 + moveTableA[cursorRow][lastCapY] * 8;
                            evalTable[i][2] = moveTableA[cursorRow][lastCapY];
                            evalTable[i][3] = moveTableB[cursorRow][lastCapY];
                            evalTable[i][4] = 0;
                            evalTable[i][5] = 1;
                            evalTable[i][6] = lastCapY + moveTableB[cursorRow][lastCapY];
                            newestTileIndex = i;
                            resultCount = evalTable[i][3] * cellWidth2 + 2;
                            resultMax = 0;
                            break;
                        }
                    }
                }
                bookIndex = moveTableB[cursorRow][lastCapY] * 700;
                // moveTableB entries must be positive, or lastCapY stops advancing.
                lastCapY += moveTableB[cursorRow][lastCapY];
                lastSaveTime = System.currentTimeMillis();
            }
        }
    }
}
