import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// 游戏主画布,负责各小游戏的绘制与逻辑
public final class MainCanvas extends Canvas implements Runnable, PlayerListener {
    public static int screenWidth;
    public static int screenHeight;
    public static long frameTime;
    public static boolean active;
    public static int gameMode;
    public static int inputState;
    public static int keyCode;                  // 当前按键
    public static int tickCount;
    public static int timer;
    public static int level;
    public static int offset;
    public static Graphics bufferGraphics;      // 离屏缓冲绘图接口
    public static Image backgroundImage;
    public AnimatedSprite[] sprites;
    public static int playerSide;
    public static int startSide;
    public static int round;
    public static int baseY = 11;
    public static int scrollY;
    public static int scrollSpeed;
    public static int animFrame;
    public static int blinkTimer;
    public static int selection;
    public static int saveType;
    public static int musicTrack;
    public static int optionIndex = 0;
    public static int gameSpeed = 70;
    public static int playingMusic = -1;
    public static int lastMusic = -1;
    public static int overlayState;             // 0为正常游戏,大于0为菜单/覆盖状态
    public static int helpMode;                 // 0显示暂停菜单,否则显示规则
    public static int stageIndex;
    public static int retryFlag;
    public static int stageVariant;
    public static boolean stageReady;
    public static int activeSide;
    public static int scrollDirection;
    public static int scrollOffset;
    public static int scrollDistance;
    public static int stageCounter;
    public static int stageLimit;
    public static int lastStageReached;
    public static int menuX;
    public static boolean quitToMenu;
    public static int menuLayout;
    public static int menuLeft;
    public static int menuRight;
    public static int menuY;
    public static boolean firePressed;
    public static int menuSelection;
    public static int cursorX;
    public static int cursorY;
    public static String[] pauseMenuItems = {"\u8fd4\u56de\u83dc\u5355", "\u6e38\u620f\u89c4\u5219", "\u8fd4\u56de\u6e38\u620f"};
    public static boolean dialogVisible;
    public static boolean dialogOpened;
    public static int dialogSegments;
    public static int dialogLeft;
    public static int dialogRight;
    public static int dialogClipX;
    public static int dialogClipWidth;
    public static boolean roundOver;
    public static int resultIndex;              // 0胜利,1失败
    public static int timeBarWidth;
    public static int timeTicks;
    public static int shiftFrame;
    public static boolean shifting;
    public static int dropStep;
    public static int dropY;
    public static int targetSlot;
    public static int pickedColumn;
    public static int rowOffset;
    public static int answerIndex;
    public static String[][] charGrid;
    public static int gridRow;
    public static int gridRowMax;
    public static int gridRowUnused;
    public static int pickResult;               // 1选对,2选错
    public static int correctCount;
    public static int wrongCount;
    public static int resultTimer;
    public static int timeBarStep;
    // 方向箭头按钮: {列偏移, X偏移, Y, 宽, 高, 源X, 源Y, 按下标志, 按下计时}
    public static int[][] arrowButtons = {{0, -9, 130, 6, 11, 108, 12, 0, 0}, {4, 12, 130, 6, 11, 114, 12, 0, 0},
            {2, 0, 115, 11, 6, 108, 0, 0, 0}, {2, 0, 150, 11, 6, 108, 6, 0, 0}};
    public static int[][] board;                // 棋盘,-1为可落子位置
    public static int boardCursorX;
    public static int boardCursorY;
    public static int flipTimer;
    public static int currentPlayer;
    public static int[] pieceCounts;
    public static int[] moveCounts;
    public static int colorChoice;
    public static int humanPlayer;
    public static int computerPlayer;
    public static int winnerIndex;
    public static int aiLevel;
    public static int bestWeight;
    public static int dialogType;
    public static int lastMoveX;
    public static int lastMoveY;
    public static boolean gameOver;
    public static String[] resultTexts = {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25"};
    public static boolean stateChanged;

    // 绘制暂停菜单并处理选择
    public final void drawPauseMenu() {
        int i = 0;
        int j = 0;
        drawMenuBackground(bufferGraphics);
        // The text y centres four lines of FontInfo.height + 1 in 83 px, e.g. height 12 gives (83
        // - 52) / 2 = 15.
        drawMenuStrip(bufferGraphics, pauseMenuItems, menuX, menuY + baseY + (83 - (FontInfo.height + 1) * 4) / 2, FontInfo.height + 1, menuY, 42, 0, false);
        drawMenuStrip(bufferGraphics, pauseMenuItems, menuX, menuY + baseY + (83 - (FontInfo.height + 1) * 4) / 2, FontInfo.height + 1, menuY + 23 + 15, 47, 15, false);
        drawMenuStrip(bufferGraphics, pauseMenuItems, menuX, menuY + baseY + (83 - (FontInfo.height + 1) * 4) / 2, FontInfo.height + 1, menuY + 23 + 35, 47, 15, true);
        // Items are 20 px apart, so the selected one is at menuX + menuSelection * 20.
        drawHighlightedText(bufferGraphics, pauseMenuItems[menuSelection], menuX + menuSelection * 20, menuY + baseY + (83 - (FontInfo.height + 1) * 4) / 2, FontInfo.height + 1, 7223562);
        sprites[1].x = cursorX;
        sprites[1].y = cursorY + 20;
        sprites[1].update();
        // Fire acts only once sprite 1 is ready, and the press is consumed.
        if (firePressed && sprites[1].ready) {
            startSpriteAnimation(1, cursorX, cursorY, 6);
            firePressed = false;
            switch (menuSelection) {
                // 0 goes to state 2. 2 resumes and frees images 15 and 23, which openPauseMenu
                // loaded.
                case 0:
                    overlayState = 0;
                    changeState(2);
                    quitToMenu = false;
                    break;
                case 1:
                    helpMode = 1;
                    break;
                case 2:
                    overlayState = 0;
                    unloadImage(15);
                    unloadImage(23);
                    if (gameMode == 14) {
                        menuY = 13;
                    }
                    break;
                default:
                    break;
            }
            // Flagged only when the overlay stays open and is not 5, e.g. after choosing the
            // rules.
            if (overlayState != 0 && overlayState != 5) {
                stateChanged = true;
            }
        }
    }

    // 初始化暂停菜单布局
    public final void openPauseMenu() {
        menuLayout = 3;
        menuLeft = (screenWidth - 106) / 2 + 2;
        menuRight = menuLeft + 87 + 2;
        menuY = screenHeight / 4;
        // Centres the item row, whose span is 20 px per gap plus one character, e.g. 3 items at
        // width 12 give 52 px. Selection starts on the last item, with the cursor over its centre.
        menuX = (screenWidth - (20 * (pauseMenuItems.length - 1) + FontInfo.charWidth)) / 2;
        cursorX = menuX + 20 * (pauseMenuItems.length - 1) + FontInfo.charWidth / 2;
        cursorY = 118;
        menuSelection = pauseMenuItems.length - 1;
        loadImage(15);
        loadImage(23);
    }

    // 打开对话框并重置展开动画
    public final void openDialog(boolean visible) {
        dialogVisible = visible;
        dialogOpened = false;
        // Edges start 32 px in from the box left (screenWidth - 98) / 2 and 15 px apart, with one
        // segment.
        dialogSegments = 1;
        dialogLeft = (screenWidth - 98) / 2 + 32;
        dialogRight = (screenWidth - 98) / 2 + 15 + 32;
    }

    // 绘制对话框外框,并逐帧向两侧展开
    public final void drawDialogFrame(int y) {
        if (ImageStore.images[17] == null) {
            loadImage(17);
        }
        // Fills 16 px pieces on each side. The count is set below from the left edge (2 below x
        // 53, 1 below 69) and is used from the next frame.
        for (int k = 0; k < dialogSegments; k++) {
            drawRegion(bufferGraphics, 17, 0 + (screenWidth - 98) / 2 + 15 + 16 - k * 16, y, 16, 62, 15, 0, 0);
            drawRegion(bufferGraphics, 17, 0 + (screenWidth - 98) / 2 + 15 + 32 + k * 16, y, 16, 62, 15, 0, 0);
        }
        drawRegion(bufferGraphics, 17, 0 + dialogLeft - 2, y, 19, 62, 0, 0, 0);
        drawRegion(bufferGraphics, 17, 0 + dialogRight - 2, y, 19, 62, 31, 0, 0);
        if (dialogLeft - 2 < 53) {
            dialogSegments = 2;
        } else if (dialogLeft - 2 < 69) {
            dialogSegments = 1;
        }
        // Each frame moves both edges 3 px outward until the left edge is within 2 px of the box
        // left. The clip widens with them, so drawWordResult reveals its text gradually. When
        // done, the edges take the fixed values 37 and 120 and the clip covers the screen. E.g.
        // with screenWidth 176 the box left is 39, and the left edge starts at 71 and takes 12
        // frames.
        if (dialogLeft + 2 > (screenWidth - 98) / 2) {
            dialogLeft -= 3;
            dialogRight += 3;
            dialogClipX = dialogLeft + 15;
            dialogClipWidth = dialogRight - dialogLeft - 15;
            if (dialogLeft + 2 <= (screenWidth - 98) / 2) {
                dialogLeft = 37;
                dialogRight = 120;
                dialogClipX = 0;
                dialogClipWidth = screenWidth;
                dialogOpened = true;
            }
        }
    }

    /**
     * Handles the choice from a stage dialog. With quitToMenu it goes to state 2 with overlay 3.
     * Off stage 24, choice 1 steps stageIndex, stageCounter and stageLimit back one, sets
     * retryFlag and loads 236 + stageVariant - 1 (variant 1 gives 236). Otherwise it loads
     * stageIndex.
     */
    public final void continueStage(int choice) {
        if (quitToMenu) {
            changeState(2);
            overlayState = 3;
            stateChanged = true;
            return;
        }
        int stage = stageIndex;
        if (stageIndex == 24) {
            if (choice == 0) {
                lastStageReached = 1;
            }
        } else if (choice == 1) {
            stageIndex--;
            stageCounter--;
            stageLimit--;
            retryFlag = 1;
            stage = 236 + (stageVariant - 1);
        }
        changeState(4);
        loadStage(stage);
        activeSide = startSide;
        stageReady = false;
        // startSide 0 starts unscrolled. Any other side starts scrollDistance back, with direction
        // 1.
        if (startSide == 0) {
            scrollOffset = 0;
            scrollDirection = 0;
            return;
        }
        scrollOffset = -scrollDistance;
        scrollDirection = 1;
    }

    // 绘制选字游戏画面
    public final void paintWordGame() {
        clearScreen(bufferGraphics, 0);
        switch (overlayState) {
            case 0:
                if (backgroundImage == null) {
                    loadBackground(8);
                }
                drawBackground(bufferGraphics, 0, 0);
                drawWordBoard(0, 0);
                drawTimeBar();
                drawPickResult(0, 0);
                if (dialogVisible) {
                    drawWordResult();
                    return;
                }
                break;
            default:
                if (helpMode == 0) {
                    drawPauseMenu();
                    return;
                }
                drawRules();
                break;
        }
    }

    // 绘制字格、方向箭头与文字
    public final void drawWordBoard(int x, int y) {
        int dx = 0;
        int dy = 0;
        int dw = 0;
        int dh = 0;
        int dsx = 0;
        int dsy = 0;
        int transform = 0;
        // shiftFrame 1-6 squashes the slots about their centre: 15 px tall at frames 1-2 and 5-6,
        // 3 px at frames 3-4, with the source moved 21 px left. Frames 1-2 also pass transform
        // 180.
        switch (shiftFrame) {
            case 1:
            case 2:
                dy = 4;
                dh = -8;
                dsx = -21;
                dsy = 2;
                transform = 180;
                break;
            case 3:
            case 4:
                dy = 10;
                dh = -20;
                dsx = -21;
                dsy = 18;
                break;
            case 5:
            case 6:
                dy = 4;
                dh = -8;
                dsx = -21;
                dsy = 2;
                break;
            default:
                break;
        }
        for (int k = 0; k < 4; k++) {
            drawRegion(bufferGraphics, 17, x + 47 + k * 21 + 0, y + 94 + dy, 20, 23 + dh, 92 + dsx, 25 + dsy, transform);
        }
        for (int k = 0; k < 8; k++) {
            // Only the four slots from rowOffset animate. The rest keep the plain image.
            if (k >= rowOffset && k <= rowOffset + 3) {
                drawRegion(bufferGraphics, 17, x + 5 + k * 21 + 0, y + 124 + dy, 20, 23 + dh, 92 + dsx, 25 + dsy, transform);
            } else {
                drawRegion(bufferGraphics, 17, x + 5 + k * 21, y + 124, 20, 23, 92, 25, 0);
            }
        }
        for (int k = 0; k < 4; k++) {
            // A pressed arrow ([7] = 1) shows its pressed image, 7 px right and 24 px down in the
            // source, for 3 frames.
            if (arrowButtons[k][7] == 1) {
                arrowButtons[k][8]++;
                if (arrowButtons[k][8] == 3) {
                    arrowButtons[k][7] = 0;
                    arrowButtons[k][8] = 0;
                }
            }
            // An arrow is hidden at its limit: left at rowOffset 0, right at 4, up at row 1, down
            // at gridRowMax.
            if (k == 0 && rowOffset <= 0 || k == 1 && rowOffset >= 4 || k == 2 && gridRow <= 1 || k == 3 && gridRow >= gridRowMax) {
                if (k == 3) {
                    break;
                }
            } else {
                // Arrow x follows the four-slot window: (rowOffset + column) * 21 + offset. E.g.
                // the left arrow at rowOffset 1 is at x 12.
                drawRegion(bufferGraphics, 17, x + (rowOffset + arrowButtons[k][0]) * 21 + arrowButtons[k][1], y + arrowButtons[k][2], arrowButtons[k][3], arrowButtons[k][4],
                        arrowButtons[k][5] + arrowButtons[k][7] * 7, arrowButtons[k][6] + arrowButtons[k][7] * 24, 0);
            }
        }
        // Characters are hidden during the shift. The picked column is drawn at dropY instead of
        // the slot's text line.
        if (shiftFrame == 0) {
            for (int k = 0; k < 4; k++) {
                int color = 0;
                int charY = 124 + (23 - FontInfo.height) / 2;
                if (k == pickedColumn) {
                    charY = dropY;
                    if (dropStep >= 1 && dropStep <= 3) {
                        color = 16711680;
                    }
                }
                drawText(bufferGraphics, charGrid[gridRow][k], x + (5 + (20 - FontInfo.charWidth) / 2) + rowOffset * 21 + k * 21, y + charY, color);
                // Row 0 is always drawn in the fixed top slots from x 47.
                drawShadowText(bufferGraphics, charGrid[0][k], x + (47 + (20 - FontInfo.charWidth) / 2) + k * 21, y + (94 + (23 - FontInfo.height) / 2), 16757760, 4928768);
            }
        }
    }

    // 绘制时间条,时间用尽则本局失败
    public final void drawTimeBar() {
        drawRectangle(32, 173, 112, 6, 16763392);
        for (int k = 0; k < 2; k++) {
            drawLine(bufferGraphics, 33, 174 + k * 4, 143, 174 + k * 4, 2044735);
        }
        fillRectangle(33, 175, 111, 3, 0);
        fillRectangle(33, 175, timeBarWidth, 3, 4294710);
        fillRectangle(33, 176, timeBarWidth, 1, 2871050);
        if (!roundOver) {
            // The bar grows only while no pick is dropping and the row is not shifting. It gains 1
            // px every timeBarStep ticks, up to 111. timeTicks wraps at 100, so a step that does
            // not divide 100 restarts its count there. E.g. timeBarStep 4 gives 25 px per 100
            // ticks and fills the bar in 444 ticks.
            if (timeBarWidth < 111 && !shifting && dropStep == 0) {
                timeTicks++;
                if (timeTicks % timeBarStep == 0) {
                    timeBarWidth++;
                }
                if (timeTicks >= 100) {
                    timeTicks = 0;
                    return;
                }
            } else if (timeBarWidth >= 111) {
                // A full bar loses the round (result 1).
                roundOver = true;
                openDialog(true);
                resultIndex = 1;
            }
        }
    }

    // 绘制选字对错标记
    public final void drawPickResult(int x, int y) {
        // The mark appears in the target slot after 5 frames and the larger image to its left
        // after 10. Both are chosen by pickResult.
        if (pickResult > 0) {
            if (resultTimer >= 5) {
                drawRegion(bufferGraphics, 17, x + 47 + targetSlot * 21 + 1, y + 94 + 3, 17, 16, (pickResult - 1) * 17, 72, 0);
            }
            if (resultTimer >= 10) {
                drawRegion(bufferGraphics, 17, x + 47 - 17, y + 94 - 2, 15, 28, 97 + (pickResult - 1) * 16, 49, 0);
            }
        }
    }

    // 绘制本局结果对话框
    public final void drawWordResult() {
        clearScreen(bufferGraphics, 0);
        drawDialogFrame(screenHeight / 3 - 6);
        setClipArea(dialogClipX, 0, dialogClipWidth, screenHeight);
        drawShadowText(bufferGraphics, resultTexts[resultIndex], (screenWidth - FontInfo.charWidth * 4) / 2, screenHeight / 3 - 6 + baseY + (40 - FontInfo.height) / 2, 15847939, 8275485);
    }

    // 更新选字游戏:落字动画、判定对错、胜负统计
    public final void updateWordGame() {
        // closeRound is called on every update while the round is over.
        if (roundOver) {
            closeRound(50);
        }
        // dropStep counts frames from the pick. Frames 1-3 only tint the chosen character red.
        // From frame 4 it rises 5 px a frame until it reaches the top row's text line, where it is
        // judged.
        if (dropStep > 0 && !roundOver) {
            dropStep++;
            if (dropStep >= 4) {
                dropY -= 5;
                if (dropY <= 94 + (23 - FontInfo.height) / 2) {
                    // A pick is correct when it equals answerChars[answerIndex / 4]. Only a
                    // correct pick is written into row 0 at targetSlot.
                    if (charGrid[gridRow][pickedColumn].equals(FontInfo.answerChars[answerIndex / 4])) {
                        charGrid[0][targetSlot] = charGrid[gridRow][pickedColumn];
                        pickResult = 1;
                    } else {
                        pickResult = 2;
                    }
                    dropY = 94 + (23 - FontInfo.height) / 2;
                }
            }
        }
        if (pickResult > 0 && !roundOver) {
            // Feedback runs for 25 frames: the mark appears at 5, the side image at 10, and the
            // pick is tallied at 25.
            resultTimer++;
            if (resultTimer >= 25) {
                if (pickResult == 1) {
                    correctCount++;
                } else if (pickResult == 2) {
                    wrongCount++;
                }
                // 7 correct wins and 4 wrong loses. Otherwise the row shifts through shiftFrame 1
                // to 6, then refreshRow(8) refills it.
                if (correctCount < 7 && wrongCount < 4) {
                    pickResult = 0;
                    dropStep = 0;
                    resultTimer = 0;
                    shifting = true;
                } else {
                    roundOver = true;
                    openDialog(true);
                    if (correctCount >= 7) {
                        resultIndex = 0;
                    } else {
                        resultIndex = 1;
                    }
                }
            }
        }
        if (shifting) {
            shiftFrame++;
            if (shiftFrame == 7) {
                shiftFrame = 0;
                shifting = false;
                refreshRow(8);
            }
        }
    }

    // 处理选字游戏按键
    public final void handleWordGameKeys() {
        if (keyCode == 0) {
            return;
        }
        // These busy returns leave keyCode set.
        if (dropStep > 0) {
            return;
        }
        if (shifting) {
            return;
        }
        if (roundOver) {
            return;
        }
        if (overlayState > 0) {
            handleOverlayKeys();
            return;
        }
        // Each action accepts a small key code or the keypad digit as ASCII: 1 or '2' (50)
        // previous row, 2 or '8' (56) next row, 3 or '4' (52) shift left, 4 or '6' (54) shift
        // right, 5 or '5' (53) pick, 7 pause.
        if (keyCode != 1 && keyCode != 50) {
            if (keyCode != 2 && keyCode != 56) {
                if (keyCode != 3 && keyCode != 52) {
                    if (keyCode != 4 && keyCode != 54) {
                        if (keyCode != 5 && keyCode != 53) {
                            if (keyCode == 7 && overlayState == 0) {
                                overlayState = 6;
                                openPauseMenu();
                            }
                        } else if (rowOffset + 2 > targetSlot && rowOffset - 2 <= targetSlot) {
                            // A pick is allowed only when targetSlot - rowOffset is in -2..1, so
                            // pickedColumn stays in 0..3. E.g. rowOffset 1 and targetSlot 0 give
                            // column 1.
                            pickedColumn = targetSlot + 2 - rowOffset;
                            dropStep = 1;
                        }
                    } else if (rowOffset < 5) {
                        // These keys keep rowOffset in -1..5.
                        rowOffset++;
                        arrowButtons[1][7] = 1;
                    }
                } else if (rowOffset > -1) {
                    rowOffset--;
                    arrowButtons[0][7] = 1;
                }
            } else if (gridRow < gridRowMax) {
                gridRow++;
                arrowButtons[3][7] = 1;
            }
        } else if (gridRow > 1) {
            // gridRow stays in 1..gridRowMax, because row 0 holds the target characters.
            gridRow--;
            arrowButtons[2][7] = 1;
        }
        keyCode = 0;
    }

    // 绘制棋盘游戏画面
    public final void paintReversi() {
        clearScreen(bufferGraphics, 0);
        switch (overlayState) {
            case 0:
                if (backgroundImage == null) {
                    loadBackground(7);
                }
                drawBackground(bufferGraphics, 0, 0);
                for (int k = 0; k < 2; k++) {
                    // k = 0 draws pieceCounts[1] at x 137 on the top line, and k = 1 draws
                    // pieceCounts[0] at x 27, 194 px lower.
                    drawText(bufferGraphics, new StringBuffer().append("X ").append(pieceCounts[1 - k]).toString(), 27 + (1 - k) * 110,
                            -1 + (25 - FontInfo.height) / 2 + k * 194 - 1, 0);
                }
                for (int x = 0; x < board.length; x++) {
                    for (int y = 0; y < board[x].length; y++) {
                        // Cell values: 1 and 2 are settled pieces (source x 65), 3 and 4 are
                        // pieces being flipped (source x 78), and -1 is a legal move drawn as a
                        // red outline. Cells are 18 px apart from (19, 40), e.g. cell (2, 3) is
                        // drawn at (55, 94).
                        if (board[x][y] != 1 && board[x][y] != 2) {
                            if (board[x][y] != 3 && board[x][y] != 4) {
                                if (board[x][y] == -1) {
                                    drawRectangle(19 + x * 18, 40 + y * 18, 12, 12, 16711680);
                                }
                            } else {
                                drawRegion(bufferGraphics, 17, 19 + x * 18, 40 + y * 18, 13, 13, 78, 48 + (board[x][y] - 3) * 13, 0);
                            }
                        } else {
                            drawRegion(bufferGraphics, 17, 19 + x * 18, 40 + y * 18, 13, 13, 65, 48 + (board[x][y] - 1) * 13, 0);
                        }
                    }
                }
                // 标记上一步落子的四个角
                for (int k = 0; k < 4; k++) {
                    // k % 2 picks the left or right corner (0 or 14 px) and k > 1 the top or
                    // bottom. Each corner gets a 3 px horizontal and a 3 px vertical tick.
                    drawLine(bufferGraphics, 17 + lastMoveX * 18 + k % 2 * 14, 39 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14,
                            17 + lastMoveX * 18 + 2 + k % 2 * 14, 39 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14, 16760832);
                    drawLine(bufferGraphics, 18 + lastMoveX * 18 + k % 2 * 14, 38 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14, 18 + lastMoveX * 18 + k % 2 * 14,
                            38 + lastMoveY * 18 + 2 + (k > 1 ? 1 : 0) * 14, 16760832);
                }
                drawRectangle(0 + boardCursorX + 1, 0 + boardCursorY + 1, 16, 16, 16776960);
                if (dialogVisible) {
                    drawReversiDialog();
                    return;
                }
                break;
            default:
                if (helpMode == 0) {
                    drawPauseMenu();
                    return;
                }
                drawRules();
                break;
        }
    }

    // 绘制棋盘游戏的提示对话框
    public final void drawReversiDialog() {
        drawDialogFrame(screenHeight / 3);
        // Text waits until the frame has finished opening.
        if (dialogOpened) {
            int textIndex = 0;
            int textY = 0;
            switch (dialogType) {
                case 0:
                    textIndex = 0;
                    textY = baseY + (20 - FontInfo.height) / 2;
                    break;
                case 1:
                    // Names the player who must pass: currentPlayer 1 or 2 gives index 0 or 1.
                    textIndex = currentPlayer - 1;
                    textY = baseY + (40 - FontInfo.height) / 2;
                    break;
                case 2:
                    textY = baseY + (20 - FontInfo.height) / 2;
                    break;
                case 3:
                    textIndex = winnerIndex;
                    textY = baseY + (40 - FontInfo.height) / 2;
                    break;
                default:
                    break;
            }
            if (dialogType != 2) {
                drawShadowText(bufferGraphics, dialogTexts[dialogType][textIndex], (screenWidth - FontInfo.charWidth * dialogTexts[dialogType][textIndex].length()) / 2, screenHeight / 3 + textY, 15847939, 8275485);
            }
            // Dialog 0 shows both piece images 36 px apart, with a red box on colorChoice.
            if (dialogType == 0) {
                for (int k = 0; k < 2; k++) {
                    drawRegion(bufferGraphics, 17, 62 + k * 36, screenHeight / 3 + baseY + 20 + 2, 13, 13, 65, 48 + k * 13, 0);
                }
                drawRectangle(60 + colorChoice * 36, screenHeight / 3 + baseY + 20, 16, 16, 16711680);
                return;
            }
            // Dialog 2 shows both labels, each with its piece count 20 px below.
            if (dialogType == 2) {
                for (int k = 0; k < 2; k++) {
                    drawShadowText(bufferGraphics, dialogTexts[dialogType][k], (screenWidth - (36 + FontInfo.charWidth * 2)) / 2 + k * 36, screenHeight / 3 + textY, 15847939, 8275485);
                    drawShadowText(bufferGraphics, String.valueOf(pieceCounts[k]), (screenWidth - (36 + FontInfo.charWidth * 2)) / 2 + (FontInfo.charWidth - 6) + k * 36,
                            screenHeight / 3 + textY + 20, 15847939, 8275485);
                }
            }
        }
    }

    // 更新棋盘游戏:翻子动画、换手、终局判定
    public final void updateReversi() {
        if (overlayState > 0) {
            return;
        }
        if (gameOver) {
            return;
        }
        if (dialogVisible) {
            return;
        }
        computerMove();
        // flipTimer counts 5 down to 0 after a computer move, one step per update. At 3 the
        // flipping pieces 3 and 4 swap images, at 1 they settle to 1 and 2 by subtracting 2, and
        // at 0 the turn is handed on.
        if (flipTimer > 0) {
            flipTimer--;
            if (flipTimer == 3) {
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        if (board[x][y] == 3) {
                            board[x][y] = 4;
                        } else if (board[x][y] == 4) {
                            board[x][y] = 3;
                        }
                    }
                }
            } else if (flipTimer == 1) {
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        if (board[x][y] >= 3) {
                            board[x][y] -= 2;
                        }
                    }
                }
            } else if (flipTimer == 0) {
                // Players are 1 and 2, so 3 - p always names the other one.
                beginTurn(3 - currentPlayer);
                return;
            }
        } else if (flipTimer == 0) {
            // Neither side has a legal move, so the game ends and dialog 2 shows both piece
            // counts.
            if (moveCounts[0] == 0 && moveCounts[1] == 0) {
                System.out.println("\u6e38\u620f\u7ed3\u675f");
                gameOver = true;
                dialogVisible = true;
                dialogType = 2;
                return;
            }
            // Only the side to move is checked. If it has no move it gets the pass dialog 1,
            // unless all 64 cells hold pieces, which ends the game instead.
            if (currentPlayer == humanPlayer && moveCounts[humanPlayer - 1] == 0 || currentPlayer == computerPlayer && moveCounts[computerPlayer - 1] == 0) {
                System.out.println(new StringBuffer().append("\u65e0\u68cb\u53ef\u8d70 = ").append(currentPlayer).toString());
                dialogVisible = true;
                dialogType = 1;
                if (pieceCounts[humanPlayer - 1] + pieceCounts[computerPlayer - 1] == 64) {
                    dialogType = 2;
                    gameOver = true;
                    System.out.println(new StringBuffer().append("\u5206\u51fa\u80dc\u8d1f = ").append(currentPlayer).toString());
                }
            }
        }
    }

    // 电脑落子:按难度选择可落子位置,并带有随机性
    public final void computerMove() {
        if (currentPlayer == humanPlayer) {
            return;
        }
        if (flipTimer > 0) {
            return;
        }
        int moved = 0;
        // Level 2 first raises bestWeight to the highest weight among legal cells (-1). bestWeight
        // is reset only after a move, so it carries over frames that place nothing.
        if (aiLevel == 2) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (board[x][y] == -1 && moveWeights[x][y] > bestWeight) {
                        bestWeight = moveWeights[x][y];
                    }
                }
            }
        }
        for (int x = 0; x < 8; x++) {
            int y = 0;
            while (y < 8) {
                // A legal cell is taken only at level 1 (any cell) or at level 2 when it has the
                // best weight, and then only when randomInt(0, 5) returns 0. When every candidate
                // is skipped nothing is placed, and the next update tries again.
                if (board[x][y] != -1 || aiLevel != 1 && (aiLevel != 2 || moveWeights[x][y] != bestWeight) || randomInt(0, 5) != 0) {
                    y++;
                    continue;
                }
                // Placing records lastMoveX/Y for the corner marks, flips from the new cell, gives
                // currentPlayer to the other side and starts the 5-step flip animation.
                board[x][y] = currentPlayer;
                lastMoveX = x;
                lastMoveY = y;
                flipPieces(3 - currentPlayer, x, y);
                currentPlayer = 3 - currentPlayer;
                bestWeight = 0;
                flipTimer = 5;
                moved = 1;
                break;
            }
            // One move per call: the outer loop ends as soon as a cell is taken.
            if (moved != 0) {
                return;
            }
        }
    }
}
