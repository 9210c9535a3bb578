import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * All game state lives in static fields, so every GameScreen instance shares it; only sprites and
 * enemies are per instance. As a Runnable and a PlayerListener, this class can be entered from its
 * own loop thread and from media event callbacks, as well as from the UI thread.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    public static int gameState;
    public static int subState;
    public static long frameStartTime;
    public static long elapsedTime;
    public static boolean running;
    public static boolean paused;
    public static int cameraX;
    public static int cameraY;
    public static int counter;
    public static int keyCode;
    public static int popupBoxWidth;
    public static int popupBoxHeight;
    public static int selectedIndex;
    /**
     * This is null until assigned. Statics without an initializer start at 0, false or null, which
     * also holds for tileMap, boardCells and the array fields above.
     */
    public static Random random;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static boolean isSoundOn;
    public static int selectedMenuIndex;
    public static int dialogIndex;
    public static int dialogLength;
    public static boolean busy;
    public static int dialogLineIndex;
    public static int[][] tileMap;
    public static Graphics screenGraphics;
    public static Image backBuffer;
    public static DataInputStream saveStream = null;
    public TrackCursor[] sprites;
    public TrackCursor[] enemies;
    public static String currentText;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static short[] mapTileIds;
    public static String dialogText;
    public static byte dialogTextIndex;
    public static byte dialogTextGroup;
    /**
     * This is integer division, so any fraction is dropped: a charWidth of 12 gives 13, not 13.33.
     * A charWidth of zero would throw during class initialization.
     */
    public static final int cellSize = 160 / TextMetrics.charWidth;
    /**
     * Keep this below cellSize, because static fields initialize in textual order and this one
     * reads cellSize. With a cellSize of 13 it comes to 13 * 20 - 5 = 255.
     */
    public static final int boardHeight = GameScreen.cellSize * 20 - 5;
    public static int baseY = 11;
    public static int boardLeft;
    public static int boardTop;
    public static int bobStep;
    public static int bobDelay;
    public static int bobOffset;
    public static int bonus;
    public static int animationTick;
    public static int musicTrack;
    public static int promptX;
    public static int promptY;
    public static int currentSeqSize = 0;
    public static boolean musicEnabled;
    /**
     * VolumeControl levels run from 0 to 100, and this is the starting level.
     */
    public static int volume = 70;
    public static int currentMusic = -1;
    public static int lastKey = -1;
    public static int gameMode = 0;
    public static int maxDepth = 4;
    public static Player musicPlayer;
    public static VolumeControl volumeControl;
    public static int visibleItemCount;
    public static int menuOpen;
    public static int dialogOpen;
    public static int animationFrame;
    public static int animationTimer;
    public static int fxIndex;
    public static int fontHeight;
    public static boolean cursorEnabled;
    public static int boardX;
    public static int boardY;
    public static int pathLength;
    public static boolean isGameOver;
    public static int cellWidth;
    public static int cursorX;
    public static int cursorY;
    public static boolean[] flags;
    public static int hitIndex;
    public static int[] barWidth;
    public static int[] barX;
    public static int[] depths;
    public static int[] barY;
    public static int highlightRow = 0;
    public static boolean inputReady;
    public static boolean actionPending;
    public static int enemyHp;
    public static int enemyAttack;
    public static int slideOffset;
    public static int slideDistance;
    public static int columnCount;
    public static int equipmentIndex;
    public static int captureCount;

    /**
     * The rows differ in length (16 and 13), so any walk over a row must use that row's own
     * length. final fixes only the reference; the cells can still be written.
     */
    public static final int[][] chessBoardCells = new int[][] {
            { 8, 8, 11, 11, 11, 14, 14, 7, 7, 11, 11, 14, 7, 8, 14, 8 },
            { 8, 8, 11, 11, 11, 7, 14, 14, 7, 11, 11, 7, 8 } };

    // Quest hints, one list per story branch
    public static final String[][] dialogTexts = {
            {
                    "\u5728\u9152\u9986\u5bfb\u627e\u795d\u679d\u5c71\u501f\u94b1\u3002", // 0
                    "\u524d\u5f80\u8d4c\u573a\uff0c\u548c\u51af\u638c\u67dc\u4ea4\u8c08\u3002", // 1
                    "\u524d\u5f80\u9890\u7ea2\u697c\u5411\u5c0f\u9752\u501f\u94f6\u4e24\u3002", // 2
                    "\u5bfb\u627e\u5341\u4e00\u5a18\u8ba8\u53d6\u5341\u4e24\u94f6\u5b50\u3002", // 3
                    "\u5728\u5c0f\u9752\u65c1\u8fb9\u627e\u5230\u674e\u5c0f\u4e8c\u5e76\u4e0e\u5176\u4ea4\u8c08\u3002", // 4
                    "\u8bbe\u6cd5\u641e\u5230\u94dc\u94b1\u5e76\u4e14\u5f52\u8fd8\u674e\u5c0f\u4e8c\uff0c\u53ef\u4ee5\u524d\u5f80\u5f53\u94fa\u83b7\u53d6\u4fe1\u606f\uff01", // 5
                    "\u8bbe\u6cd5\u5e2e\u52a9\u4e8e\u5e97\u957f\u641e\u5230\u68cb\u8c31\u3002", // 6
                    "\u5f97\u5230\u7434\u8c31\uff0c\u524d\u5f80\u6021\u7ea2\u697c\u628a\u7434\u8c31\u9001\u7ed9\u5c0f\u9752\u3002", // 7
                    "\u5f97\u5230\u68cb\u8c31\uff0c\u53bb\u5f53\u94fa\u628a\u68cb\u8c31\u9001\u7ed9\u4e8e\u5e97\u957f\u3002", // 8
                    "\u5f97\u5230\u795d\u679d\u5c71\u7684\u773c\u955c\uff0c\u53bb\u5bfb\u627e\u795d\u679d\u5c71\u5f52\u8fd8\u4ed6\u7684\u773c\u955c\u3002", // 9
                    "\u4ece\u795d\u679d\u5c71\u5904\u83b7\u53d6\u7389\u4f69\uff0c\u9700\u8981\u53bb\u6021\u7ea2\u697c\u628a\u7389\u4f69\u5f52\u8fd8\u5341\u4e00\u5a18\uff01", // 10
                    "\u5c06\u5f97\u5230\u7684\u94dc\u94b1\u4ea4\u7ed9\u674e\u5c0f\u4e8c\u3002", // 11
                    "\u524d\u5f80\u592a\u5e08\u5e9c\u62a5\u9053\uff0c\u5e76\u901a\u8fc7\u6587\u592a\u5e08\u7684\u8003\u8bd5\u3002" // 12
            },
            {
                    "", // 0
                    "", // 1
                    "\u524d\u5f80\u5f53\u94fa\uff0c\u5bfb\u627e\u4e00\u4e0b\u53ef\u4ee5\u8d2d\u4e70\u4ec0\u4e48\u4e1c\u897f\u9001\u4eba\u3002", // 2
                    "\u5728\u5f53\u94fa\u5f97\u5230\u7389\u4f69\uff0c\u53ef\u4ee5\u62ff\u53bb\u6021\u7ea2\u697c\u9001\u7ed9\u5341\u4e00\u5a18\u3002", // 3
                    "\u53ef\u4ee5\u5728\u6021\u7ea2\u697c\u91cc\u627e\u5230\u5c0f\u9752\uff0c\u5e76\u4e0e\u5176\u4ea4\u8c08\u3002", // 4
                    "\u5f97\u77e5\u5c0f\u9752\u8981\u5b66\u5f39\u7434\uff0c\u53ef\u4ee5\u628a\u624b\u4e2d\u7684\u7434\u8c31\u9001\u7ed9\u5c0f\u9752\u3002", // 5
                    "\u5728\u5c0f\u9752\u65c1\u8fb9\u627e\u5230\u674e\u5c0f\u4e8c\u4ea4\u8c08\u5e76\u4e0e\u5176\u4ea4\u8c08\u3002", // 6
                    "\u53bb\u9152\u9986\u5bfb\u627e\u795d\u679d\u5c71\uff0c\u8be2\u95ee\u773c\u955c\u7684\u4e8b\u60c5\uff01", // 7
                    "\u524d\u5f80\u8d4c\u573a\uff0c\u5f7b\u5e95\u5728\u8d4c\u535a\u4e0a\u51fb\u6e83\u51af\u638c\u67dc\uff01", // 8
                    "\u5f97\u5230\u68cb\u8c31\uff0c\u53bb\u5f53\u94fa\u628a\u68cb\u8c31\u9001\u7ed9\u4e8e\u5e97\u957f\u3002", // 9
                    "\u5c06\u94dc\u94b1\u4ea4\u7ed9\u674e\u5c0f\u4e8c\u3002", // 10
                    "\u524d\u5f80\u592a\u5e08\u5e9c\u62a5\u9053\uff0c\u5e76\u901a\u8fc7\u6587\u592a\u5e08\u7684\u8003\u8bd5\u3002" // 11
            }
    };
    public static int promptIndex;
    /**
     * There is one row per story branch, matching dialogTexts. Row 0 holds 13 triples and row 1
     * holds 12, the same counts as the two hint lists. In each triple the first two values form a
     * range that starts one past the previous range's end (1-15, 16-28, ...). So row 0 covers
     * 1..128 and row 1 covers 1..103 with no gaps or overlaps. The third value always lies in
     * 1..8.
     */
    public static int[][][] scriptSegments = {
            { { 1, 15, 1 }, { 16, 28, 8 }, { 29, 40, 3 }, { 41, 51, 4 }, { 52, 61, 6 }, { 62, 76, 7 },
                    { 77, 87, 8 }, { 88, 91, 3 }, { 92, 99, 7 }, { 100, 112, 1 }, { 113, 117, 4 }, { 118, 122, 6 },
                    { 123, 128, 5 } },
            { { 1, 15, 1 }, { 16, 28, 8 }, { 29, 36, 7 }, { 37, 43, 4 }, { 44, 49, 3 }, { 50, 54, 3 }, { 55, 64, 6 },
                    { 65, 72, 1 }, { 73, 86, 8 }, { 87, 92, 7 }, { 93, 97, 6 }, { 98, 103, 5 } } };
    /**
     * There are two rows, one per branch, like scriptSegments. The values ascend, and each stays
     * inside its branch's covered range: row 0 tops out at 125 of 128, and row 1 at 100 of 103.
     */
    public static int[][] eventLines = {
            { 5, 6, 19, 21, 23, 33, 44, 53, 64, 81, 83, 89, 94, 111, 114, 125 },
            { 5, 6, 19, 21, 23, 32, 42, 48, 56, 74, 77, 90, 100 } };
    public static int[][] offsetTable = new int[][] {
            { 0, 0, 0, 1 },
            { 1, 0, 1, 1 },
            { 0, 0, 1, 0 },
            { 0, 1, 1, 1 } };
    /**
     * There are seven entries. Empty ones are zero-length arrays rather than null, so a loop over
     * them runs zero times instead of throwing. Every row holds seven ints and ends in 90.
     */
    public static final int[][][] mapEventTriggers = {
            {
                    new int[] { 46, 0, 49, 70, 0, 0, 90 },
                    new int[] { 256, 38, 46, 61, 223, 54, 90 }, },
            {
                    new int[] { 88, 16, 88, 75, 0, 0, 90 }, },
            new int[0][],
            {
                    new int[] { 116, 67, 60, 93, 43, 3, 90 }, },
            new int[0][],
            new int[0][],
            {
                    new int[] { 88, 33, 32, 48, 37, 0, 90 },
                    new int[] { 160, 50, 16, 32, 20, 0, 90 }, },
    };
    /**
     * There are five rows of seven ints, the same width as the mapEventTriggers rows.
     */
    public static final int[][] doorTable = {
            { 146, 303, 47, 50, 0, 87, 0 }, { 193, 303, 47, 50, 0, 87, 90 },
            { 182, 337, 19, 16, 146, 35, 0 }, { 243, 127, 45, 48, 224, 0, 0 }, { 258, 306, 45, 48, 224, 0, 0 } };
    /**
     * Row 0 is an empty array, so reading any field of linkTable[0] throws
     * ArrayIndexOutOfBoundsException. Filled rows start at index 1, and each holds five ints.
     */
    public static final int[][] linkTable = {
            new int[0], { 0, 8, 8, 11, 2 }, { 0, 8, 5, 9, 3 }, { 8, 0, 8, 5, 1 }, { 8, 8, 8, 9, 1 },
            { 0, 0, 2, 3, 1 }, { 4, 5, 6, 7, 1 } };
    /**
     * Unlike the final tables, this field can be reassigned at run time. It holds eight rows of
     * seven ints, and the last column starts at 0 in every row.
     */
    public static int[][] npcTable = {
            { 4, 40, 135, 18, 22, 83, 0 }, { 6, 37, 50, 16, 26, 0, 0 }, { 3, 43, 133, 16, 26, 17, 0 },
            { 3, 126, 148, 16, 27, 34, 0 }, { 6, 60, 46, 30, 26, 51, 0 }, { 3, 0, 162, 26, 25, 138, 0 },
            { 1, 45, 82, 18, 27, 119, 0 }, { 2, 100, 33, 16, 27, 102, 0 } };
    /**
     * There are seven entries, as in mapEventTriggers, with zero-length arrays where an entry has
     * no rows. Each row holds six ints.
     */
    public static int[][][] sceneNpcs = {
            new int[0][],
            { { 140, 122, 15, 22, 72, 0 } },
            { { 35, 48, 16, 25, 0, 29 }, { 10, 68, 15, 29, 88, 0 }, { 35, 85, 16, 27, 32, 29 }, { 64, 76, 15, 28, 72, 0 },
                    { 39, 121, 16, 25, 16, 29 }, { 62, 148, 17, 26, 49, 29 }, { 22, 112, 18, 23, 0, 0 },
                    { 8, 142, 15, 29, 88, 0 }, { 137, 98, 16, 27, 32, 29 }, { 163, 78, 15, 28, 72, 0 },
                    { 133, 57, 16, 25, 87, 29 } },
            new int[0][],
            { { 41, 171, 15, 27, 32, 29 }, { 131, 63, 19, 21, 19, 0 }, { 131, 98, 16, 27, 32, 29 },
                    { 23, 78, 16, 26, 55, 0 }, { 3, 53, 15, 29, 39, 0 }, { 23, 37, 17, 25, 0, 29 } },
            { { 80, 38, 16, 22, 68, 29 }, { 50, 115, 16, 27, 32, 29 }, { 104, 113, 16, 27, 32, 29 },
                    { 51, 152, 16, 27, 32, 29 }, { 100, 152, 16, 27, 32, 29 } },
            new int[0][] };
    // Speaker names shown in dialogs
    public static final String[][] speakerNames = {
            { "\u5510\u4f2f\u864e", "\u795d\u679d\u5c71", "\u79cb\u9999", "\u5c0f\u9752",
                    "\u5341\u4e00\u5a18", "\u6587\u592a\u5e08", "\u674e\u5c0f\u4e8c", "\u4e8e\u5e97\u957f",
                    "\u51af\u638c\u67dc", "\u592a\u5e08\u5e9c\u5bb6\u4e01", "\u7cfb\u7edf\u63d0\u793a" },
            { "\u5510\u4f2f\u864e\u5bfb\u601d" } };
    public static int[][] boardCells;
    /**
     * There are six rows of nine ints. The last column pairs the rows into groups 0, 1 and 2, two
     * rows each, and columns 4 to 7 all start at 0.
     */
    public static int[][] spawnPoints = {
            { 5, 150, 16, 24, 0, 0, 0, 0, 0 }, { 125, 245, 16, 24, 0, 0, 0, 0, 0 },
            { 245, 310, 16, 32, 0, 0, 0, 0, 1 }, { 150, 100, 16, 32, 0, 0, 0, 0, 1 },
            { 275, 115, 16, 32, 0, 0, 0, 0, 2 }, { 115, 280, 16, 32, 0, 0, 0, 0, 2 } };

    /**
     * This is integer division. With a charWidth of 12 it gives 22 + 6 = 28, and hudTopOffset
     * gives 43 + 6 = 49. An odd width loses its half: 13 also gives 6.
     */
    public static final int hudLeftOffset = 22 + TextMetrics.charWidth / 2;
    public static final int hudTopOffset = 43 + TextMetrics.charWidth / 2;

    public static int hudIndex;
    public static boolean isInAnimation;
    public static boolean dialogOpenFlag;
    public static int hudLeft;
    public static int hudTop;
    public static int bgWidth;
    public static int bgHeight;
    public static int bgOffsetX;
    public static int bgOffsetY;
    public static int slideBoxHeight;
    public static int cursorX2;
    public static int cursorY2;
    public static boolean gameStarted;
    public static boolean isExitConfirm;
    public static int loadPhase;
    public static int loadCounter;
    public static int dotCount;
    public static int editNum;
    public static int creditsScroll;
    public static int pageIndex;
    public static int animIndex;
    public static int[] creditsOffsets;
    public static int creditsLines;
    /**
     * There are four rows of five ints, and the second column steps by 58 (0, 58, 116, 174).
     */
    public static int[][] menuLayout = {
            { 5, 0, 8, 12, 16 }, { 3, 58, 8, 40, 10 }, { 6, 116, 8, 41, 12 }, { 7, 174, 8, 92, 25 } };
    public static String[] mainMenuLabels = { "退出", "模式", "关于", "帮助", "音乐", "继续", "开始" };
    public static String[] musicMenuItems = new String[] { "返回菜单",
            "音乐设置", "保存游戏", "任务信息", "返回游戏" };
    public static String[] helpLabels = { "返回菜单", "游戏规则", "返回游戏" };
    public static int promptState;
    public static boolean menuActive;
    public static final String[] aboutLines = {
            "\u6545\u4e8b\u7b80\u4ecb\uff1a",
            "\u6e38\u620f\u8bb2\u8ff0\u7684\u662f\u660e\u671d\u76db\u4e16\u5e74\u95f4\uff0c\u98ce\u6d41\u624d\u5b50\u5510\u4f2f\u864e\u7684\u79d1\u4e3e\u53f2\uff0c\u4f5c\u4e3a\u4e00\u4e2a\u624d\u534e\u6a2a\u6ea2\uff0c\u98ce\u6d41\u501c\u50a5\u7684\u53db\u9006\u4eba\u7269\uff0c\u5510\u4f2f\u864e\u5c06\u5728\u9152\u9986\uff0c\u9752\u697c\u548c\u8d4c\u573a\u7b49\u5404\u4e2a\u5730\u65b9\u51fa\u6ca1\uff0c\u5e76\u6f14\u7ece\u4e00\u6bb5\u7cbe\u5f69\u7684\u6545\u4e8b\u3002",
            "", "\u83dc\u5355\u6309\u952e\u64cd\u4f5c\uff1a",
            "\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u5728\u5730\u56fe\u4e0a\u7684\u884c\u8d70\u3002",
            "5\u952e\u548c\u4e2d\u5fc3\u952e\u786e\u5b9a\u3002",
            "\u5de6\u8f6f\u952e\u6682\u505c\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53ef\u4ee5\u5728\u83dc\u5355\u4e2d\u67e5\u8be2\u5f53\u524d\u4efb\u52a1\u4fe1\u606f\u3002",
            "", "\u7248\u672c\uff1a1.0.0", "星河通讯代理发行",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55501234", "\u5ba2\u670demail\uff1a", "support@publisher.example", "",
            "蓝鲸工作室制作", "企划：王明",
            "美工：李华，赵敏", "音乐：周强",
            "程序：孙磊", "测试：吴涛" };
    // Rule texts for the mini games
    public static final String[][] ruleTexts = {
            { "\u6e38\u620f\u89c4\u5219\uff1a",
                    "\u5728\u4e0b\u9762\u6210\u8bed\u4e2d\u5bfb\u627e\u4e00\u4e2a\u5b57\uff0c\u586b\u8865\u5230\u4e0a\u9762\u6210\u8bed\u7684\u7a7a\u7f3a\u5904\uff0c\u4f7f\u5176\u6210\u4e3a\u4e00\u4e2a\u6b63\u786e\u7684\u6210\u8bed\u3002",
                    "\u603b\u517110\u9053\u9898\u76ee\u7b54\u5bf97\u9898\u8fc7\u5173\uff0c\u7b54\u95194\u6b21\u5931\u8d25\u3002",
                    "", "\u6309\u952e\u63a7\u5236\uff1a", "\u5de6\u53f3\u952e\u79fb\u52a8\uff0c",
                    "\u4e0a\u4e0b\u952e\u8f6c\u6362\u6210\u8bed\uff0c",
                    "\u786e\u5b9a\u952e\u5219\u9009\u62e9\u7b54\u6848\u3002" },
            { "\u6e38\u620f\u89c4\u5219\uff1a",
                    "\u5f533\u4e2a\u7897\u79fb\u52a8\u5b8c\u6210\u540e\uff0c\u5c31\u53ef\u4ee5\u5728\u7897\u4e2d\u5bfb\u627e\u9ab0\u5b50\u3002",
                    "\u5982\u679c\u9009\u4e2d\u7684\u7897\u4e2d\u6709\u9ab0\u5b50\uff0c\u5219\u6e38\u620f\u80dc\u5229\uff0c\u53cd\u4e4b\u5219\u5931\u8d25\u3002",
                    "", "\u6309\u952e\u63a7\u5236\uff1a",
                    "\u65b9\u5411\u5de6\u53f3\u952e\u63a7\u5236\u9009\u62e9\u5149\u6807\u79fb\u52a8\u3002",
                    "\u70b9\u51fb\u786e\u5b9a\u952e\u5728\u5f53\u524d\u7684\u7897\u4e2d\u5bfb\u627e\u9ab0\u5b50\u3002" },
            { "\u6e38\u620f\u89c4\u5219\uff1a",
                    "\u5728\u5c4f\u5e55\u63d0\u793a\u7684\u4f4d\u7f6e\u653e\u7f6e\u68cb\u5b50\uff0c\u5f53\u81ea\u5df1\u7684\u4e24\u4e2a\u68cb\u5b50\u5939\u4f4f\u5bf9\u65b9\u68cb\u5b50\u7684\u65f6\u5019\uff0c\u5bf9\u65b9\u7684\u68cb\u5b50\u4f1a\u88ab\u8f6c\u4e3a\u5df1\u65b9\u68cb\u5b50\u3002",
                    "\u5f53\u68cb\u76d8\u4e0a\u6ca1\u6709\u53ef\u653e\u7f6e\u68cb\u5b50\u4f4d\u7f6e\u7684\u65f6\u5019\u5219\u6bd4\u8d5b\u7ed3\u675f\uff0c\u6700\u7ec8\u8ba1\u7b97\u68cb\u724c\u4e0a\u53cc\u65b9\u68cb\u5b50\u4e2a\u6570\uff0c\u68cb\u5b50\u591a\u8005\u80dc\u51fa\u3002",
                    "", "\u6309\u952e\u63a7\u5236\uff1a",
                    "\u65b9\u5411\u4e0a\u4e0b\u5de6\u53f3\u952e\u79fb\u52a8\u843d\u68cb\u4f4d\u7f6e\u3002",
                    "\u6309\u786e\u5b9a\u952e\u4e0b\u843d\u68cb\u5b50\u3002" },
            { "\u6e38\u620f\u89c4\u5219\uff1a",
                    "\u6839\u636e\u63d0\u793a\u7684\u4e50\u8c31\uff0c\u53ef\u4ee5\u5f39\u594f\u51fa\u4e00\u6bb5\u975e\u5e38\u597d\u542c\u7684\u97f3\u4e50\u3002",
                    "", "\u6309\u952e\u63a7\u5236\uff1a",
                    "\u6570\u5b57\u952e12345\u5206\u522b\u5bf9\u5e94\u53e4\u7b5d\u4ece\u4e0a\u5230\u4e0b\u76845\u4e2a\u989c\u8272\u7684\u7434\u5f26, ",
                    "\u6839\u636e\u63d0\u793a\u97f3\u8282\u957f\u77ed\u7684\u4e0d\u540c\uff0c\u9700\u8981\u6309\u4f4f\u6309\u952e\u4e0d\u653e\uff0c\u76f4\u81f3\u4e50\u8c31\u7684\u97f3\u8282\u6d88\u5931\u3002" } };
}
