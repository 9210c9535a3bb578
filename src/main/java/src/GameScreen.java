import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * The GameScreen class is a custom Canvas that manages the game's
 * different scenes and user interactions.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public static int screenWidth;
    public static int screenHeight;
    public static long frameTime;
    public static boolean running;
    public static int gameState;
    public static int stateTimer;
    public static int subState;
    public static int pressedKey;
    public static int frameCount;
    public static Random random;
    public static int pauseTimer;
    public static int keyDelay;
    public static int arrowBlinkCounter;
    public static int[][] grid;
    public static Graphics screenGraphics;
    public static Image menuImage;
    public TrackCursor[] cursors;
    public static final int charsPerLine = 160 / TextMetrics.charWidth;
    public static int menuTextOffset = 11;
    public static int musicState = 0;
    public static boolean musicOn;
    public static int volume = 70;
    public static int menuPage;
    public static int infoMode;
    public static int menuMode;
    public static int textIndex;
    public static int arrowOffset;
    public static int textGroup;
    public static int menuTop;
    public static boolean modeUnlocked;
    public static boolean modeMenuOpened;
    public static int modeIndex;
    public static int blinkCounter;
    public static int backgroundX1;
    public static int backgroundX2;
    public static int soundPromptStep;
    public static int panelSegments;
    public static int panelLeft;
    public static int panelRight;
    public static int panelTop;
    public static boolean selectionPending;
    public static boolean panelOpen;
    public static int menuIndex;
    public static int cursorX;
    public static int cursorY;
    public static int modeDelay;
    /**
     * Each row holds a sprite index, x, y, and the last two values passed to drawSpriteFrame.
     */
    public static int[][] slideCards = {{5, 0, 8, 12, 16}, {3, 58, 8, 40, 10}, {6, 116, 8, 41, 12}, {7, 174, 8, 92, 25}};
    public static String[] menuLabels = {"\u9000\u51fa", "\u6a21\u5f0f", "\u5173\u4e8e", "\u5e2e\u52a9", "\u97f3\u4e50",
            "\u7ee7\u7eed", "\u5f00\u59cb"};
    public static String[] subMenuLabels = {"\u8fd4\u56de\u83dc\u5355", "\u6e38\u620f\u89c4\u5219", "\u8fd4\u56de\u6e38\u620f"};
    public static int scrollLine;
    public static boolean textEnd;
    public static int boardRows;
    public static int boardColumns;
    public static int roundCount;
    public static int lifeCount;
    public static int randomStage;
    public static boolean rebuildMenu;
    public static boolean resumeGame;

    public static final int randomBetween(int min, int max) {
        // Int arithmetic wraps, so the swap also holds when min + max overflows. For example, min
        // 5 and max 2 give sum 7, then max 5 and min 2.
        if (min > max) {
            // swap the bounds without a temporary
            int sum;
            max = (sum = min + max) - max;
            min = sum - max;
        }
        // The result lies in [min, max], both ends included. For example, randomBetween(1, 3) adds
        // 1 to a remainder of 0 to 2.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    public static final void resetClip() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void setClip(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void drawRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.drawRect(x, y, width, height);
    }

    public static final void drawRectOn(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static final void fillRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    public static final void fillRectOn(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * 0 selects size 8, 2 selects 16, and 1 or any other index selects 0. Face 32 and style 0 are
     * MIDP's proportional face and plain style.
     */
    public static final void setFontSize(Graphics graphics, int sizeIndex) {
        int size = 0;
        switch (sizeIndex) {
            case 0:
                size = 8;
                break;
            case 1:
                size = 0;
                break;
            case 2:
                size = 16;
                break;
            default:
                break;
        }
        graphics.setFont(Font.getFont(32, 0, size));
    }

    public static final void printException(Exception exception) {
        exception.printStackTrace();
    }

    public final void drawIntro() {
        if (Screen.images[1] == null || Screen.images[2] == null) {
            loadSprite(1);
            loadSprite(2);
        }
        setFontSize(screenGraphics, 0);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawSpriteFrame(screenGraphics, 1, backgroundX1, 0, screenWidth, screenHeight, 0, 0, 0);
        drawSpriteFrame(screenGraphics, 1, backgroundX2, 0, screenWidth, screenHeight, 0, 0, 90);
        // The two copies each move 1 px per frame. When one passes -screenWidth, it jumps to the
        // right edge, and neither moves on that frame.
        if (backgroundX1 < -screenWidth) {
            backgroundX1 = screenWidth - 1;
        } else if (backgroundX2 < -screenWidth) {
            backgroundX2 = screenWidth - 1;
        } else {
            backgroundX1--;
            backgroundX2--;
        }
        drawSpriteFrame(screenGraphics, 7, 41, 0, screenWidth, screenHeight, 0, 0, 0);
        drawSpriteFrame(screenGraphics, 5, 103, 100, screenWidth, screenHeight, 0, 0, 0);
        drawSpriteFrame(screenGraphics, 3, 10, 85, screenWidth, screenHeight, 0, 0, 0);
        drawSpriteFrame(screenGraphics, 2, 2, 8, screenWidth, screenHeight, 0, 0, 0);
        resetClip();
        if (soundPromptStep == 0) {
            drawTextLine(screenGraphics, "\u662f\u5426\u6253\u5f00\u97f3\u4e50", (screenWidth - TextMetrics.charWidth * 6) / 2, screenHeight - 33, 676864, 16774656);
            drawTextLine(screenGraphics, "\u662f", 10, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
            drawTextLine(screenGraphics, "\u5426", screenWidth - 20, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
            return;
        }
        // The continue hint blinks on a 10-frame cycle. It shows while blinkCounter is 1 to 6 and
        // is hidden from 7 to 10, where the counter wraps.
        if (soundPromptStep == 1) {
            blinkCounter++;
            if (blinkCounter <= 6) {
                drawTextLine(screenGraphics, "\u6309\u5de6\u952e\u7ee7\u7eed", 10, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
                return;
            }
            if (blinkCounter >= 10) {
                blinkCounter = 0;
            }
        }
    }

    public final void handleIntroKey() {
        if (pressedKey == 0) {
            return;
        }
        // The navigation codes and the digit characters '2', '8', '4', '6' and '5' do nothing
        // here, but they are still consumed below.
        if (pressedKey != 1 && pressedKey != 50 && pressedKey != 2 && pressedKey != 56 && pressedKey != 3 && pressedKey != 52 && pressedKey != 4 && pressedKey != 54 && pressedKey != 5 && pressedKey != 53) {
            if (pressedKey == 6) {
                // On the first press, code 6 accepts music. On the second, it leaves the intro.
                // Code 7 only skips the prompt with music left off.
                if (soundPromptStep == 0) {
                    soundPromptStep = 1;
                    musicOn = true;
                    musicState = 1;
                } else if (soundPromptStep == 1) {
                    soundPromptStep = 0;
                    // The old state is released while gameState still names it, and only then are
                    // parts 1 and 2 of state 2 loaded.
                    releaseState(gameState);
                    gameState = 2;
                    loadStatePart(gameState, 1);
                    loadStatePart(gameState, 2);
                }
            } else if (pressedKey == 7 && soundPromptStep == 0) {
                soundPromptStep = 1;
            }
        }
        pressedKey = 0;
    }

    public final void drawMenu() {
        switch (menuPage) {
            case 0:
                if (panelOpen) {
                    if (menuImage == null) {
                        setMenuState(2);
                    }
                    drawLayer(screenGraphics, 0, 0);
                    // On the main page, entry 1 is only highlighted once modeUnlocked is set.
                    if (menuPage != 0 || menuIndex != 1 || modeUnlocked) {
                        drawMenuText(screenGraphics, menuLabels[menuIndex], 22 + menuIndex * 20, panelTop + menuTextOffset + (20 - TextMetrics.fontHeight) / 2, 20, 7223562);
                    }
                    cursors[1].x = cursorX;
                    cursors[1].y = cursorY;
                    cursors[1].update();
                } else {
                    drawBackground(screenGraphics);
                    drawMenuPanel(screenGraphics, menuLabels, 22, panelTop + menuTextOffset + (20 - TextMetrics.fontHeight) / 2, 20, panelTop, 62, 0, true);
                }
                resetClip();
                // cards sliding leftwards and wrapping around
                for (int i = 0; i < 4; i++) {
                    drawRect(slideCards[i][1], slideCards[i][2] - 3, 52, 118, 0);
                    drawRect(slideCards[i][1] + 1, slideCards[i][2] - 2, 50, 116, 16777215);
                    drawRect(slideCards[i][1] + 2, slideCards[i][2] - 1, 48, 114, 5329210);
                    fillRect(slideCards[i][1] + 3, slideCards[i][2], 47, 113, 8487265);
                    drawSpriteFrame(screenGraphics, slideCards[i][0], slideCards[i][1] + 3, slideCards[i][2], 47, 113, slideCards[i][3], slideCards[i][4], 0);
                    // Cards move 2 px per frame. With even starting x values, a card reaches -60
                    // and then wraps to 174.
                    slideCards[i][1] -= 2;
                    if (slideCards[i][1] < -58) {
                        slideCards[i][1] = 174;
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                drawSubMenu();
                return;
            case 5:
                drawScrollingText(TextMetrics.introLines, 4);
                break;
            default:
                break;
        }
    }

    public final void handleMenuKey() {
        if (selectionPending) {
            return;
        }
        // The scroll branches return before pressedKey is cleared, so the key stays set and the
        // next call scrolls again. A pending selection also leaves the key untouched until it
        // completes.
        if (pressedKey != 1 && pressedKey != 50) {
            if (pressedKey != 2 && pressedKey != 56) {
                if (pressedKey != 3 && pressedKey != 52) {
                    if (pressedKey != 4 && pressedKey != 54) {
                        if (pressedKey != 5 && pressedKey != 53 && pressedKey != 6) {
                            // Codes 7 or 11 return to the main page and release the sub-page
                            // sprites. The cached image is dropped only when leaving text mode 1.
                            if (pressedKey == 7 || pressedKey == 11) {
                                if (menuMode == 1) {
                                    menuImage = null;
                                }
                                menuPage = 0;
                                menuMode = 0;
                                unloadSprite(15);
                                unloadSprite(23);
                                unloadSprite(26);
                                unloadSprite(28);
                                if (gameState == 14) {
                                    panelTop = 13;
                                }
                            }
                        } else if (menuMode == 0) {
                            placePlayer(1, cursorX, cursorY, 0);
                            selectionPending = true;
                        }
                    } else if (menuMode == 0 && cursorX < menuTop + 20 * (subMenuLabels.length - 1) + TextMetrics.charWidth / 2) {
                        cursorX += 20;
                        menuIndex++;
                    }
                } else if (menuMode == 0 && cursorX > menuTop + TextMetrics.charWidth / 2) {
                    cursorX -= 20;
                    menuIndex--;
                }
            } else if (menuMode == 1 && !textEnd) {
                scrollLine++;
                return;
            }
        } else if (menuMode == 1 && scrollLine > 0) {
            scrollLine--;
            return;
        }
        pressedKey = 0;
    }

    public final void buildMenuImage() {
        // The old image is released before a new full-screen one is created, so both are not
        // referenced at once.
        menuImage = null;
        menuImage = Image.createImage(screenWidth, screenHeight);
        menuImage.getGraphics().setColor(0);
        menuImage.getGraphics().fillRect(0, 0, 100, 100);
        loadSprite(15);
        drawBackground(menuImage.getGraphics());
        unloadSprite(15);
        loadSprite(17);
        placeSprite(3, 0, 0, 0, 4, 2);
        cursors[3].update();
        loadSprite(28);
        fillRectOn(menuImage.getGraphics(), 27, 29, 121, 147, 16050625);
        drawTextLine(menuImage.getGraphics(), "\u8fd4\u56de", screenWidth - TextMetrics.charWidth * 2 - 2, screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
        int titleFrame;
        // This picks the title row in sprite 28, 18 px per row. For example, page 2 with infoMode
        // 1 gives 14, then 13, so srcY is 216. Page 4 gives srcY 54, and page 6 gives 5, so srcY
        // 72.
        if ((titleFrame = menuPage + infoMode * 12) >= 6) {
            titleFrame--;
        }
        drawSpriteFrame(menuImage.getGraphics(), 28, (screenWidth - 72) / 2, 35, 72, 17, 0, (titleFrame - 1) * 18, 0);
        // The mode page keeps sprite 28 loaded because drawSubMenu draws the mode labels from it
        // every frame.
        if (menuPage != 3) {
            unloadSprite(28);
        }
    }

    public final void drawBackground(Graphics graphics) {
        if (Screen.images[15] == null) {
            loadSprite(15);
        }
        // The area above the strip image is filled, then the strip is drawn twice side by side.
        // Screens wider than two strip widths are left uncovered at the right.
        fillRectOn(graphics, 0, 0, screenWidth, screenHeight - Screen.images[15].getHeight(), 10132109);
        for (int i = 0; i < 2; i++) {
            drawSpriteFrame(graphics, 15, i * Screen.images[15].getWidth(), screenHeight - Screen.images[15].getHeight(), Screen.images[15].getWidth(),
                    Screen.images[15].getHeight(), 0, 0, 0);
        }
    }

    public final void drawSubMenu() {
        if (rebuildMenu) {
            buildMenuImage();
            scrollLine = 0;
            rebuildMenu = false;
        }
        drawLayer(screenGraphics, 0, 0);
        setFontSize(screenGraphics, 0);
        if (menuPage == 2 || menuPage >= 6) {
            loadSprite(26);
            // arrowOffset is reset to 1 every frame here, so the toggle below makes it 0 only on
            // the frame the counter wraps, one frame in three.
            arrowOffset = 1;
        }
        if (menuPage == 2 || menuPage >= 6) {
            resetClip();
            if (arrowBlinkCounter >= 2) {
                arrowOffset = 1 - arrowOffset;
                arrowBlinkCounter = 0;
            } else {
                arrowBlinkCounter++;
            }
            // The up arrow shows only when scrolled down, and the down arrow only while more text
            // follows. They use rows 0 and 6 of sprite 26.
            if (scrollLine > 0) {
                drawSpriteFrame(screenGraphics, 26, (screenWidth - 9) / 2, 22 + -arrowOffset, 9, 6, 0, 0, 0);
            }
            if (!textEnd) {
                drawSpriteFrame(screenGraphics, 26, (screenWidth - 9) / 2, 177 + arrowOffset, 9, 6, 0, 6, 0);
            }
        }
        resetClip();
        switch (menuPage) {
            case 1:
                screenGraphics.setColor(0);
                textEnd = drawWrappedText(pageTexts[textGroup][textIndex], 30, 55, 116, 120, 20 - TextMetrics.fontHeight, scrollLine);
                return;
            case 2:
                screenGraphics.setColor(0);
                // The info text holds two blocks. infoMode 1 starts 25 wrapped lines further in.
                textEnd = drawWrappedLines(infoLines, 30, 55, 116, 120, 20 - TextMetrics.fontHeight, scrollLine + infoMode * 25);
                return;
            case 3:
                if (menuPage == 3) {
                    for (int i = 0; i < 4; i++) {
                        int frameY;
                        if (i == modeIndex) {
                            // The selected mode uses the sprite row 72 px (four 18-px rows) above
                            // its normal row. For example, mode 0 reads row 73 instead of 145.
                            frameY = 145 + i * 18 - 72;
                        } else {
                            frameY = 145 + i * 18;
                        }
                        drawSpriteFrame(menuImage.getGraphics(), 28, (screenWidth - 72) / 2, 70 + i * 25, 72, 17, 0, frameY, 0);
                    }
                }
                // The cursor sits at x 115 for modes 0 and 3 and at x 105 for modes 1 and 2. Its y
                // follows the 25-px label rows drawn from y 70.
                cursors[1].x = cursorX = 105 + (modeIndex != 0 && modeIndex != 3 ? 0 : 1) * 10;
                cursors[1].y = cursorY = 85 + modeIndex * 25;
                cursors[1].update();
                return;
            case 4:
                {
                    int spareX = 0;
                    int spareY = 0;
                    int spareIndex = 0;
                    fillRectOn(screenGraphics, 51, 113, 5, 2, 7490345);
                    fillRectOn(screenGraphics, 124, 112, 6, 2, 7490345);
                    fillRectOn(screenGraphics, 126, 110, 2, 6, 7490345);
                    // volume bars, filled up to the current volume
                    for (int bar = 0; bar < 10; bar++) {
                        int barColor;
                        if (bar < volume / 10) {
                            barColor = 7490345;
                        } else {
                            barColor = 13677981;
                        }
                        fillRectOn(screenGraphics, 62 + bar * 6, 110 - bar * 3, 4, 7 + bar * 3, barColor);
                    }
                    resetClip();
                    String musicLabel;
                    if (musicOn) {
                        musicLabel = "\u5173\u95ed\u97f3\u4e50";
                    } else {
                        musicLabel = "\u5f00\u542f\u97f3\u4e50";
                    }
                    drawTextLine(screenGraphics, musicLabel, 2, screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
                    return;
                }
            case 5:
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                screenGraphics.setColor(0);
                textEnd = drawWrappedLines(ruleTexts[menuPage - 6], 30, 55, 116, 120, 20 - TextMetrics.fontHeight, scrollLine);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the lines word-wrapped to the given width, starting at the given wrapped line.
     * Returns whether the end of the text is visible.
     */
    public static final boolean drawWrappedLines(String[] lines, int x, int y, int width, int height, int lineGap, int startLine) {
        Graphics graphics = GameScreen.screenGraphics;
        int lineNumber = 0;
        // The number of visible rows is height divided by the row pitch. With lineGap = 20 -
        // fontHeight and height 120, that gives 6 rows.
        int endLine = startLine + height / (TextMetrics.fontHeight + lineGap);
        int unusedCount = 0;
        int unusedWidth = 0;
        boolean reachedEnd = false;
        int unusedOffset = 0;
        Object unusedObject = null;
        int lineIndex = 0;
        while (lineIndex < lines.length) {
            int start = 0;
            while (true) {
                int skipLine = 0;
                // Each row starts from a guess based on the average character width and then grows
                // or shrinks until the font measurement fits. Growing stops at the longest piece
                // strictly narrower than width. Shrinking stops at the first piece no wider than
                // width.
                int end = Math.min(lines[lineIndex].length(), start + width / TextMetrics.charWidth);
                String part = lines[lineIndex].substring(start, end);
                if (TextMetrics.font.stringWidth(part) < width) {
                    if (end < lines[lineIndex].length()) {
                        for (; TextMetrics.font.stringWidth(part) < width; part = lines[lineIndex].substring(start, end)) {
                            end++;
                            if (end > lines[lineIndex].length()) {
                                break;
                            }
                        }
                        // The loop leaves end one past the fitting piece, or one past the string
                        // when it ran out, so stepping back lands on the last fitting end.
                        end--;
                    }
                } else if (TextMetrics.font.stringWidth(part) > width) {
                    for (; TextMetrics.font.stringWidth(part) > width; part = lines[lineIndex].substring(start, end)) {
                        end--;
                    }
                }
                if (lineNumber >= startLine && lineNumber < endLine) {
                    // The last source line counts as reached when at most its final character lies
                    // beyond this row. drawWrappedText instead needs end to equal the full length.
                    if (lineIndex == lines.length - 1 && end >= lines[lineIndex].length() - 1) {
                        reachedEnd = true;
                    }
                    // Leading punctuation is only skipped on visible rows. If that was the row's
                    // last character, skipLine suppresses both the draw and the row count.
                    if (start < lines[lineIndex].length()) {
                        // punctuation is not allowed to start a line
                        char first = lines[lineIndex].charAt(start);
                        for (int range = 0; range < TextMetrics.punctuationRanges.length; range++) {
                            if (first >= TextMetrics.punctuationRanges[range][0] && first <= TextMetrics.punctuationRanges[range][1]) {
                                start++;
                                end++;
                                if (end >= lines[lineIndex].length()) {
                                    end = lines[lineIndex].length();
                                }
                                if (start >= lines[lineIndex].length()) {
                                    skipLine = 1;
                                }
                            }
                        }
                    }
                    if (skipLine == 0) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and each row sits one pitch
                        // below the previous visible row.
                        graphics.drawString(lines[lineIndex].substring(start, end), x, y + (TextMetrics.fontHeight + lineGap) * (lineNumber - startLine), 20);
                    }
                }
                // A skipped row does not advance lineNumber, so the next piece takes its screen
                // slot.
                if (skipLine == 0) {
                    lineNumber++;
                }
                // An empty source line still yields one blank row, because end equals the length
                // at once.
                if (end == lines[lineIndex].length()) {
                    lineIndex++;
                    break;
                }
                start = end;
            }
        }
        return reachedEnd;
    }

    /**
     * Draws the text word-wrapped to the given width, starting at the given wrapped line.
     * Returns whether the end of the text is visible.
     */
    public static final boolean drawWrappedText(String text, int x, int y, int width, int height, int lineGap, int startLine) {
        Graphics graphics = GameScreen.screenGraphics;
        int lineNumber = 0;
        int endLine = startLine + height / (TextMetrics.fontHeight + lineGap);
        int unusedCount = 0;
        int unusedWidth = 0;
        boolean reachedEnd = false;
        int unusedOffset = 0;
        Object unusedObject = null;
        int start = 0;
        while (true) {
            int skipLine = 0;
            // This is the same fitting rule as drawWrappedLines, applied to a single string.
            int end = Math.min(text.length(), start + width / TextMetrics.charWidth);
            String part = text.substring(start, end);
            if (TextMetrics.font.stringWidth(part) < width) {
                if (end < text.length()) {
                    for (; TextMetrics.font.stringWidth(part) < width; part = text.substring(start, end)) {
                        end++;
                        if (end > text.length()) {
                            break;
                        }
                    }
                    end--;
                }
            } else if (TextMetrics.font.stringWidth(part) > width) {
                for (; TextMetrics.font.stringWidth(part) > width; part = text.substring(start, end)) {
                    end--;
                }
            }
            if (lineNumber >= startLine && lineNumber < endLine) {
                // The text is only reported as finished when the visible window holds its very
                // last character.
                if (end == text.length()) {
                    reachedEnd = true;
                }
                if (start < text.length()) {
                    // punctuation is not allowed to start a line
                    char first = text.charAt(start);
                    for (int range = 0; range < TextMetrics.punctuationRanges.length; range++) {
                        if (first >= TextMetrics.punctuationRanges[range][0] && first <= TextMetrics.punctuationRanges[range][1]) {
                            start++;
                            end++;
                            if (end >= text.length()) {
                                end = text.length();
                            }
                            if (start >= text.length()) {
                                skipLine = 1;
                            }
                        }
                    }
                }
                if (skipLine == 0) {
                    graphics.drawString(text.substring(start, end), x, y + (TextMetrics.fontHeight + lineGap) * (lineNumber - startLine), 20);
                }
            }
            if (skipLine == 0) {
                lineNumber++;
            }
            if (end == text.length()) {
                return reachedEnd;
            }
            start = end;
        }
    }

    /**
     * Middle segments spread outward from a centre base, left pieces stepping -16 and right pieces
     * +16. The caps use source x 0 and 31, and the middles use 15.
     */
    public final void drawMenuPanel(Graphics graphics, String[] items, int x, int y, int spacing, int panelY, int panelHeight, int frameY, boolean drawItems) {
        for (int i = 0; i < panelSegments; i++) {
            drawSpriteFrame(graphics, 17, (screenWidth - 98) / 2 + 15 + 16 - i * 16, panelY, 16, panelHeight, 15, frameY, 0);
            drawSpriteFrame(graphics, 17, (screenWidth - 98) / 2 + 15 + 32 + i * 16, panelY, 16, panelHeight, 15, frameY, 0);
        }
        drawSpriteFrame(graphics, 17, panelLeft - 2, panelY, 19, panelHeight, 0, frameY, 0);
        drawSpriteFrame(graphics, 17, panelRight - 2, panelY, 19, panelHeight, 31, frameY, 0);
        // When fully open, with panelLeft 7 and panelRight 154, this clips to x 22 with a width of
        // 132.
        setClip(panelLeft + 15, 0, (panelRight - 88) * 2, screenHeight);
        if (drawItems) {
            for (int i = 0; i < items.length; i++) {
                drawMenuText(graphics, items[i], x + i * 20, y, spacing, 12030300);
            }
        }
    }

    public final void updateMenu() {
        if (menuPage == 5) {
            return;
        }
        if (!panelOpen) {
            // the panel unfolds a few pixels each frame until fully open
            panelSegments = 4 - (panelLeft - 11) / 16;
            if (panelLeft + 2 > 9) {
                panelLeft -= 3;
                panelRight += 3;
                if (panelLeft + 2 <= 9) {
                    panelOpen = true;
                    panelSegments = 5;
                    panelLeft = 7;
                    panelRight = 154;
                    if (menuPage == 0) {
                        setMenuState(2);
                    }
                }
            }
        }
        // A selection takes effect only after cursor 1 reports finished. Until then
        // selectionPending blocks menu keys.
        if (selectionPending && cursors[1].finished) {
            placePlayer(1, cursorX, cursorY, 6);
            selectionPending = false;
            if (menuPage == 0) {
                switch (menuIndex) {
                    case 0:
                        running = false;
                        break;
                    case 1:
                        menuPage = 3;
                        modeDelay = 8;
                        modeIndex = 0;
                        modeMenuOpened = true;
                        break;
                    case 2:
                        menuPage = 2;
                        infoMode = 1;
                        break;
                    case 3:
                        menuPage = 2;
                        infoMode = 0;
                        break;
                    case 4:
                        menuPage = 4;
                        break;
                    // This resumes when a saved game exists. Otherwise it falls back to page 5,
                    // like a new start.
                    case 5:
                        initGame();
                        if (hasSavedGame()) {
                            resumeGame = true;
                            changeState(4);
                            System.out.println("\u7ee7\u7eed\u6e38\u620f");
                            break;
                        }
                        menuPage = 5;
                        System.out.println("\u65e0\u8bb0\u5f55\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f");
                        break;
                    case 6:
                        initGame();
                        menuPage = 5;
                        break;
                    default:
                        break;
                }
                // Every page except the main page and page 5 draws over a cached image, so that
                // image has to be rebuilt first.
                if (menuPage != 0 && menuPage != 5) {
                    rebuildMenu = true;
                    return;
                }
            } else if (menuPage == 3) {
                // The page is reset to 0 before the state change, so coming back lands on the main
                // page.
                menuPage = 0;
                switch (modeIndex) {
                    case 0:
                        boardRows = 4;
                        boardColumns = 6;
                        changeState(8);
                        return;
                    case 1:
                        lifeCount = 5;
                        changeState(11);
                        return;
                    case 2:
                        roundCount = 2;
                        changeState(7);
                        return;
                    case 3:
                        // randomBetween is inclusive, so the stage is 1, 2 or 3.
                        randomStage = randomBetween(1, 3);
                        changeState(14);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
