/*
 * Runs a J2ME game on one full-screen Canvas. A loop thread calls updateLogic, a blocking repaint
 * and updateMusic about every 65 ms, and both update and render dispatch on the static gameState.
 * A state change goes through changeState, which runs exitState and shows the loading screen
 * (state 3). drawLoading then runs prepareState phase 1 on a background thread to load images, and
 * once the bar is full and levelLoaded is set it runs phase 2, which picks the music track and
 * calls enterState. On the story map (state 4) the player walks over an 8 px collision grid and
 * plays dialog lines read from a text resource. At listed story lines the game switches into one
 * of four minigames: a disc-flipping board game (7), an idiom character game (8), a cup shuffle
 * (11) and a hold-the-note zither game (14). returnFromMinigame brings the result back to the
 * story, while a MIDI player follows musicCommand and two RecordStores keep progress and an unlock
 * flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All game state lives in static fields, so every GameScreen instance shares it; only sprites and
 * walkers are per instance. As a Runnable and a PlayerListener, this class can be entered from its
 * own loop thread and from media event callbacks, as well as from the UI thread.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    /**
     * Read by render and updateLogic on every frame. The values with cases here are 1 intro, 2
     * main menu, 3 loading, 4 story map, 5 pause, 6 ending credits, 7 board game, 8 idiom game, 11
     * cups and 14 zither. changeState sets 3, and drawLoading later sets the target it took from
     * nextState.
     */
    public static int gameState;
    /**
     * Taken at the start of each unpaused loop pass. run sleeps whatever is left of 65 ms after
     * the update, repaint and music steps, so it marks the frame's start and not the loop's.
     */
    public static long frameStartTime;
    /**
     * Taken when run switches to the pause screen. When state 14 resumes, handlePauseKeys adds the
     * paused span to lastSpawnTime, so the zither spawn timer does not count time spent paused.
     */
    public static long pauseStartTime;
    /**
     * Condition of the run loop. Main menu item 0 clears it, and run then clears the music and
     * exits through GMIDlet after finishing its current pass.
     */
    public static boolean running;
    /**
     * State that run saved when it entered the pause screen; handlePauseKeys writes it back to
     * gameState on resume.
     */
    public static int pausedGameState;
    /**
     * musicCommand saved on pausing, because run replaces it with 3 (pause). Resuming restores it,
     * so playback goes back to whatever it was doing.
     */
    public static int pausedMusicCommand;
    /**
     * Absolute value of the last pressed key. The per-state handlers read it on the next update
     * and usually set it back to 0, and keyReleased also clears it. Handlers compare against small
     * codes such as 1 to 7 and 11 and against the digit codes 49 to 56.
     */
    public static int keyCode;
    /**
     * Current story map, 0 to 6. It indexes mapProps, bystanders and mapReturnPoints and names the
     * /date map files. resetGame starts a new story on map 4.
     */
    public static int mapIndex;
    /**
     * This is null until assigned. Statics without an initializer start at 0, false or null, which
     * also holds for tileMap and the array fields above.
     */
    public static Random random;
    /**
     * State last passed to prepareState phase 2. prepareState(2, 1) reads it before it is updated,
     * so it can skip reloading images that the intro already holds.
     */
    public static int lastEnteredState;
    /**
     * Set by hideNotify and by key 6 in play states. run consumes it on its next pass by saving
     * the state and switching to state 5, instead of running a frame.
     */
    public static boolean pauseRequested;
    /**
     * Player walking direction: 0 idle, 1 up, 2 down, 3 left, 4 right. handleStoryKeys sets it and
     * passes it to movePlayer on each update; resetMoveDir turns it back to 0 when the key is
     * released.
     */
    public static int walkDirection;
    /**
     * True while a story dialog is on screen. handleStoryKeys then drops every key except 5 and
     * 53, and drawStoryDialog draws nothing while it is false.
     */
    public static boolean busy;
    /**
     * Speaker of the last loaded line, taken from the line's tag. It indexes speakerNames,
     * portraits use image lineSpeaker + 3, and talkOrAdvanceDialog compares it with shownSpeaker
     * to decide whether portraits must slide.
     */
    public static int lineSpeaker;
    /**
     * Collision grid of 8 px cells, one unsigned byte per cell read by loadCollisionGrid.
     * checkTileCollision treats 1 as a wall, 7 as a quest gate and 2 or more as a door.
     * moveWalkers treats any nonzero cell as blocked.
     */
    public static int[][] tileMap;
    /**
     * Graphics of the frame being painted. render stores it before any draw call, and the static
     * helpers without a Graphics parameter draw through it.
     */
    public static Graphics screenGraphics;
    /**
     * Shared input stream. Each loader opens it, reads, closes it and sets it back to null, so
     * only one resource is open through it at a time.
     */
    public static DataInputStream resourceStream = null;
    /**
     * Per-instance sprites: 0 is the player on the story map, 1 the menu cursor, 2 the zither hit
     * effect and 3 the frame drawn into the sub-page image. initSprite creates each one on first
     * use and reuses it after.
     */
    public TrackCursor[] sprites;
    /**
     * Six roaming figures on map 0, one per walkerTable row, created by setupNpcs and moved by
     * moveWalkers.
     */
    public TrackCursor[] walkers;
    /**
     * Dialog text as drawn, the speaker label followed by the line. showDialogLine builds it and
     * drawStoryDialog lays it out into rows.
     */
    public static String currentText;
    /**
     * Text of the last line that loadTextRange read, with its speaker tag removed.
     */
    public static String dialogText;
    /**
     * Number of characters that fit in 160 px. drawStoryDialog alternates rows of this length and
     * one less.
     */
    public static final int charsPerLine = 160 / TextMetrics.charWidth;
    /**
     * Offset of text from the top of a 62 px panel sprite, used by all panels and dialogs to place
     * their first text line.
     */
    public static int baseY = 11;
    /**
     * x of the small arrow drawn at the corner of the story dialog box, 156 after resetGame.
     */
    public static int moreArrowX;
    /**
     * y of that corner arrow. updateStoryMap moves it one pixel at a time, and resetGame places it
     * at screenHeight - 23.
     */
    public static int moreArrowY;
    /**
     * Calls counted by updateStoryMap between moves of the corner arrow. The arrow moves once this
     * reaches 2 and pauses when it turns.
     */
    public static int bobDelay;
    /**
     * A 0 or 1 offset added to arrows so they bob. drawIndicator and drawSubMenu flip it every
     * third call.
     */
    public static int bobOffset;
    /**
     * Left edge of the dialog text, 9 after resetGame; the speaker label is drawn at the same x.
     */
    public static int dialogTextLeft;
    /**
     * Index just past the last character of the dialog row being laid out. drawStoryDialog
     * recomputes every row from 0 on each frame and resets this to 0 at the end.
     */
    public static int lineEndChar;
    /**
     * Track 0 to 3, loaded as /date/N.mid with N the track. setMusicTrackForState picks it when a
     * state is entered.
     */
    public static int musicTrack;
    /**
     * Whether the player turned music on. The intro prompt, the music pages and the volume limits
     * change it, each time together with musicCommand 1 (play) or 4 (stop).
     */
    public static boolean musicEnabled;
    /**
     * Volume 0 to 100 in steps of 10, applied through volumeControl whenever a player exists and
     * again after each start.
     */
    public static int volume = 70;
    /**
     * Track last passed to playMusic. It stays -1 until then, and pauseMusic and stopMusic do
     * nothing while it is negative.
     */
    public static int currentMusic = -1;
    /**
     * Track that resumeMusic plays again after a pause.
     */
    public static int lastTrack = -1;
    public static int musicRepeatsLeft = 0;
    /**
     * playMusic ignores tracks at or above this count, so only tracks 0 to 3 play.
     */
    public static int trackCount = 4;
    /**
     * Current MIDI player. createMusicPlayer makes it on a play command, and stopMusic and
     * clearMusic close it and set it to null.
     */
    public static Player musicPlayer;
    /**
     * Volume control fetched from musicPlayer when it is created; the volume keys use it while it
     * is non-null.
     */
    public static VolumeControl volumeControl;
    /**
     * Page shown inside the current screen. On the main menu: 0 panel, 2 info text, 3 mode list, 4
     * music, 5 intro scroll. On the story map: 0 the map, 1 quest hint, 4 music. In minigames: 0
     * play, and 6 to 9 the pause overlay of the idiom, cups, board and zither games.
     */
    public static int menuPage;
    /**
     * 1-based dialog line within the current world. talkOrAdvanceDialog advances it, cueLines and
     * questSteps are compared against it, and returnFromMinigame steps it back after a loss.
     */
    public static int storyLine;
    /**
     * Index of the current quest step in questSteps[worldIndex] and questHints[worldIndex]. Once
     * it reaches the row length, the story ends.
     */
    public static int storyStep;
    public static boolean doorsUnlocked;
    /**
     * Player x kept across map changes: exitState(4) stores the sprite here and prepareState(4, 2)
     * rebuilds the player from it. resetGame uses 80.
     */
    public static int savedPlayerX;
    /**
     * Player y stored and read together with savedPlayerX; 16 after resetGame.
     */
    public static int savedPlayerY;
    /**
     * Player sequence stored and read together with the position; 1 after resetGame.
     */
    public static int savedPlayerSequence;
    /**
     * Exit arrow x, which resetGame centres; drawIndicator sets the y for each map.
     */
    public static int exitArrowX;
    public static int exitArrowY;
    /**
     * Two talk bubbles: 0 over the quest or chat NPC the player touches, 1 over a random
     * bystander.
     */
    public static boolean[] bubbleShown;
    /**
     * 1-based npcTable row that the player's box overlaps, or 0 for none, set by checkHitZones and
     * compared with questSteps.
     */
    public static int hitIndex;
    /**
     * Per-bubble animation step from 2 to 24. drawTalkBubbles shortens a line inside the bubble as
     * it grows.
     */
    public static int[] bubbleAnim;
    /**
     * Bubble x, taken from the figure it belongs to.
     */
    public static int[] bubbleX;
    /**
     * Remaining lifetime of bubble 1 in updateStoryMap calls.
     */
    public static int[] bubbleLife;
    /**
     * Bubble y, placed 15 px above the figure it belongs to.
     */
    public static int[] bubbleY;
    /**
     * Command that updateMusic acts on each frame; see updateMusic for the values and which ones
     * reset.
     */
    public static int musicCommand = 0;
    /**
     * Set when a menu item is confirmed and the cursor plays its press animation. Keys are ignored
     * until the update code sees sprites[1].ended and carries out the item.
     */
    public static boolean actionPending;
    /**
     * Speaker whose portrait is shown. When the next line's speaker differs, a slide swaps the
     * portraits before that line appears.
     */
    public static int shownSpeaker;
    /**
     * Direction of the next portrait slide: 0 moves left toward -slideDistance, 1 moves right
     * toward 0. Each finished slide flips it.
     */
    public static int slideDirection;
    /**
     * Horizontal shift of both portraits. At rest it is 0 or -slideDistance, and
     * talkOrAdvanceDialog waits for one of those.
     */
    public static int slideOffset;
    /**
     * Length of a full portrait slide, 250 after resetGame. drawStoryDialog moves a tenth of it
     * per frame.
     */
    public static int slideDistance;
    /**
     * Next unused index in cueLines[worldIndex]. It only increases, except for the step back after
     * a lost minigame.
     */
    public static int cueLineIndex;
    /**
     * Portrait drawn for the other speaker, as image portraitNpc + 3.
     */
    public static int portraitNpc;
    /**
     * Next index in cueStates[worldIndex], and the step that setMinigameDifficulty receives before
     * it is incremented.
     */
    public static int cueIndex;

    /**
     * State entered at each cue, indexed by cueIndex: 7 board game, 8 idiom game, 11 cups, 14
     * zither. The row lengths 16 and 13 match cueLines.
     */
    public static final int[][] cueStates = new int[][] {
            { 8, 8, 11, 11, 11, 14, 14, 7, 7, 11, 11, 14, 7, 8, 14, 8 },
            { 8, 8, 11, 11, 11, 7, 14, 14, 7, 11, 11, 7, 8 } };

    // Quest hints, one list per story branch
    public static final String[][] questHints = {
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
    /**
     * There is one row per story branch, matching questHints. Row 0 holds 13 triples and row 1
     * holds 12, the same counts as the two hint lists. In each triple the first two values form a
     * range that starts one past the previous range's end (1-15, 16-28, ...). So row 0 covers
     * 1..128 and row 1 covers 1..103 with no gaps or overlaps. The third value always lies in
     * 1..8.
     */
    public static int[][][] questSteps = {
            { { 1, 15, 1 }, { 16, 28, 8 }, { 29, 40, 3 }, { 41, 51, 4 }, { 52, 61, 6 }, { 62, 76, 7 },
                    { 77, 87, 8 }, { 88, 91, 3 }, { 92, 99, 7 }, { 100, 112, 1 }, { 113, 117, 4 }, { 118, 122, 6 },
                    { 123, 128, 5 } },
            { { 1, 15, 1 }, { 16, 28, 8 }, { 29, 36, 7 }, { 37, 43, 4 }, { 44, 49, 3 }, { 50, 54, 3 }, { 55, 64, 6 },
                    { 65, 72, 1 }, { 73, 86, 8 }, { 87, 92, 7 }, { 93, 97, 6 }, { 98, 103, 5 } } };
    /**
     * Cell offsets for collision probes, one row per direction 0 up, 1 down, 2 left, 3 right, laid
     * out as {row, col, row, col}. Row 1 (down) probes the two cells below the base cell, (r + 1,
     * c) and (r + 1, c + 1).
     */
    public static int[][] offsetTable = new int[][] {
            { 0, 0, 0, 1 },
            { 1, 0, 1, 1 },
            { 0, 0, 1, 0 },
            { 0, 1, 1, 1 } };
    /**
     * Props drawn from image 0 for each map, one row each as {x, y, width, height, srcX, srcY,
     * rotation} in map pixels. Maps 2, 4 and 5 have none.
     */
    public static final int[][][] mapProps = {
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
     * One row per quest NPC: {map, x, y, width, height, srcX, srcY} for drawing from image 13. Row
     * j is reported by checkHitZones as hitIndex j + 1, the number that questSteps and the chat
     * line formulas use.
     */
    public static int[][] npcTable = {
            { 4, 40, 135, 18, 22, 83, 0 }, { 6, 37, 50, 16, 26, 0, 0 }, { 3, 43, 133, 16, 26, 17, 0 },
            { 3, 126, 148, 16, 27, 34, 0 }, { 6, 60, 46, 30, 26, 51, 0 }, { 3, 0, 162, 26, 25, 138, 0 },
            { 1, 45, 82, 18, 27, 119, 0 }, { 2, 100, 33, 16, 27, 102, 0 } };
    /**
     * There are seven entries, as in mapProps, with zero-length arrays where an entry has
     * no rows. Each row holds six ints.
     */
    public static int[][][] bystanders = {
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
    /**
     * One row per map 0 walker, in map pixels: x, y, width, height, starting sequence, walk cycles
     * left, idle cycles left and a 0 or 1 visibility flag that loadMapImages(0) rerolls.
     * moveWalkers writes x and y back on every update.
     */
    public static int[][] walkerTable = {
            { 5, 150, 16, 24, 0, 0, 0, 0, 0 }, { 125, 245, 16, 24, 0, 0, 0, 0, 0 },
            { 245, 310, 16, 32, 0, 0, 0, 0, 1 }, { 150, 100, 16, 32, 0, 0, 0, 0, 1 },
            { 275, 115, 16, 32, 0, 0, 0, 0, 2 }, { 115, 280, 16, 32, 0, 0, 0, 0, 2 } };


    /**
     * Position of menu cursor sprite 1. The key handlers move x in 20 px steps together with
     * selectedItem.
     */
    public static int menuCursorX;
    /**
     * Cursor y. Menus draw sprite 1 at this value or 20 px below it.
     */
    public static int menuCursorY;
    /**
     * Number of dots drawn after the loading label, 1 to 4.
     */
    public static int dotCount;
    /**
     * Pixels the loading bar gains per frame, 2 or 8.
     */
    public static int loadStep;
    /**
     * Selected entry 0 to 3 on the mode list (main menu page 3). The up and down keys wrap it.
     */
    public static int modeIndex;
    /**
     * One colour per screen row for the scrolling text, running from black to white at mid-screen
     * and back. exitState frees it when the menu or credits state is left.
     */
    public static int[] scrollTextColors;
    /**
     * y of the first scrolling line. It starts at screenHeight and drops one pixel per frame.
     */
    public static int scrollTextY;
    /**
     * Labels of the in-game menu. updateMenu handles selectedItem 0 to 4 as leave to the main
     * menu, music page, save, quest hint page and resume.
     */
    public static String[] gameMenuItems = new String[] { "返回菜单",
            "音乐设置", "保存游戏", "任务信息", "返回游戏" };
    /**
     * True while the in-game menu is drawn over the map. updateStoryMap and moveWalkers stand
     * still while it is set.
     */
    public static boolean menuActive;
    /**
     * Lines of the main menu info page, drawn by drawSubMenu through drawWrappedLines; infoMode 1
     * starts 25 wrapped lines further in.
     */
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

    /**
     * Cleared when a door moves the player; movePlayer sets it again only after a step onto plain
     * floor.
     */
    public static boolean doorArmed;


    // ── Misc counters ─────────────────────────────────────────────────────────
    public static int     doorTile = 0;
    /**
     * Set when the next line has another speaker. drawStoryDialog then slides the portraits and
     * shows storyLine once the slide has finished.
     */
    public static boolean slidePending;
    /**
     * Story branch, 0 or 1. It selects rows of questSteps, questHints, cueLines and cueStates, and
     * offsets dialog lines below 211 by 106 per world.
     */
    public static int     worldIndex;
    /**
     * Seven {id, screen y} rows for depth sorting on map 0: rows 0 to 5 hold walkers and row 6 the
     * player. drawMapActors sorts them by y and draws in that order.
     */
    public static int[][] drawOrder;
    /**
     * True while a minigame dialog (start, pass, score or result) is shown. Key handlers also wait
     * for dialogOpened before acting on it.
     */
    public static boolean dialogShown;
    // Weight of each board square
    public static final int[][] moveWeights = {{5, 1, 4, 3, 3, 4, 1, 5}, {1, 1, 4, 2, 2, 4, 1, 1},
            {4, 4, 4, 2, 2, 4, 4, 4}, {3, 2, 2, 2, 2, 2, 2, 3}, {3, 2, 2, 2, 2, 2, 2, 3}, {4, 4, 4, 2, 2, 4, 4, 4},
            {1, 1, 4, 2, 2, 4, 1, 1}, {5, 1, 4, 3, 3, 4, 1, 5}};
    /**
     * Board game dialog texts. Rows 0 to 3 are indexed by dialogType in drawReversiDialog, and row
     * 4 is drawn into the board frame by loadBackImage(7).
     */
    public static final String[][] dialogTexts = {{"\u9009\u62e9\u6267\u68cb"},
            {"\u9ed1\u68cb\u8f6e\u7a7a", "\u767d\u68cb\u8f6e\u7a7a"}, {"\u9ed1\u68cb", "\u767d\u68cb"},
            {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25", "\u672c\u5c40\u5e73\u5c40"},
            {"\u9ed1\u65b9", "\u767d\u65b9"}};

    // ── Board game state ──────────────────────────────────────────────────────
    public static int[][] board;
    /**
     * Updates for which a board game direction key has been held. The cursor moves on the first
     * and then on every second update after the fifth. resetMoveCounter clears it on release.
     */
    public static int     keyRepeatCount;
    /**
     * True once the falling cups have reached their layout row; shuffling and the pointer start
     * only then.
     */
    public static boolean cupsLanded;
    /**
     * Updates to wait after landing before the shuffle starts, 20 for each round.
     */
    public static int     shuffleDelay;
    /**
     * Whether the pick pointer is drawn. It is shown on landing, hidden while shuffling and shown
     * again once the swaps run out.
     */
    public static boolean pointerVisible;
    /**
     * Set by the pick, after which paintCupsGame runs the reveal countdown and further keys are
     * ignored.
     */
    public static boolean answered;
    /**
     * Position 0 to 2 that holds the die. It follows every swap.
     */
    public static int     answerIndex;
    /**
     * Cup positions indexed [swapPair][frame][cup] as {x, y}. Frame 0 of each pair is the rest
     * layout at x 8, 68 and 128. Pairs 0 and 1 have four frames and pair 2 has six.
     */
    public static int[][][][] cupPaths = {{{{8, 135}, {68, 135}, {128, 135}}, {{20, 119}, {54, 149}, {128, 135}},
            {{38, 109}, {38, 160}, {128, 135}}, {{58, 116}, {17, 149}, {128, 135}}},
            {{{8, 135}, {68, 135}, {128, 135}}, {{8, 135}, {81, 121}, {116, 147}}, {{8, 135}, {101, 110}, {97, 156}},
            {{8, 135}, {116, 117}, {75, 144}}},
            {{{8, 135}, {68, 135}, {128, 135}}, {{22, 152}, {68, 135}, {119, 117}}, {{47, 168}, {68, 135}, {100, 104}},
            {{74, 176}, {68, 135}, {74, 98}}, {{104, 166}, {68, 135}, {41, 104}}, {{123, 150}, {68, 135}, {23, 119}}}};
    /**
     * Result captions: index 0 is shown for a won round and 1 for a lost one.
     */
    public static String[] resultTexts = {"\u672c\u5c40\u80dc\u5229", "\u672c\u5c40\u5931\u8d25"};
    /**
     * When the zither hint started waiting. The wait is added to lastSpawnTime once the player
     * presses the hinted lane, so spawns are not bunched up afterwards.
     */
    public static long    hintStartTime;
    /**
     * False until the first hold is completed. While false, the zither game stops notes near the
     * hit line and blinks a prompt for the key. It is also saved.
     */
    public static boolean hintShown;
    /**
     * Time of the last note spawn. updateZither spawns again only after spawnDelay ms; pauses and
     * hint waits are added to it.
     */
    public static long    lastSpawnTime;
    /**
     * Zither note pool of 20 rows {x, y, lane, length, filled px, active, next song position}. A
     * row whose [5] is 0 is free for spawning.
     */
    public static int[][] noteTiles;

    // ── Per-tile colour / graphics data ───────────────────────────────────────
    public static int[][] stringOrigins = {
        {6, 119},
        {7, 131},
        {11, 142},
        {21, 150},
        {30, 158}
    };

    /**
     * Per-lane colours for lanes 0 to 4: [0] is the struck string, [1] its glow and [2] a note's
     * outline.
     */
    public static int[][] colorTable = {
        {16743341, 16765154, 10879747, 16580608},
        {46335, 6738687, 540044, 46335},
        {5027368, 9436521, 427544, 60488},
        {16692227, 16709521, 15095552, 16769280},
        {12849151, 16696573, 7408493, 13238525}
    };

    /**
     * Start and end RGB of note gradients. A note's filled part uses entry lane + 1, wrapping to 0
     * at 6, and the rest uses entry 0.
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
     * Each row has the same length as the matching row of songLengths: 38 entries in row 0 and 64
     * in rows 1 to 3.
     */
    public static int[][] songLanes = {
        {0, -1, -1, 0, 0, -1, -1, 0, 0, 0, 0, -1, -1, 1, 2, -1, -1, 3, 3, 4, 4, -1, -1, 0, 0,
            0, 0, -1, -1, 2, 2, 2, 2, -1, -1, 4, 3, 1},
        {4, 4, 2, 1, 0, 0, 0, 0, 4, 4, 0, 3, 2, 2, 2, 2, 1, 0, 4, 3, 2, 2, 2, 2, 0, 2, 1, 3, 5, 5, 5, 5, 5, 5, 2, 1,
            0, 0, 0, 0, 4, 4, 0, 3, 2, 2, 2, 2, 1, 0, 4, 3, 2, 2, 2, 2, 0, 2, 1, 3, 5, 5, 5, 5},
        {0, 2, 1, 1, 4, 2, 2, 2, 0, 2, 1, 1, 3, 2, 2, 2, 4, 2, 1, 0, 4, 2, 1, 0, 1, 1, 0, 2, 1, 1, 1, 1, 6, 6, 5, 5,
            0, 4, 1, 1, 6, 6, 5, 5, 3, 4, 1, 1, 4, 2, 1, 0, 4, 2, 1, 0, 1, 1, 4, 2, 3, 3, 3, 3},
        {2, 6, 6, 0, 6, 6, 3, 6, 6, 2, 6, 6, 2, 2, 2, 4, 2, 1, 0, 1, 1, 1, 6, 6, 6, 1, 1, 4, 1, 1, 1, 2, 2, 4, 2, 2,
            2, 0, 2, 1, 2, 3, 2, 5, 5, 3, 4, 4, 4, 5, 5, 5, 0, 5, 5, 5, 2, 1, 1, 0, 5, 5, 5, 5}
    };

    /**
     * Length of each note in units, parallel to songLanes. A note is length * tileUnitWidth px
     * wide, the next spawn waits length * 700 ms, and songPosition advances by length. So position
     * 1 of row 0 (length 2) jumps to 3, and position 2 is never read; a run of equal entries marks
     * one note.
     */
    public static int[][] songLengths = {
        {1, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2,
            4, 4, 4, 4, 2, 2, 1, 1, 1},
        {2, 2, 1, 1, 4, 4, 4, 4, 2, 2, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 2, 2, 1, 1,
            4, 4, 4, 4, 2, 2, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 4, 4, 4, 4},
        {1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 2, 2, 1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 4, 4, 4, 4, 2, 2, 2, 2,
            1, 1, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 4, 4, 4, 4},
        {1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 1, 1, 1, 3, 3, 3, 1, 1, 1, 3, 3,
            3, 1, 1, 1, 1, 1, 1, 2, 2, 1, 3, 3, 3, 1, 2, 2, 1, 3, 3, 3, 1, 2, 2, 1, 4, 4, 4, 4}
    };

    /**
     * Wall time at the start of each loop pass.
     */
    public static long loopStartTime;
    public static long loopElapsed;
    /**
     * Store handle, opened and closed within each save or load call.
     */
    public static RecordStore recordStore = null;
    /**
     * Set by Continue when a save was found. prepareState(4, 2) then restores from saveValues and
     * clears it.
     */
    public static boolean canContinue;
    /**
     * Save buffers allocated for one save or load and cleared afterwards: 50 ints here, 20
     * booleans and the serialized bytes below.
     */
    public static int[] saveValues;
    public static boolean[] saveFlags;
    public static byte[] saveBytes;

    // ── Construction ──────────────────────────────────────────────────────────
    public GameScreen() {
        // Full-screen mode lets the canvas cover the whole display, including the soft key area
        // used for the menu labels.
        setFullScreenMode(true);
        initGame();
        // gameState is 1 after initGame. The splash state therefore adds its layers and is then
        // entered, which leaves lastEnteredState at 1.
        prepareState(gameState, 1);
        prepareState(gameState, 2);
        // The loop thread starts only after the intro has been set up, so its first update already
        // sees state 1.
        new Thread(this).start();
    }

    /**
     * Resets the shared statics to their boot values and allocates the arrays the screens use. It
     * also reads the unlock flag, the sprite data and the dialog line offsets, so it must run
     * before any dialog line or minigame is shown.
     */
    public final void initGame() {
        gameState = 1;
        running   = true;
        pauseRequested = false;
        screenWidth  = Screen.width;
        screenHeight = Screen.height;
        musicCommand = 0;
        keyCode  = 0;
        menuPage = 0;
        // The loading bar starts at 1 and moves 2 px per frame.
        loadProgress = 1;
        loadFrame = 0;
        dotCount = 1;
        loadStep = 2;
        // Starting true means the zither game shows no hold hint until resetGame clears it for a
        // new story.
        hintShown    = true;
        musicTrack   = 0;

        // randomInRange needs this object before its first call, and several enterState cases use
        // it.
        random = new Random();
        drawOrder	 = new int[7][2];
        bubbleShown    = new boolean[2];
        bubbleAnim = new int[2];
        bubbleX= new int[2];
        bubbleY= new int[2];
        bubbleLife    = new int[2];
        // 33 image slots, indexed by the /pic/N.png number. exitState clears all of them.
        Screen.images = new Image[33];
        // Four sprite and six NPC data slots, which Screen.loadSpriteData fills next.
        Screen.spriteData     = new MapData[4];
        sprites = new TrackCursor[4];

        Screen.npcData  = new MapData[6];
        walkers   = new TrackCursor[6];

        // Reads the stored modeUnlocked flag, which decides whether main menu item 1 works.
        loadModeUnlocked();
        Screen.loadSpriteData();
        // Fills textOffsets, which showDialogLine and preloadDialogLine need to find a line.
        loadTextOffsets("date/text.txb");
        // menuState is still 0 here, so this returns at once.
        updateMenu();

        // 8 by 8, matching the size of moveWeights.
        board = new int[8][8];
        // Disc and legal move counts for each colour, indexed by colour - 1.
        discCounts = new int[2]; legalMoveCounts = new int[2];
        // Idiom game grid: row 0 is the target idiom and rows 1 to 4 the choice rows, four
        // characters each.
        idiomChars = new String[5][4];
        matchingIdioms = new String[7];
        // Idioms used in this round, one slot per attempt. A round ends at 7 right or 4 wrong, so
        // at most 6 + 3 attempts come before the last one and index 9 is the highest written.
        usedIdioms = new int[10];
        // Twenty note slots of seven ints each.
        noteTiles = new int[20][7];
    }

    // Going to the background requests a pause unless the pause screen is already shown
    public final void hideNotify() {
        if (gameState != 5) {
            pauseRequested = true;
        }
    }

    /**
     * Nothing is resumed when the canvas returns; the pause screen stays until a key resumes the
     * game.
     */
    public final void showNotify() {}

    /**
     * Exceptions from drawing are caught here, so a failing frame does not escape paint and the
     * next frame is drawn as usual.
     */
    public final void paint(Graphics graphics) {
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
        // One draw method per state; values with no case draw nothing.
        switch (gameState) {
            case  1: drawIntro();    break;
            case  2: drawMenu();      break;
            case  3: drawLoading();   break;
            case  4: paintStoryMap();      break;
            case  5: drawPause();     break;
            case  6: drawEndingCredits();      break;
            case  7: paintReversi();      break;
            case  8: paintWordGame(); break;
            case 11: paintCupsGame();     break;
            case 14: paintZither();     break;
        }
    }

    /**
     * Ends walking, key repeat and a zither hold together, since each of them lasts only while a
     * key is down.
     */
    public final void keyReleased(int key) {
        resetMoveDir(0, walkDirection);
        resetMoveCounter();
        releaseZitherKey();
        keyCode = 0;
    }

    public final void keyPressed(int key) {
        // Negative key codes become positive, so the handlers compare against positive numbers
        // only.
        keyCode = Math.abs(key);
        switch (keyCode) {
            case 6:
                // Pause is only requested in play states with no dialog or pending action
                if (gameState != 4 && (gameState < 7 || gameState > 14) || menuPage != 0 || menuState != 0) {
                    break;
                }
                // run picks this up on its next pass and opens the pause screen.
                pauseRequested = true;
                break;
            default:
                break;
        }
    }

    public void run() {
        // Each pass either runs one frame or, when a pause is pending, switches to state 5 without
        // sleeping.
        while (running) {
            loopStartTime = System.currentTimeMillis();

            if (!pauseRequested) {
                frameStartTime = System.currentTimeMillis();
                try {
                    // Logic runs first, then a blocking repaint so paint sees this frame's state,
                    // then music.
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
                    // Frames are paced to 65 ms: a 20 ms frame sleeps 45 ms, and a frame that took
                    // longer does not sleep at all.
                    if (elapsed < 65L) Thread.sleep(65L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // Remember the current state and switch to the pause screen
                pausedGameState = gameState;
                pausedMusicCommand = musicCommand;
                gameState = 5;
                // Command 3 pauses playback; handlePauseKeys restores the saved command on resume.
                musicCommand = 3;
                pauseRequested = false;
                keyCode = 0;
                pauseStartTime = System.currentTimeMillis();
            }

            loopElapsed = System.currentTimeMillis() - loopStartTime;
            if (loopElapsed > 0) {
            }
        }
        // Reached once running is cleared. The player is released before the MIDlet exits.
        clearMusic();
        GMIDlet.exit();
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the loop does not update state
     * while a paint is in progress.
     */
    private final void repaintCanvas() { repaint(); serviceRepaints(); }

    /**
     * States 3 and 6 have no case here. drawLoading and drawScrollingText advance them from paint.
     */
    private final void updateLogic() {
        switch (gameState) {
            case  1: handleIntroKey();                                      break;
            case  2: updateMainMenu();     handleMainMenuKeys();            break;
            case  4: updateStoryMap();     handleStoryKeys();       break;
            case  5: handlePauseKeys();                          break;
            case  7: updateReversi();      handleReversiKeys();           break;
            case  8: updateWordGame(); handleWordGameKeys();                 break;
            case 11: updateCupsGame();     handleCupsKeys();         break;
            case 14: updateZither();     handleZitherKeys();              break;
        }
    }

    /**
     * Puts story progress and map state at a new game's start: map 4, world 0, step 0, player at
     * (80, 16) with sequence 1, and the dialog layout reset. Both New and Continue call it, and
     * Continue then loads a save over it.
     */
    public final void resetGame() {
        keyCode = 0;
        walkDirection = 0;
        mapIndex = 4;
        doorArmed = true;
        exitArrowShown = false;
        doorsUnlocked = false;
        menuActive = false;
        slidePending = false;
        worldIndex = 0;
        retryPending = 0;
        storyLine = 0;
        cueLineIndex = 0;
        cueIndex = 0;
        storyStep = 0;
        for (int i = 0; i < 2; i++) {
            bubbleShown[i] = false;
            bubbleAnim[i] = 2;
        }
        hitIndex = 0;
        busy = false;
        MapManager.cameraX = 0;
        MapManager.cameraY = 0;
        npcAnimFrame = 0;
        npcAnimTicks = 0;
        dialogTextLeft = 9;
        dialogTextTop = 169;
        dialogPagesLeft = 0;
        lineStartChar = 0;
        lineEndChar = 0;
        moreArrowX = 156;
        // This is screenHeight - 23, the lower turn point of the bobbing corner arrow.
        moreArrowY = screenHeight - 62 + 39;
        moreArrowStep = 1;
        bobDelay = 0;
        savedPlayerX = 80;
        savedPlayerY = 16;
        savedPlayerSequence = 1;
        // Centres the 9 px wide exit arrow.
        exitArrowX = (screenWidth - 9) / 2;
        exitArrowY = 0;
        bobOffset = 1;
        loadStep = 2;
        menuPage = 0;
        menuState = 0;
        slideDirection = 0;
        slideOffset = 0;
        slideDistance = 250;
        hintTile = 0;
        completedHolds = 0;
        hintShown = false;
    }

    /**
     * Phase 1 loads images and runs on the thread that drawLoading starts. Phase 2 builds the
     * state's objects, then picks music and calls enterState. The constructor and handleIntroKey
     * call both phases directly, without the loading screen.
     */
    public final void prepareState(int stateId, int phase) {
        switch (stateId) {
            case 1:
                if (phase == 1) {
                    loadImage(1); loadImage(2); loadImage(3);
                    loadImage(5); loadImage(6); loadImage(7);
                    loadImage(15);
                    // Image 17 is cut down to its first 50 by 62 px. cropImage skips the cut when
                    // it has already been made.
                    cropImage(17, 0, 0, 50, 62, 0);
                    loadImage(23);
                }
                break;
            case 2:
                // lastEnteredState still holds the previously entered state here. Coming straight from
                // state 1, which added these same layer ids, the reload is skipped.
                if (phase == 1 && lastEnteredState != 1) {
                    loadImage(3); loadImage(5); loadImage(6); loadImage(7);
                    loadImage(15); loadImage(17); loadImage(23);
                } else if (phase == 2) {
                    initSprite(1, 0, 0, 6, 2, 2);
                }
                break;
            case 4:
                if (phase == 1) {
                    // Story map images, plus image 3, which drawStoryDialog draws as the first
                    // portrait.
                    loadImage(12); loadImage(13); loadImage(14); loadImage(26);
                    cropImage(17, 0, 0, 50, 62, 0);
                    loadImage(3);
                } else if (phase == 2) {
                    // A Continue restores the save first, so mapIndex and the saved player
                    // position used below come from it.
                    if (canContinue) { restoreFromSaveArray(); canContinue = false; }
                    // Map images are loaded before loadMap draws from them, and the grid is read
                    // for the same map.
                    loadMapImages(mapIndex);
                    loadMap(mapIndex);
                    loadCollisionGrid(mapIndex);
                    // The player sprite gets update interval 1; the walkers in setupNpcs get 2.
                    initSprite(0, savedPlayerX, savedPlayerY, savedPlayerSequence, 1, 1);
                    setupNpcs();
                }
                break;
            case 7:
                if (phase == 1) { loadImage(15); loadImage(17); }
                break;
            case 8:
                if (phase == 1) {
                    loadImage(15); loadImage(16); loadImage(17); loadImage(24);
                } else if (phase == 2) {
                    // These counters cover a whole round. enterState(8) runs again for each idiom
                    // and leaves them as they are.
                    timeBarWidth = 0; idiomsSolved = 0; idiomsMissed = 0; rowOffset = 0; dialogShown = false;
                }
                break;
            case 11:
                if (phase == 1) { loadImage(3); loadImage(11); loadImage(17); loadImage(19); loadImage(22); }
                break;
            case 14:
                if (phase == 1) { loadImage(15); loadImage(17); loadImage(18); initSprite(2, 0, 0, 0, 3, 2); }
                break;
        }
        if (phase == 1) { levelLoaded = true; }
        else if (phase == 2) { setMusicTrackForState(stateId); enterState(stateId); lastEnteredState = stateId; }
    }

   public static int screenWidth;
   public static int screenHeight;
   /**
    * State that the loading screen enters once loading has finished.
    */
   public static int nextState;
   /**
    * Idiom drawn for the choice row being filled. For the answer row it is an index into
    * matchingIdioms instead.
    */
   public static int pickedIdiom;
   /**
    * Map whose grid tileMap holds.
    */
   public static int loadedMap;
   /**
    * Off-screen image holding a screen's static background. Paint methods rebuild it when it is
    * null, and exitState drops it.
    */
   public static Image bufferImage;
   /**
    * Set when a minigame is started from the mode list, so that returnFromMinigame goes back
    * there. It also makes the main menu panel start open.
    */
   public static boolean smallGameMenu;
   /**
    * Frame counter for the intro's blinking prompt.
    */
   public static int introBlinkCounter;
   /**
    * Middle tiles that drawMenuPanel draws on each side of the centre, so the panel grows wider
    * with it.
    */
   public static int panelSegments;
   /**
    * Left edge of the sliding panel. The unfold code moves it 3 px left per frame while menuRight
    * moves right.
    */
   public static int menuLeft;
   /**
    * Right edge of the sliding panel.
    */
   public static int menuRight;
   /**
    * Top of the menu panel.
    */
   public static int menuTop;
   /**
    * Seven main menu labels, drawn as vertical columns 20 px apart. updateMainMenu handles
    * selectedItem 0 to 6 as exit, mode list, two info pages, music, continue and new game.
    */
   public static String[] mainMenuItems = new String[]{"\u9000\u51fa", "\u6a21\u5f0f", "\u5173\u4e8e", "\u5e2e\u52a9", "\u97f3\u4e50", "\u7ee7\u7eed", "\u5f00\u59cb"};
   /**
    * Index of the idiom being solved in TextMetrics.idioms.
    */
   public static int currentIdiom;
   public static int[] usedIdioms;
   public static String[][] idiomChars;
   /**
    * Other idioms that contain the key character; one of them is shown as the correct choice row.
    */
   public static String[] matchingIdioms;
   /**
    * Number of entries filled in matchingIdioms.
    */
   public static int matchCount;
   /**
    * Choice rows in play, 1 to 4, taken from idiomChoiceRows when each idiom starts.
    */
   public static int idiomChoiceCount;
   /**
    * Correct and wrong picks this round. 7 correct wins and 4 wrong loses.
    */
   public static int idiomsSolved;
   public static int idiomsMissed;
   /**
    * Colour to move, 1 or 2. After each move it becomes 3 - currentPlayer.
    */
   public static int currentPlayer;
   /**
    * Colour the player chose. It is 0 until the start dialog is confirmed, and computerColor then
    * holds the other colour.
    */
   public static int humanColor;
   /**
    * Updates per cup animation frame, 1 or 2 depending on the level.
    */
   public static int swapFrameTicks;
   /**
    * Swaps left before the player may pick.
    */
   public static int swapsLeft;
   /**
    * Enables the story map viewport clip in drawLayer.
    */
   public static boolean clipViewport;
   /** When set, MapData draws sprite parts into bufferImage instead of screenGraphics. */
   public static boolean useBuffer;

   public final void enterState(int newState) {
      switch(newState) {
      case 0:
         return;
      case 1:
         // Two background copies start side by side and scroll left in drawIntro.
         introBlinkCounter = 0;
         backgroundX1 = 0;
         backgroundX2 = screenWidth;
         soundPromptStep = 0;
         return;
      case 2:
         actionPending = false;
         System.out.println("SmallGameMenu1 = " + smallGameMenu);
         // Coming from the mode list the panel starts open. Otherwise it starts narrow and
         // updateMainMenu unfolds it.
         if(smallGameMenu) {
            panelOpen = true;
            panelSegments = 5;
            menuLeft = 7;
            menuRight = 154;
            menuTop = screenHeight - 73;
         } else {
            panelOpen = false;
            panelSegments = 1;
            // On a 176 px screen this puts menuLeft at 71 and menuRight at 89, the closed panel.
            menuLeft = (screenWidth - 98) / 2 + 32;
            menuRight = (screenWidth - 98) / 2 + 15 + 32 + 3;
            menuTop = screenHeight - 73;
         }

         // The cursor starts on the last item, 20 * 6 px right of the first.
         selectedItem = mainMenuItems.length - 1;
         menuCursorX = mainMenuCursorLeft + 120;
         menuCursorY = menuTop + 45;
         // Prepares the colour table for the intro text shown on page 5.
         initScrollingText();
         return;
      case 3:
         return;
      case 4:
         if(!doorsUnlocked) {
            busy = true;
            showDialogLine(254);
            shownSpeaker = lineSpeaker;
            portraitNpc = lineSpeaker;
            return;
         }
         break;
      case 5:
         return;
      case 6:
         initScrollingText();
         return;
      case 7:
         {
            // Opens the colour choice dialog; dialogType is set to 0 below.
            this.setDialogShown(true);

            for(int row = 0; row < board.length; ++row) {
               for(int col = 0; col < board[row].length; ++col) {
                  board[row][col] = 0;
               }
            }

            // four starting pieces in the centre of the board
            board[4][4] = 1;
            board[3][3] = 1;
            board[4][3] = 2;
            board[3][4] = 2;
            // The cursor at (70, 91) is board cell ((70 - 16) / 18, (91 - 37) / 18) = (3, 3).
            reversiCursorX = 70;
            reversiCursorY = 91;

            for(int player = 0; player < 2; ++player) {
               // Placeholder counts; evaluateBoard below recomputes the legal moves.
               legalMoveCounts[player] = 4;
               discCounts[player] = 2;
            }

            gameOver = false;
            humanColor = 0;
            computerColor = 0;
            // Colour 1 moves first. evaluateBoard(2) marks the cells where 1 can enclose 2.
            currentPlayer = 1;
            bestWeight = 0;
            // A last move of (100, 100) puts the last-move corner marks off the board until a real
            // move is made.
            lastMoveX = 100;
            lastMoveY = 100;
            choiceIndex = 0;
            dialogType = 0;
            evaluateBoard(3 - currentPlayer);
            return;
         }
      case 8:
         {
            // The number of choice rows is fixed for this idiom from the difficulty setting.
            idiomChoiceCount = idiomChoiceRows;
            timeTicks = 0;
            dropStep = 0;
            targetSlot = 0;
            pickedColumn = 0;
            shifting = false;
            pickResult = 0;
            resultTimer = 0;
            // Centres text in a 23 px cell that starts at y 124.
            dropY = 124 + (23 - TextMetrics.fontHeight) / 2;
            gridRow = 1;
            matchCount = 0;
            // usedIdioms is indexed by the number of idioms already played this round.
            usedIdioms[idiomsSolved + idiomsMissed] = currentIdiom = randomInRange(0, TextMetrics.idioms.length - 1);

            // pick again until the idiom has not been used before
            for(int k = idiomsSolved + idiomsMissed - 1; k >= 0; --k) {
               if(usedIdioms[k] == currentIdiom) {
                  usedIdioms[idiomsSolved + idiomsMissed] = currentIdiom = randomInRange(0, TextMetrics.idioms.length - 1);
                  // Setting k to the attempt count makes the loop, after its decrement, compare
                  // the new pick against every earlier one again.
                  k = idiomsSolved + idiomsMissed;
               }
            }

            for(int k = 0; k < 4; ++k) {
               // currentIdiom / 4 picks the key character shared by a group of four idioms; for
               // example, idioms 8 to 11 all use singleCharWords[2]. The position holding that
               // character is blanked, and if it occurs twice, targetSlot keeps the later
               // position.
               if(!TextMetrics.idioms[currentIdiom].substring(k, k + 1).equals(TextMetrics.singleCharWords[currentIdiom / 4])) {
                  idiomChars[0][k] = TextMetrics.idioms[currentIdiom].substring(k, k + 1);
               } else {
                  idiomChars[0][k] = "";
                  targetSlot = k;
               }
            }

            // Clears the matches left from the previous idiom.
            for(int k = 0; k < matchingIdioms.length; ++k) {
               matchingIdioms[k] = null;
            }

            // An idiom is added once for each position that holds the key character.
            for(int k = 0; k < TextMetrics.idioms.length; ++k) {
               for(int pos = 0; pos < 4; ++pos) {
                  if(TextMetrics.idioms[k].substring(pos, pos + 1).equals(TextMetrics.singleCharWords[currentIdiom / 4]) && k != currentIdiom) {
                     matchingIdioms[matchCount] = TextMetrics.idioms[k];
                     ++matchCount;
                  }
               }
            }

            // Choice row that gets the correct idiom.
            int answerSlot = randomInRange(1, idiomChoiceCount);

            // Rows 1 to 4 are filled even when fewer are in play. Decoys are drawn from groups
            // other than the current idiom's.
            for(int choice = 1; choice < 5; ++choice) {
               do {
                  pickedIdiom = randomInRange(0, TextMetrics.idioms.length - 1);
               } while(pickedIdiom / 4 == currentIdiom / 4);

               if(choice == answerSlot) {
                  // The answer row takes a random entry of matchingIdioms instead.
                  pickedIdiom = randomInRange(0, matchCount - 1);
               }

               for(int pos = 0; pos < 4; ++pos) {
                  if(choice == answerSlot) {
                     idiomChars[choice][pos] = matchingIdioms[pickedIdiom].substring(pos, pos + 1);
                  } else {
                     idiomChars[choice][pos] = TextMetrics.idioms[pickedIdiom].substring(pos, pos + 1);
                  }
               }
            }
            break;
         }
      case 9:
         return;
      case 10:
         return;
      case 11:
         {
            this.setDialogShown(false);
            // One random value seeds the answer, the first swap pair and the pointer position.
            int lane = randomInRange(0, 2);
            answerIndex = lane;
            swapPair = lane;
            selectedCup = lane;
            // The pointer x for cup n is 19 + 60 * n.
            pointerX = 19 + selectedCup * 60;
            pointerY = 103;
            pointerVisible = false;
            bounceDir = -1;
            bounceTimer = 0;
            answered = false;
            // countdown runs down after the pick: the reveal first, then the dialog at -50 and the
            // exit below -200.
            countdown = 80;
            swapFrame = 0;
            drawX = 0;
            cupsLanded = false;
            shuffleDelay = 20;
            // Cups start 150 px above the top edge; updateFalls lowers them.
            drawY = -150;
            diceFrameX = 0;
            cupsDialogPage = 0;
            cupsResult = 0;
            swapFrameTicks = 2;
            swapTicks = 0;
            swapsLeft = 10;

            // Higher levels swap more often and faster. Level 5, used from the mode list, draws 40
            // to 60 swaps.
            switch(cupsLevel) {
            case 0:
               swapFrameTicks = 2;
               swapsLeft = 15;
               break;
            case 1:
               swapFrameTicks = 2;
               swapsLeft = 25;
               break;
            case 2:
               swapFrameTicks = 1;
               swapsLeft = 40;
               break;
            case 3:
               swapFrameTicks = 1;
               swapsLeft = 30;
               break;
            case 4:
               swapFrameTicks = 1;
               swapsLeft = 50;
               break;
            case 5:
               swapFrameTicks = 1;
               swapsLeft = randomInRange(40, 60);
               break;
            default:
               break;
            }
            return;
         }
      case 12:
         return;
      case 13:
         return;
      case 14:
         // Zither layout, matching the values loadBackImage(14) sets.
         menuLeft = 17;
         menuRight = 144;
         // With menuLeft 17 this gives 4 - (6 / 16) = 4. loadBackImage case 14 sets the same
         // values, and the two must stay in step.
         panelSegments = 4 - (menuLeft - 11) / 16;
         menuTop = 13;
         songPosition = 0;
         completedHolds = 0;
         // A note is 8 px wide per length unit.
         tileUnitWidth = 8;
         // The first spawn waits at least 700 ms.
         spawnDelay = 700;
         // 10 means no lane is held; handleZitherKeys accepts a lane key only then.
         pressedLane = 10;

         // Frees every note slot.
         for(int k = 0; k < noteTiles.length; ++k) {
            noteTiles[k][5] = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * changeState calls this before gameState is overwritten, so the switch on gameState sees the state
    * being left.
    */
   public final void exitState(int oldState) {
      switch(gameState) {
      case 1:
         // Leaving the intro drops only its two scrolling images; the other images it loaded are
         // kept for the menu.
         this.releaseImage(1);
         this.releaseImage(2);
         break;
      case 2:
         scrollTextColors = null;
         break;
      case 4:
         // The player's screen position and sequence are kept so that prepareState(4, 2) can put
         // the player back after a minigame or a menu trip.
         savedPlayerX = sprites[0].x;
         savedPlayerY = sprites[0].y;
         savedPlayerSequence = sprites[0].sequence;
         break;
      case 6:
         scrollTextColors = null;
         break;
      default:
         break;
      }

      roundOver = false;
      bufferImage = null;
      // Every state except the intro drops all 33 images, so the next prepareState reloads what it
      // needs.
      if(gameState != 1) {
         for(int k = 0; k < 33; ++k) {
            this.releaseImage(k);
         }
      }

      // Music stops on every change except from the intro. The next state's phase 2 sends command
      // 1 again if music is enabled.
      if(musicEnabled && gameState != 1) {
         musicCommand = 4;
      }

      // Asks the VM to collect the images just released before the next state loads.
      System.gc();
   }

   /**
    * Runs exitState for the current state, then shows the loading screen, which enters target when
    * it is done.
    */
   public final void changeState(int target) {
      this.exitState(gameState);
      gameState = 3;
      nextState = target;
   }

   /**
    * Loads /pic/N.png into slot N once. A failed load prints the error and leaves the slot null.
    */
   public static final void loadImage(int index) {
      if(Screen.images[index] != null) {
         return;
      }
      try {
         Screen.images[index] = Image.createImage("/pic/" + index + ".png");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Replaces slot index with a region of its image. For example, the first cropImage(17, 0, 0,
    * 50, 62, 0) cuts the full image 17 to 50 by 62, and later calls return at once because the
    * width already matches.
    */
   public final void cropImage(int index, int x, int y, int width, int height, int transform) {
      if(Screen.images[index] != null && (width == Screen.images[index].getWidth() || height == Screen.images[index].getHeight())) {
         return;
      }
      if(Screen.images[index] != null && (width > Screen.images[index].getWidth() || height > Screen.images[index].getHeight())) {
         Screen.images[index] = null;
      }

      loadImage(index);
      Screen.images[index] = Image.createImage(Screen.images[index], x, y, width, height, transform);
   }

   /**
    * Dropping the reference lets the image be collected; loadImage reloads the slot on demand.
    */
   public final void releaseImage(int index) {
      Screen.images[index] = null;
   }

   /**
    * Reads the collision grid for map from /date/mapN.bin into tileMap, one byte per cell, row by
    * row.
    */
   public final void loadCollisionGrid(int map) {
      // Reading is skipped whenever loadedMap equals mapIndex and data exists; the map argument
      // takes no part in this test.
      if(loadedMap == mapIndex && tileMap != null) {
         return;
      }
      // Map 0 uses a fixed grid of 38 by 46 cells.
      int cols = 38;
      int rows = 46;
      if(map > 0) {
         // Other maps take two cells per 16 px of screen, rounded down: a 176 by 220 screen gives
         // 22 columns and 28 rows.
         cols = (screenWidth + 12) / 16 * 2;
         rows = (screenHeight + 12) / 16 * 2;
      }

      tileMap = null;
      tileMap = new int[rows][cols];
      loadedMap = map;
      resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/date/map" + map + ".bin"));

      try {
         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               // read returns one unsigned byte, or -1 once the stream is exhausted.
               tileMap[row][col] = resourceStream.read();
            }
         }

         resourceStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      resourceStream = null;
   }

   /**
    * Loads map resources through MapManager. Map 0 stays loaded and paintStoryMap draws it live
    * each frame. Other maps are rendered once into bufferImage, and MapManager is then reset.
    */
   public final void loadMap(int map) {
      mapIndex = map;
      if(map == 0) {
         bufferImage = null;
         Screen.images[0] = null;
         MapManager.reset();
         MapManager.load(2, "/date/" + map + ".itm", resourceStream, this.getClass());
         MapManager.load(0, "/date/" + map + ".mtp", resourceStream, this.getClass());
         MapManager.load(1, "/date/" + map + ".map", resourceStream, this.getClass());
         return;
      }
      MapManager.reset();
      MapManager.load(2, "/date/" + map + ".itm", resourceStream, this.getClass());
      MapManager.load(0, "/date/" + map + ".mtp", resourceStream, this.getClass());
      MapManager.load(1, "/date/" + map + ".map", resourceStream, this.getClass());
      Screen.images[0] = null;
      // Image slot 0 borrows MapManager's first sprite image, which drawMapProps draws from.
      Screen.images[0] = (Image)MapManager.spriteImages.elementAt(0);
      bufferImage = null;
      int width;
      int height;
      if(map == 0) {
         width = 304;
         height = 352;
      } else {
         width = MapManager.columns * 16;
         height = MapManager.rows * 16;
      }

      // The buffer covers the whole map, columns * 16 by rows * 16 px.
      bufferImage = Image.createImage(width, height);
      // Layers go in this order: tiles, props, map sprites, then bystanders on top.
      MapManager.drawTiles(bufferImage.getGraphics(), width, height);
      this.drawMapProps(bufferImage.getGraphics(), mapIndex, width, height);
      MapManager.drawSprites(bufferImage.getGraphics(), 0);
      this.drawBystanders(bufferImage.getGraphics());
      // Only the pre-drawn buffer is kept for maps other than 0.
      MapManager.reset();
      Screen.images[0] = null;
   }

   /**
    * Builds bufferImage, the static background of a screen: 2 main menu, 7 board game, 8 idiom
    * game, 11 cups, 14 zither. Paint methods call it when bufferImage is null.
    */
   public final void loadBackImage(int screen) {
      boolean reloadImage = false;
      // Image 3 is released for the build and reloaded at the end if it was loaded before.
      if(Screen.images[3] != null) {
         Screen.images[3] = null;
         reloadImage = true;
      }

      bufferImage = null;
      bufferImage = Image.createImage(screenWidth, screenHeight);
      Graphics graphics = bufferImage.getGraphics();
      setFontSize(graphics, 0);
      // Every screen except the cups gets the shared background.
      if(screen != 11) {
         loadImage(15);
         this.drawBackground(graphics);
         this.releaseImage(15);
      }

      switch(screen) {
      case 2:
         this.cropImage(17, 0, 0, 50, 62, 0);
         // Main menu panel with all item labels.
         this.drawMenuPanel(graphics, mainMenuItems, 22, menuTop + baseY + (20 - TextMetrics.fontHeight) / 2, 20, menuTop, 62, 0, true);
         this.releaseImage(17);
         break;
      case 7:
         // Board game frame: outlines, a fill and shadow lines along the right and bottom.
         fillRectOn(graphics, 5, 27, 166, 166, 14194514);

         for(int k = 0; k < 2; ++k) {
            drawColoredOutline(graphics, 4 + k * 4, 26 + k * 3, 167 - k * 7, 167 - k * 7, 16628338);
         }

         drawColoredOutline(graphics, 9, 30, 158, 158, 8671772);
         fillRectOn(graphics, 13, 34, 151, 151, 8671772);
         drawLine(graphics, 5, 193, 171, 193, 8671772);
         drawLine(graphics, 171, 26, 171, 193, 8671772);

         for(int k = 0; k < 2; ++k) {
            // Two side badges, one top right and one bottom left, 194 px apart vertically.
            drawSprite(graphics, 17, 4 + (1 - k) * 110, -1 + k * 194, 58, 25, 50, 0, 0);
            drawSprite(graphics, 17, 10 + (1 - k) * 110, 5 + k * 194, 13, 13, 65, 61 - k * 13, 0);
            drawText(graphics, dialogTexts[4][1 - k], 62 + TextMetrics.charWidth / 3 + (1 - k) * (52 - TextMetrics.charWidth * 2 - TextMetrics.charWidth / 3 * 2), -1 + (25 - TextMetrics.fontHeight) / 2 + k * 194, 16760832, 0);
         }

         fillRectOn(graphics, 17, 38, 143, 143, 12359243);

         for(int k = 0; k < 9; ++k) {
            drawLine(graphics, 16, 37 + k * 18, 160, 37 + k * 18, 6900757);
            drawLine(graphics, 16 + k * 18, 37, 16 + k * 18, 181, 6900757);
         }
         break;
      case 8:
         loadImage(16);
         loadImage(24);

         for(int k = 0; k < 2; ++k) {
            // Image 16 fills the top half and, turned 180, the bottom half.
            drawSprite(graphics, 16, 0, k * (screenHeight / 2), screenWidth, screenHeight / 2, 0, 0, k * 180);
         }

         // Frame for the target idiom row.
         drawBarRow(graphics, 5, 15, 22, 111);
         drawSprite(graphics, 24, 27, 38, 119, 28, 0, 0, 0);
         this.releaseImage(16);
         this.releaseImage(24);
         break;
      case 11:
         loadImage(3);
         loadImage(11);
         loadImage(19);
         // Cups table: a plain fill, two pictures at the top and rows of tiles below y 96.
         fillRectOn(graphics, 0, 0, screenWidth, screenHeight, 7853464);
         drawSprite(graphics, 11, 0, 0, 88, 96, 28, 0, 0);
         drawSprite(graphics, 3, 90, 0, 86, 96, 25, 2, 0);
         fillRectOn(graphics, 88, 0, 2, 96, 0);

         // Five columns 42 px apart, each a 32 px top piece with five 22 px rows below it.
         for(int column = 0; column < 5; ++column) {
            drawSprite(graphics, 19, column * 42, 96, 48, 32, 0, 0, 0);

            for(int row = 0; row < 5; ++row) {
               drawSprite(graphics, 19, column * 42, 128 + row * 22, 48, 22, 0, 10, 0);
            }
         }

         this.releaseImage(3);
         this.releaseImage(11);
         this.releaseImage(19);
         break;
      case 14:
         menuLeft = 17;
         menuRight = 144;
         panelSegments = 4 - (menuLeft - 11) / 16;
         menuTop = 13;
         // Zither body: a 64 px head piece, five 25 px string sections and five string knobs.
         drawSprite(graphics, 18, 2, 112, 64, 61, 0, 0, 0);

         for(int k = 0; k < 5; ++k) {
            drawSprite(graphics, 18, 66 + k * 25, 112, 25, 61, 39, 0, 0);
            drawSprite(graphics, 18, stringOrigins[k][0], stringOrigins[k][1], 9, 9, 64, k * 9, 0);
         }

         // Two panel sections frame the score area; item labels are not drawn because drawItems is
         // false.
         this.drawMenuPanel(graphics, gameMenuItems, 43, menuTop + baseY, TextMetrics.fontHeight + 1, menuTop, 37, 0, false);
         this.drawMenuPanel(graphics, gameMenuItems, 43, menuTop + baseY, TextMetrics.fontHeight + 1, menuTop + 22 + 15, 47, 15, false);
         fillRectOn(graphics, (menuLeft - 2) + 20, menuTop + 17, 106, 39, 11836540);

         for(int k = 0; k < 6; ++k) {
            drawLine(graphics, (menuLeft - 2) + 10, menuTop + 16 + k * 8, (menuLeft - 2) + 136, menuTop + 16 + k * 8, 12169359);
         }

         for(int k = 0; k < 5; ++k) {
            drawSprite(graphics, 18, (menuLeft - 2) + 14, menuTop + 17 + k * 8, 5, 7, 78, k * 7, 0);
            drawSprite(graphics, 18, (menuLeft - 2) + 30, menuTop + 17 + k * 8, 5, 7, 73, k * 7, 0);
         }

         // Notes are judged where they reach hitLineX, which is 45 with menuLeft 17.
         hitLineX = (menuLeft - 2) + 30;
         break;
      default:
         break;
      }

      if(screen != 2) {
         // Menu soft key label, drawn on every screen except the main menu.
         drawText(graphics, "\u83dc\u5355", screenWidth - (TextMetrics.charWidth * 2 + 2), screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
      }

      if(reloadImage) {
         loadImage(3);
      }

   }

   /**
    * Positions sprite index and sets its sequence and update interval. The sprite is created with
    * spriteId on first use, and later calls keep that original spriteId.
    */
   public final void initSprite(int index, int x, int y, int sequence, int spriteId, int interval) {
      if(this.sprites[index] == null) {
         this.sprites[index] = new TrackCursor(spriteId, 0);
      }

      this.sprites[index].setSequence(sequence);
      this.sprites[index].x = x;
      this.sprites[index].y = y;
      this.sprites[index].updateInterval = interval;
   }

   /**
    * The six NPCs take x, y and sequence from columns 0, 1 and 4 of walkerTable.
    */
   public final void setupNpcs() {
      for(int k = 0; k < 6; ++k) {
         if(this.walkers[k] == null) {
            // Each walker is created once from the NPC sprite data and reused on later map loads.
            this.walkers[k] = new TrackCursor(Screen.npcData[k], 0);
         }

         this.walkers[k].x = walkerTable[k][0];
         this.walkers[k].y = walkerTable[k][1];
         this.walkers[k].setSequence(walkerTable[k][4]);
         this.walkers[k].updateInterval = 2;
      }

   }

   /**
    * Draws a region of image slot index. Rotations 90 and 180 become Screen's codes 1 and 8, and
    * other values pass through. A missing image is loaded on the spot.
    */
   public static final void drawSprite(Graphics graphics, int index, int x, int y, int width, int height, int srcX, int srcY, int rotation) {
      // degrees are mapped to the transform codes used by Screen.drawRegion
      if(rotation == 90) {
         rotation = 1;
      } else if(rotation == 180) {
         rotation = 8;
      }

      if(Screen.images[index] == null) {
         loadImage(index);
         new StringBuffer().append(index).append("\u53f7\u56fe\u7247\u672a\u88c5\u8f7d");
      }

      Screen.drawRegion(graphics, x, y, 0, 0, srcX, srcY, width, height, rotation, index, false);
   }

   /**
    * Same as above, but for an image object that is not in the slot table, such as MapManager's
    * sprite image.
    */
   public static final void drawSprite(Graphics graphics, Image image, int x, int y, int width, int height, int srcX, int srcY, int rotation) {
      if(rotation == 90) {
         rotation = 1;
      } else if(rotation == 180) {
         rotation = 8;
      }

      Screen.drawRegion(graphics, x, y, 0, 0, srcX, srcY, width, height, rotation, image, false);
   }

   /**
    * Clips to the 157 by 122 viewport at (12, 54) only in state 4 with menuState 0 and clipViewport
    * set.
    */
   public static final void drawLayer(Graphics graphics, int x, int y) {
      if(clipViewport && menuState == 0 && gameState == 4) {
         graphics.setClip(12, 54, 157, 122);
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      // The buffer is drawn at the given offset; the story map passes the negated camera position.
      graphics.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Plain text at a top-left anchor.
    */
   public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Outlined text: the outline colour is drawn four times, offset 1 px each way, then the text
    * colour on top.
    */
   public static final void drawText(Graphics graphics, String text, int x, int y, int outlineColor, int color) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws text vertically, one character per row spacing px apart, as the menu columns need.
    */
   public static final void drawMenuText(Graphics graphics, String text, int x, int y, int spacing, int color) {
      setFontSize(graphics, 0);

      for(int k = 0; k < text.length(); ++k) {
         drawText(graphics, text.substring(k, k + 1), x, y + k * spacing, color);
      }

   }

	/**
	 * Toggles between 0 and 1 every fifth story update. NPC sprites pick their frame row from it,
	 * 28 or 30 px apart.
	 */
	public static int npcAnimFrame;
	/**
	 * Counts calls between flips of bobOffset.
	 */
	public static int bobOffsetDelay;
	/**
	 * Set by prepareState phase 1. drawLoading waits for it before running phase 2.
	 */
	public static boolean levelLoaded;
	/**
	 * Row of speakerNames for the current line, taken from its tag. It also picks the text colour.
	 */
	public static int speakerNameRow;
	/**
	 * y of the first dialog row: 169 for a new line and 40 less for each page turned.
	 */
	public static int dialogTextTop;
	/**
	 * Pages still to show for the current line. While it is above 0, the talk key scrolls instead
	 * of advancing.
	 */
	public static int dialogPagesLeft;
	/**
	 * Start of the dialog row being drawn.
	 */
	public static int lineStartChar;
	/**
	 * In-game menu on the story map: 0 closed, 1 sliding open, 2 open.
	 */
	public static int menuState;
	/**
	 * Map 0 pieces drawn over the actors, with rows laid out as in mapProps.
	 */
	public static final int[][] overlayProps = { { 146, 303, 47, 50, 0, 87, 0 }, { 193, 303, 47, 50, 0, 87, 90 },
			{ 182, 337, 19, 16, 146, 35, 0 }, { 243, 127, 45, 48, 224, 0, 0 }, { 258, 306, 45, 48, 224, 0, 0 } };
	/**
	 * x of the first main menu item's cursor, half a character into its column.
	 */
	public static final int mainMenuCursorLeft = 22 + TextMetrics.charWidth / 2;
	/**
	 * The same for the in-game menu, whose items start at x 43.
	 */
	public static final int gameMenuCursorLeft = 43 + TextMetrics.charWidth / 2;
	/**
	 * Opens the mode list on the main menu. It is set when the story ends and kept in a separate
	 * store.
	 */
	public static boolean modeUnlocked;
	/**
	 * Menu item under the cursor; it moves together with menuCursorX.
	 */
	public static int selectedItem;
	/**
	 * Loading bar end-cap frame: 0 while filling, 1 once full.
	 */
	public static int loadFrame;
	/**
	 * Filled length of the loading bar in px, up to 117.
	 */
	public static int loadProgress;

	/**
	 * Handles keys on the main menu and its pages. Up and down scroll the info page or step
	 * through the mode list, left and right move the cursor or the volume, confirm selects an item
	 * or toggles music, and back leaves a page.
	 */
	public final void handleMainMenuKeys() {
		// Keys wait until the panel is fully open and any earlier selection has finished.
		if (keyCode == 0 || !panelOpen || actionPending) {
			return;
		}
		if (keyCode == 1 || keyCode == 50) {
			if (menuPage == 2) {
				if (scrollLine > 0) {
					scrollLine--;
					return;
				}
			}
			else if (menuPage == 3) {
				modeIndex--;
				if (modeIndex <= -1) {
					// modeIndex wraps within 0..3 in both directions.
					modeIndex = 3;
				}
			}
		}
		else if (keyCode == 2 || keyCode == 56) {
			if (menuPage == 2) {
				// textEnd is set by the page's last draw when the end of the text is visible.
				if (!textEnd) {
					scrollLine++;
					return;
				}
			}
			else if (menuPage == 3) {
				modeIndex++;
				if (modeIndex >= 4) {
					modeIndex = 0;
				}
			}
		}
		else if (keyCode == 3 || keyCode == 52) {
			if (menuPage == 0) {
				// The cursor moves in 20 px steps between mainMenuCursorLeft and mainMenuCursorLeft + 120. That gives
				// seven slots, matching mainMenuItems, and selectedItem moves in step with it.
				if (menuCursorX > mainMenuCursorLeft) {
					menuCursorX -= 20;
					selectedItem--;
				}
			}
			else if (menuPage == 4 && volume > 0) {
				// Volume moves in steps of 10 within 0..100. Reaching 0 turns music off, so
				// musicEnabled and musicCommand stay paired as false/4 or true/1.
				volume -= 10;
				if (volumeControl != null) volumeControl.setLevel(volume);
				if (volume == 0) {
					musicEnabled = false;
					musicCommand = 4;
				}
			}
		}
		else if (keyCode == 4 || keyCode == 54) {
			if (menuPage == 0) {
				if (menuCursorX < mainMenuCursorLeft + 120) {
					menuCursorX += 20;
					selectedItem++;
				}
			}
			else if (menuPage == 4 && volume < 100) {
				volume += 10;
				if (volumeControl != null) volumeControl.setLevel(volume);
				if (volume == 10) {
					musicEnabled = true;
					musicCommand = 1;
				}
			}
		}
		else if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
			if (menuPage == 0 || menuPage == 3) {
				if (menuPage == 0 && selectedItem == 1) {
					// Item 1 only acts when modeUnlocked is set. Every other item acts
					// unconditionally.
					if (modeUnlocked) {
						placeSprite(1, menuCursorX, menuCursorY, 0);
						actionPending = true;
					}
				}
				else {
					// Confirming starts the cursor press animation; updateMainMenu acts once it
					// ends.
					placeSprite(1, menuCursorX, menuCursorY, 0);
					actionPending = true;
				}
			}
			else if (menuPage == 4) {
				// Confirming on the music page toggles music.
				if (musicEnabled) {
					musicEnabled = false;
					musicCommand = 4;
				}
				else {
					musicEnabled = true;
					musicCommand = 1;
				}
			}
		}
		else if (keyCode == 7 || keyCode == 11) {
			if (menuPage == 2 || menuPage == 3 || menuPage == 4) {
				releaseImage(15);
				releaseImage(28);
				menuPage = 0;
				// Pages return to the panel, and infoMode goes back to 0.
				infoMode = 0;
				// Puts the cursor on the last item: mainMenuCursorLeft + 120 = mainMenuCursorLeft + 20 * 6.
				selectedItem = mainMenuItems.length - 1;
				menuCursorX = mainMenuCursorLeft + 120;
				menuCursorY = menuTop + 45;
				// Leaving a page also ends a minigame's trip back to the mode list.
				smallGameMenu = false;
				loadStep = 2;
				// Clearing bufferImage makes paintStoryMap reload the background on its next
				// pass.
				bufferImage = null;
			}
			else if (menuPage == 5 && keyCode == 7) {
				// Key 7 skips the intro scroll and starts the story.
				changeState(4);
				menuPage = 0;
			}
		}
		keyCode = 0;
	}

	/**
	 * Scrolls lines up the screen, tinted by their y through scrollTextColors, and changes state
	 * to targetState once the last line has left the top.
	 */
	public final void drawScrollingText(final String[] lines, final int targetState) {
		setFontSize(screenGraphics, 0);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		fillScreenRect(0, 0, screenWidth, screenHeight, 0);
		for (int i = 0; i < lines.length; ++i) {
			// Lines are 20 px apart. The block moves up one pixel per call as scrollTextY
			// decreases.
			final int lineY = GameScreen.scrollTextY + i * 20;
			int color = 0;
			// Rows outside the colour table are drawn black.
			if (lineY >= 0 && lineY <= GameScreen.scrollTextColors.length - 1) {
				color = GameScreen.scrollTextColors[lineY];
			}
			// Lines at y 0 or below the bottom edge are skipped.
			if (lineY > 0 && lineY < screenHeight) {
				drawText(screenGraphics, lines[i], (screenWidth - TextMetrics.charWidth * lines[i].length()) / 2, lineY, color);
			}
		}
		if (targetState == 4) {
			// The skip label shows only for the intro scroll, the one that key 7 can skip.
			drawText(screenGraphics, "跳过", screenWidth - TextMetrics.charWidth * 2, screenHeight - TextMetrics.fontHeight - 2, 0xFFFFFF);
		}
		--scrollTextY;
		// Finishes once the last line has passed the top. With 5 lines, that is when scrollTextY
		// drops below -80.
		if (scrollTextY < -(lines.length - 1) * 20) {
			changeState(targetState);
			menuPage = 0;
		}
	}

	/**
	 * Fills scrollTextColors with a grey ramp counted in hundredths of a level. With screenHeight
	 * 220 the step is 25500 / 110 = 231. Row 110 passes 25500, is clamped to white and turns the
	 * step negative, so rows fall back to level 3 at the bottom.
	 */
	public final void initScrollingText() {
		scrollTextY = screenHeight;
		scrollTextColors = new int[screenHeight];
		int red = 0;
		int green = 0;
		int blue = 0;
		int step = 25500 / (screenHeight / 2);
		// Fade from black up to white by mid-screen, then back down
		for (int i = 0; i < screenHeight; i++) {
			red += step;
			green += step;
			blue += step;
			if (red > 25500) {
				red = 25500;
				green = 25500;
				blue = 25500;
				step = -step;
			}
			scrollTextColors[i] = (red / 100) * 65536 + (green / 100) * 256 + blue / 100;
		}
	}

	/**
	 * Draws the loading screen and drives the load. At loadProgress 41 it starts
	 * prepareState(nextState, 1) on a new thread. When the bar has passed 117 and levelLoaded is
	 * set, it runs phase 2 and switches state. A step of 2 goes 1, 3, ..., 41 and a step of 8 goes
	 * 1, 9, ..., 41, so 41 is reached either way.
	 */
	public final void drawLoading() {
		setFontSize(screenGraphics, 0);
		resetClip();
		fillScreenRect(0, 0, screenWidth, screenHeight, 0);
		// loadStep is the bar's step per frame.
		loadProgress += loadStep;
		// The bar is held at 117 once and the end cap switches. After that it grows past 117 until
		// loading is done.
		if (loadProgress >= 117 && loadFrame != 1) {
			loadFrame = 1;
			loadProgress = 117;
		}
		if (Screen.images[27] == null) {
			loadImage(27);
		}
		for (int i = 0; i < 2; i++) {
			// Two bar end pieces, the second drawn with the 90 code.
			drawSprite(screenGraphics, 27, 20 + i * 67, screenHeight - 43, 67 + i, 24, 0, 0, i * 90);
		}
		// Nine 13 px segments; loadFrame picks their filled look.
		for (int i = 0; i < 9; i++) {
			drawSprite(screenGraphics, 27, 29 + i * 13, screenHeight - 43 + 8, 13, 8, loadFrame * 13, 24, 0);
		}
		resetClip();
		// Black covers the part of the bar not yet reached.
		fillScreenRect(29 + loadProgress, screenHeight - 43 + 8, 117 - loadProgress, 8, 0);
		drawText(screenGraphics, "\u88c5\u8f7d\u4e2d", (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight - (46 + TextMetrics.fontHeight), 4784716, 16766976);
		// The dot count steps each time the bar sits on a multiple of 7.
		if (loadProgress % 7 == 0) {
			dotCount++;
			if (dotCount == 5) {
				dotCount = 1;
			}
		}
		for (int i = 0; i < dotCount; i++) {
			drawText(screenGraphics, ".", (screenWidth - TextMetrics.charWidth * 4) / 2 + 3 + TextMetrics.charWidth * 3 + i * 5, screenHeight - (46 + TextMetrics.fontHeight) + 2, 4784716, 16766976);
		}
		if (loadProgress >= 117 + loadStep && levelLoaded) {
			prepareState(nextState, 2);
			// gameState changes only after phase 2, so the loop never runs the new state before it
			// has been set up.
			gameState = nextState;
			loadProgress = 1;
			loadFrame = 0;
			releaseImage(27);
			// Later loads move 8 px per frame until something sets loadStep back to 2.
			loadStep = 8;
			return;
		}
		if (loadProgress == 41) {
			// Load the stage data in the background while the bar keeps moving
			new Thread() {
				public final void run() {
					prepareState(GameScreen.nextState, 1);
				}
			}.start();
		}
	}

	/**
	 * Pause overlay: a panel built from image 17 pieces at a quarter of the screen height, with
	 * two lines of outlined text.
	 */
	public final void drawPause() {
		setFontSize(screenGraphics, 0);
		resetClip();
		if (Screen.images[17] == null) {
			loadImage(17);
		}
		for (int i = 0; i < 2; i++) {
			drawSprite(screenGraphics, 17, (screenWidth - 98) / 2 + 15 + 16 - i * 16, screenHeight / 4, 16, 62, 15, 0, 0);
			drawSprite(screenGraphics, 17, (screenWidth - 98) / 2 + 15 + 32 + i * 16, screenHeight / 4, 16, 62, 15, 0, 0);
		}
		drawSprite(screenGraphics, 17, 35, screenHeight / 4, 19, 62, 0, 0, 0);
		drawSprite(screenGraphics, 17, 118, screenHeight / 4, 19, 62, 31, 0, 0);
		drawText(screenGraphics, "\u6e38\u620f\u6682\u505c", (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight / 4 + baseY + (20 - TextMetrics.fontHeight) / 2, 15847939, 8275485);
		drawText(screenGraphics, "\u5de6\u8f6f\u952e\u7ee7\u7eed", (screenWidth - TextMetrics.charWidth * 5) / 2, screenHeight / 4 + baseY + (20 - TextMetrics.fontHeight) / 2 + 20, 15847939, 8275485);
	}

	/**
	 * Keys 6 and 11 leave the pause screen; any other key is discarded.
	 */
	public final void handlePauseKeys() {
		if (keyCode == 6 || keyCode == 11) {
			// gameState and musicCommand are restored from pausedGameState and pausedMusicCommand.
			gameState = pausedGameState;
			musicCommand = pausedMusicCommand;
			// Zither note timing is based on wall time, so the pause span is added to it.
			if (gameState == 14) {
				lastSpawnTime += System.currentTimeMillis() - pauseStartTime;
			}
		}
		keyCode = 0;
	}

	/**
	 * Draws the story map with its actors and dialog while no menu is open, the in-game menu while
	 * menuState is nonzero, and sub-pages 1 to 4 through drawSubMenu.
	 */
	public final void paintStoryMap() {
		switch (menuPage) {
			case 0: {
				if (menuState == 0) {
					if (mapIndex == 0) {
						// Map 0 is drawn live each frame from MapManager, 208 px high.
						MapManager.drawTiles(screenGraphics, screenWidth, 208);
						drawMapProps(screenGraphics, (Image) MapManager.spriteImages.elementAt(0), mapIndex, screenWidth, screenHeight);
						MapManager.drawSprites(screenGraphics, 0);
					}
					else {
						if (bufferImage == null) {
							// Rebuilds the map buffer after a page or menu dropped it.
							loadMap(mapIndex);
						}
						drawLayer(screenGraphics, -MapManager.cameraX, -MapManager.cameraY);
					}
					// Room NPCs are drawn in two passes around the player and walkers so their depth
					// order matches the player's.
					drawRoomNpcs(screenGraphics, 1);
					drawMapActors(mapIndex);
					drawRoomNpcs(screenGraphics, 2);
					// Drawn after the actors: overlays, bubbles, the exit arrow and finally the
					// dialog on top.
					drawOverlayProps(screenGraphics);
					drawTalkBubbles();
					drawIndicator(mapIndex);
					drawStoryDialog(screenGraphics, 0, 0);
					return;
				}
				updateMenu();
				return;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				drawSubMenu();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the in-game menu over the background and handles its slide and item actions. With
	 * screenWidth 176 the panel opens from menuLeft 71 in 3 px steps and stops after 18 frames at
	 * 17.
	 */
	public final void updateMenu() {
		if (menuState == 0) {
			return;
		}
		if (menuState == 1) {
			// Picks the slide-in frame from the panel position. For example, menuLeft 59 gives 4 -
			// 48 / 16 = 1.
			panelSegments = 4 - (menuLeft - 11) / 16;
			if (menuLeft + 2 > 19) {
				menuLeft -= 3;
				menuRight += 3;
				// The panel stops once menuLeft reaches 17 or less. It is then snapped into place
				// and the cursor is put on the last of the five items.
				if (menuLeft + 2 <= 19) {
					menuState = 2;
					menuLeft = 17;
					menuRight = 144;
					menuCursorX = gameMenuCursorLeft + 20 * (gameMenuItems.length - 1);
					menuCursorY = 118;
					selectedItem = gameMenuItems.length - 1;
					loadImage(23);
					// Cursor sprite 1 starts sequence 6 on the last item.
					placeSprite(1, menuCursorX, menuCursorY, 6);
				}
			}
		}
		drawBackground(screenGraphics);
		// Item text top: four lines of fontHeight + 1 centred in 83 px.
		final int panelY = menuTop + baseY + (83 - (TextMetrics.fontHeight + 1) * 4) / 2;
		// Three stacked panel sections; only the last one draws the item labels.
		drawMenuPanel(screenGraphics, gameMenuItems, 43, panelY, TextMetrics.fontHeight + 1, menuTop, 42, 0, false);
		drawMenuPanel(screenGraphics, gameMenuItems, 43, panelY, TextMetrics.fontHeight + 1, menuTop + 23 + 15, 47, 15, false);
		drawMenuPanel(screenGraphics, gameMenuItems, 43, panelY, TextMetrics.fontHeight + 1, menuTop + 23 + 35, 47, 15, true);
		menuActive = true;
		if (menuState == 2) {
			// The selected item is drawn again in the highlight colour.
			drawMenuText(screenGraphics, gameMenuItems[selectedItem], 43 + selectedItem * 20, panelY, TextMetrics.fontHeight + 1, 7223562);
			sprites[1].x = menuCursorX;
			// The cursor sits 20 px below menuCursorY.
			sprites[1].y = menuCursorY + 20;
			sprites[1].update();
		}
		// Carries out the chosen item once the cursor's press animation has ended.
		if (actionPending && sprites[1].ended) {
			placeSprite(1, menuCursorX, menuCursorY, 6);
			actionPending = false;
			menuActive = false;
			switch (selectedItem) {
				case 0: {
					menuState = 0;
					// Leaves to the main menu through the loading screen.
					changeState(2);
					break;
				}
				case 1: {
					menuPage = 4;
					break;
				}
				case 2: {
					saveGame();
					menuState = 0;
					busy = true;
					showDialogLine(255);
					shownSpeaker = lineSpeaker;
					portraitNpc = lineSpeaker;
					System.out.println("保存记录");
					releaseImage(15);
					break;
				}
				case 3: {
					menuPage = 1;
					break;
				}
				case 4: {
					menuState = 0;
					releaseImage(15);
					break;
				}
				default:
					break;
			}
			// Opening a sub-screen (menuPage 1 or 4) asks for a full redraw.
			if (menuPage != 0 && menuPage != 5) {
				rebuildMenu = true;
			}
		}
	}

	/**
	 * In-game menu keys, used while menuState is 2. Left and right move the cursor or the volume,
	 * confirm presses an item or toggles music, and back closes a page or the menu.
	 */
	public final void handleGameMenuKeys() {
		if (menuState != 2) {
			return;
		}
		if (actionPending) {
			return;
		}
		if (keyCode == 3 || keyCode == 52) {
			if (menuPage == 0) {
				if (menuCursorX > gameMenuCursorLeft) {
					menuCursorX -= 20;
					selectedItem--;
				}
			}
			else if (menuPage == 4 && volume > 0) {
				volume -= 10;
				if (volumeControl != null) volumeControl.setLevel(volume);
				if (volume == 0) {
					musicEnabled = false;
					musicCommand = 4;
				}
			}
		}
		else if (keyCode == 4 || keyCode == 54) {
			if (menuPage == 0) {
				// Five items at 20 px apart, so the cursor spans gameMenuCursorLeft..gameMenuCursorLeft + 80.
				if (menuCursorX < gameMenuCursorLeft + 20 * (gameMenuItems.length - 1)) {
					menuCursorX += 20;
					selectedItem++;
				}
			}
			else if (menuPage == 4 && volume < 100) {
				volume += 10;
				if (volumeControl != null) volumeControl.setLevel(volume);
				if (volume == 10) {
					musicEnabled = true;
					musicCommand = 1;
				}
			}
		}
		else if (keyCode == 5 || keyCode == 53 || keyCode == 6) {
			if (menuPage == 0) {
				placeSprite(1, menuCursorX, menuCursorY, 0);
				actionPending = true;
			}
			else if (menuPage == 4) {
				if (musicEnabled) {
					musicEnabled = false;
					musicCommand = 4;
				}
				else {
					musicEnabled = true;
					musicCommand = 1;
				}
			}
		}
		else if (keyCode == 1 || keyCode == 50 || keyCode == 2 || keyCode == 56) {}
		else {
			if (keyCode == 7 || keyCode == 11) {
				if (menuPage > 0) {
					releaseImage(15);
					releaseImage(28);
					menuPage = 0;
					menuActive = false;
					bufferImage = null;
				}
				else if (menuState == 2) {
					menuState = 0;
					actionPending = false;
					menuActive = false;
					releaseImage(15);
				}
			}
		}
		keyCode = 0;
	}

	/**
	 * Draws the bobbing exit arrow while exits are shown and the doors are unlocked.
	 */
	public final void drawIndicator(final int map) {
		if (!exitArrowShown) {
			return;
		}
		if (!doorsUnlocked) {
			return;
		}
		// bobOffset flips every third call.
		if (bobOffsetDelay >= 2) {
			bobOffset = 1 - bobOffset;
			bobOffsetDelay = 0;
		}
		else {
			bobOffsetDelay++;
		}
		int srcY = 0;
		switch (map) {
			// Map 0 never draws the indicator. The blink counter still advances.
			case 0: return;
			case 1:
			case 3:
			case 5:
			case 6:
				// Maps 1, 3, 5 and 6 have their exit at the bottom and maps 2 and 4 at the top,
				// matching where movePlayer places the player on entry.
				exitArrowY = screenHeight - 7;
				srcY = 6;
				break;
			case 2:
			case 4: exitArrowY = 12; srcY = 0; break;
			default: break;
		}
		// Source row srcY 0 or 6 picks the arrow's direction.
		drawSprite(screenGraphics, 26, exitArrowX, exitArrowY + bobOffset, 9, 6, 0, srcY, 0);
	}

	/**
	 * Draws map props on screen, shifted by the camera and culled. Screen.drawWidth and drawHeight
	 * are set to the given area for the draw calls and restored afterwards.
	 */
	public final void drawMapProps(final Graphics graphics, final Image image, final int map, final int width, final int height) {
		// Draw against the given area, then restore the default 176x220
		Screen.drawWidth = width;
		Screen.drawHeight = height;
		for (int i = 0; i < GameScreen.mapProps[map].length; i++) {
			final int x = GameScreen.mapProps[map][i][0] - MapManager.getCameraX();
			final int y = GameScreen.mapProps[map][i][1] - MapManager.getCameraY();
			// Props more than 48 px to the left or 68 px above, or past the right or bottom edge,
			// are skipped.
			if (x > -48 && x < screenWidth && y > -68 && y < screenHeight) {
				drawSprite(graphics, image, x, y, GameScreen.mapProps[map][i][2], GameScreen.mapProps[map][i][3], GameScreen.mapProps[map][i][4], GameScreen.mapProps[map][i][5], GameScreen.mapProps[map][i][6]);
			}
		}
		Screen.drawWidth = Screen.width;
		Screen.drawHeight = Screen.height;
		// Map 6 gets two extra 72 by 64 pieces, the second turned 180.
		if (mapIndex == 6) {
			for (int i = 0; i < 2; i++) {
				drawSprite(graphics, 25, 16 + i * 72, 120, 72, 64, 0, 0, i * 180);
			}
		}
	}

	/**
	 * Buffer version: props are drawn at map coordinates with no camera and no culling, since the
	 * whole map is rendered once.
	 */
	public final void drawMapProps(final Graphics graphics, final int map, final int width, final int height) {
		Screen.drawWidth = width;
		Screen.drawHeight = height;
		for (int i = 0; i < mapProps[map].length; i++) {
			drawSprite(graphics, 0, mapProps[map][i][0], mapProps[map][i][1], mapProps[map][i][2], mapProps[map][i][3], mapProps[map][i][4], mapProps[map][i][5], mapProps[map][i][6]);
		}
		Screen.drawWidth = Screen.width;
		Screen.drawHeight = Screen.height;
		if (mapIndex == 6) {
			for (int i = 0; i < 2; i++) {
				drawSprite(graphics, 25, 16 + i * 72, 120, 72, 64, 0, 0, i * 180);
			}
		}
	}

	/**
	 * Map 0 overlays, drawn after the actors so that they cover them, and culled like the props.
	 */
	public final void drawOverlayProps(final Graphics graphics) {
		if (mapIndex != 0) {
			return;
		}
		for (int i = 0; i < overlayProps.length; i++) {
			final int x = overlayProps[i][0] - MapManager.getCameraX();
			final int y = overlayProps[i][1] - MapManager.getCameraY();
			if (x > -48 && x < screenWidth && y > -68 && y < screenHeight) {
				drawSprite(graphics, (Image) MapManager.spriteImages.elementAt(0), x, y, overlayProps[i][2], overlayProps[i][3], overlayProps[i][4], overlayProps[i][5], overlayProps[i][6]);
			}
		}
	}

	/**
	 * Draws the NPCs of npcTable on the current map from image 13, in two passes split by the
	 * player's y.
	 */
	public final void drawRoomNpcs(final Graphics graphics, final int mode) {
		for (int i = 0; i < npcTable.length; i++) {
			if (mapIndex == npcTable[i][0]) {
				final int yOffset = npcTable[i][2] - sprites[0].y;
				// Mode 1 draws the NPCs at or above the player's y and mode 2 draws those below, so
				// nearer figures overlap farther ones.
				if (mode == 1 && yOffset <= 0 || mode == 2 && yOffset > 0) {
					// The frame row steps by 28 px with npcAnimFrame.
					drawSprite(screenGraphics, 13, npcTable[i][1], npcTable[i][2], npcTable[i][3], npcTable[i][4], npcTable[i][5], npcTable[i][6] + npcAnimFrame * 28, 0);
				}
			}
		}
	}

	/**
	 * Draws the current map's bystanders from image 14; loadMap calls it once, into the map
	 * buffer.
	 */
	public final void drawBystanders(final Graphics graphics) {
		for (int i = 0; i < bystanders[mapIndex].length; i++) {
			drawSprite(graphics, 14, bystanders[mapIndex][i][0], bystanders[mapIndex][i][1], bystanders[mapIndex][i][2], bystanders[mapIndex][i][3], bystanders[mapIndex][i][4], bystanders[mapIndex][i][5], 0);
		}
	}

	/**
	 * Draws the dialog box: two portraits that slide, the box itself, a corner arrow and the text
	 * rows that fall inside the box. It also finishes a pending portrait slide by showing
	 * storyLine.
	 */
	public final void drawStoryDialog(final Graphics graphics, final int xOffset, final int yOffset) {
		if (!busy) {
			return;
		}
		// Portraits are images 4 to 11 for speakers 1 to 8. talkOrAdvanceDialog frees them when a
		// dialog closes.
		if (Screen.images[portraitNpc + 3] == null) {
			loadImage(portraitNpc + 3);
		}
		setFontSize(graphics, 0);
		// Speakers 9 and above show no portraits.
		if (shownSpeaker < 9) {
			final int x = (screenWidth - Screen.images[3].getWidth()) / 2;
			final int x2 = (screenWidth - Screen.images[portraitNpc + 3].getWidth()) / 2;
			// Image 3 is drawn at slideOffset and the speaker's portrait 250 px to its right, so
			// slideOffset 0 shows image 3 and -250 shows the other portrait.
			drawSprite(graphics, 3, x + slideOffset, 1, screenWidth, screenHeight, 0, 0, 0);
			drawSprite(graphics, portraitNpc + 3, x2 + slideOffset + 250, 1, screenWidth, screenHeight, 0, 0, 0);
		}
		drawBarRow(graphics, 7, 0, screenHeight - 62, 141);
		drawSprite(graphics, 26, moreArrowX + xOffset, moreArrowY + yOffset, 9, 6, 0, 6, 0);
		if (slidePending) {
			if (slideDirection == 0) {
				// 25 px per frame with slideDistance 250, so a slide takes 10 frames.
				slideOffset -= slideDistance / 10;
			}
			else {
				slideOffset += slideDistance / 10;
			}
			// The end test needs an exact hit, which works because 250 is a multiple of the 25 px
			// step.
			if (slideOffset == -slideDistance || slideOffset == 0) {
				if (slideOffset == -slideDistance) {
					slideOffset = -slideDistance;
				}
				else {
					slideOffset = 0;
				}
				slidePending = false;
				slideDirection = 1 - slideDirection;
				// The slide ends by adopting the new speaker and showing the line that was
				// preloaded.
				shownSpeaker = lineSpeaker;
				showDialogLine(storyLine);
			}
		}
		int textColor = 0;
		if (speakerNameRow == 0) {
			textColor = 5917745;
		}
		else if (speakerNameRow == 1) {
			textColor = 2192355;
		}
		// Splits the text into lines of alternating charsPerLine and charsPerLine - 1 characters, clamped
		// to the text's end.
		for (int j = 0; lineEndChar < currentText.length(); ++j) {
			lineStartChar = lineEndChar;
			lineEndChar += charsPerLine - j % 2;
			if (lineEndChar > currentText.length()) {
				lineEndChar = currentText.length();
			}
			resetClip();
			final int lineY;
			// Only rows with y from 169 to 208 are drawn, two rows at a time. Each page turn moves
			// dialogTextTop up 40 px to bring the next two rows into that band.
			if ((lineY = yOffset + dialogTextTop + (j * 20 + (20 - TextMetrics.fontHeight) / 2)) >= 169 && lineY < 209) {
				final char firstChar = currentText.charAt(lineStartChar);
				// Skip a leading punctuation mark on the line
				for (int k = 0; k < TextMetrics.punctuationRanges.length; k++) {
					if (firstChar >= TextMetrics.punctuationRanges[k][0] && firstChar <= TextMetrics.punctuationRanges[k][1]) {
						++lineStartChar;
					}
				}
				drawText(graphics, currentText.substring(lineStartChar, lineEndChar), xOffset + dialogTextLeft, lineY, textColor);
				// Reaching the last row clears the remaining page count.
				if (lineEndChar + 1 == currentText.length()) {
					dialogPagesLeft = 0;
				}
				// The first row starts with the speaker label, which is drawn over in red.
				if (lineStartChar == 0) {
					drawText(graphics, speakerNames[speakerNameRow][shownSpeaker] + "：", xOffset + dialogTextLeft, lineY, 16711680);
				}
			}
		}
		// Layout starts again from character 0 on the next frame.
		lineEndChar = 0;
	}

	public final void drawTalkBubbles() {
		// On stage 6, the first bubble is moved 8 px when it sits at NPC row 4's x.
		if (mapIndex == 6 && bubbleX[0] == npcTable[4][1]) {
			bubbleX[0] += 8;
		}
		for (int i = 0; i < 2; i++) {
			if (bubbleShown[i]) {
				int color = 16777215;
				if (i == 1) {
					color = 16766976;
				}
				drawSprite(screenGraphics, 26, bubbleX[i], bubbleY[i], 15, 14, 9 + i * 15, 0, 0);
				// The line inside the bubble shortens as bubbleAnim grows, and restarts at 2 after
				// 24.
				fillScreenRect(bubbleX[i] + 2 + bubbleAnim[i] / 2, bubbleY[i] + 5, 11 - bubbleAnim[i] / 2, 1, color);
				if (bubbleAnim[i] < 24) {
					bubbleAnim[i]++;
				}
				else {
					bubbleAnim[i] = 2;
				}
			}
		}
	}

	/**
	 * Draws a panel from image 17: two end caps spacing px apart and count middle tiles, 16 px
	 * each, starting at x + 31.
	 */
	public final void drawBarRow(final Graphics graphics, final int count, final int x, final int y, final int spacing) {
		for (int i = 0; i < 2; i++) {
			drawSprite(graphics, 17, x + i * spacing, y, 31 + i * 4, 62, i * 15, 0, 0);
		}
		for (int j = 0; j < count; j++) {
			drawSprite(graphics, 17, x + 31 + j * 16, y, 16, 62, 15, 0, 0);
		}
	}

	/**
	 * Calls since npcAnimFrame last flipped.
	 */
	public static int npcAnimTicks;
	public static int preloadedLine;
	public static int moreArrowStep;
	public static int retryPending;
	public static boolean exitArrowShown;


	   public static int[][] cueLines = {
		 { 5, 6, 19, 21, 23, 33, 44, 53, 64, 81, 83, 89, 94, 111, 114, 125 }, 
		 { 5, 6, 19, 21, 23, 32, 42, 48, 56, 74, 77, 90, 100 } 	 
	   }; 
	   public static final int[][] mapReturnPoints = { new int[0], { 0, 8, 8, 11, 2 }, 
		    { 0, 8, 5, 9, 3 }, 
		    { 8, 0, 8, 5, 1 }, 
		    { 8, 8, 8, 9, 1 }, 
		    { 0, 0, 2, 3, 1 },  
		    { 4, 5, 6, 7, 1 } 
		  };

		public static int idleTicks;
public static int resultIndex;
public static int idiomChoiceRows;
public static int timeBarInterval;
public static int aiLevel;
public static int cupsLevel;
public static int songIndex;

public final void updateStoryMap()
{
  if (menuActive) return;
  npcAnimTicks++;
  if (npcAnimTicks == 5)
  {
    // npcAnimFrame toggles every fifth call.
    if (npcAnimFrame == 0) npcAnimFrame = 1; else { npcAnimFrame = 0; }
    npcAnimTicks = 0; }
  if (sprites[0].ended)
    sprites[0].rewind();
  if (bobDelay >= 2)
  {
    moreArrowY += moreArrowStep;
    // The turn points are screenHeight - 23 and screenHeight - 22. Restarting bobDelay gives a
    // two-call pause.
    if ((moreArrowY == screenHeight - 62 + 39) || (moreArrowY == screenHeight - 62 + 40))
    {
      moreArrowStep = (-moreArrowStep);
      bobDelay = 0;
    }
  }
  else
  {
    bobDelay++;
  }
  if (!bubbleShown[1])
  {
    if ((mapIndex == 2) || (mapIndex == 4) || (mapIndex == 5))
        for (int i = 0; i < bystanders[mapIndex].length; i++)
          if (randomInRange(0, 100) > 98)
          {
        	  bubbleShown[1] = true;
            bubbleAnim[1] = 2;
            bubbleX[1] = bystanders[mapIndex][i][0];
            bubbleY[1] = (bystanders[mapIndex][i][1] - 15);
            // Lifetime in calls; bubbleShown[1] clears at 0.
            bubbleLife[1] = randomInRange(20, 100);
          }
  }
  else
  {
    bubbleLife[1] -= 1;
    if (bubbleLife[1] <= 0) {
    	bubbleShown[1] = false;
    }
  }
}

public final void drawMapActors(int map)
{
  moveWalkers(mapIndex);
  if (map == 0)
  {
    // sort entries by their y value
    int[] aux = new int[2];
    for (int i = 0; i < drawOrder.length; i++)
      for (int j = i; j < drawOrder.length; j++)
        if (drawOrder[i][1] > drawOrder[j][1])
        {
          for (int k = 0; k < aux.length; k++)
          {
            aux[k] = drawOrder[j][k];
            drawOrder[j][k] = drawOrder[i][k];
            drawOrder[i][k] = aux[k];
          }
        }
    for (int i = 0; i < 2; i++)
    {
      drawSprite(screenGraphics, 32, 143 + i * 59 - MapManager.cameraX, 184 - MapManager.cameraY, 17, 28, 0, npcAnimFrame * 30, 0);
    }
    drawSprite(screenGraphics, 32, 272 - MapManager.cameraX, 76 - MapManager.cameraY, 16, 28, 19, npcAnimFrame * 30, 0);
    	for (int i = 0; i < drawOrder.length; i++) {
        if (drawOrder[i][0] == drawOrder.length - 1) {
          sprites[0].update();
        } else if (walkerTable[drawOrder[i][0]][7] == 1) {
          walkers[drawOrder[i][0]].update();
        }
      }
  }
  else
  {
    sprites[0].update();
  }
}

public final void moveWalkers(int map)
{
  // Only map 0 has roaming walkers.
  switch (map)
  {
  case 0: 
    break;
  default: 
    return;
  }
  if (menuActive) { return;
  }
  // The last drawOrder row always holds the player, so drawMapActors sorts player and walkers
  // together.
  drawOrder[(drawOrder.length - 1)][0] = (drawOrder.length - 1);
  drawOrder[(drawOrder.length - 1)][1] = sprites[0].y;
  for (int i = 0; i < walkerTable.length; i++)
  {
    int oldX = walkerTable[i][0];int oldY = walkerTable[i][1];
    int offX = 0;int offY = 0;
    switch (walkers[i].sequence)
    {
    case 4: 
      walkerTable[i][1]--;
      offX = 4;offY = 16;
      break;
    case 5: 
      walkerTable[i][1]++;
      offX = 4;offY = 24;
      break;
    case 6: 
      walkerTable[i][0]--;
      offX = 0;offY = 24;
      break;
    case 7: 
      walkerTable[i][0]++;
      offX = 8;offY = 24;
      break;
    }
    // 304 x 352 are the same bounds movePlayer gives the camera. A walker leaving them is put back
    // and given a random walking sequence 4..7.
    if ((walkerTable[i][0] <= 0) || 
      (walkerTable[i][0] + walkerTable[i][2] + 8 >= 
      304) || 
      (walkerTable[i][1] <= 0) || 
      (walkerTable[i][1] + walkerTable[i][3] + 8 >= 
      352))
    {
      walkerTable[i][0] = oldX;
      walkerTable[i][1] = oldY;
      walkers[i].setSequence(randomInRange(4, 7));
    }
    for (int j = 0; j < 2; j++)
    {
      // Row sequence % 4 matches checkTileCollision's dir: sequences 4..7 give rows 0..3. Any tile of 1
      // or more blocks a walker.
      if (tileMap[((walkerTable[i][1] + offY) / 8 + offsetTable[(walkers[i].sequence % 4)][(j * 2)])][((walkerTable[i][0] + offX) / 8 + offsetTable[(walkers[i].sequence % 4)][(j * 2 + 1)])] >= 1)
      {
        walkerTable[i][0] = oldX;
        walkerTable[i][1] = oldY;
        walkers[i].setSequence(randomInRange(4, 7));
      }
    }
    walkers[i].x = (walkerTable[i][0] - MapManager.cameraX);
    walkers[i].y = (walkerTable[i][1] - MapManager.cameraY);
    drawOrder[i][0] = i;
    drawOrder[i][1] = (walkerTable[i][1] - MapManager.cameraY);
    // These counters change only when an animation ends. [5] counts walk cycles left and [6] idle
    // cycles. When walking runs out, the walker stands (sequence % 4) for 4 * randomInRange(0, 10)
    // cycles.
    if (walkers[i].ended)
    {
      walkers[i].rewind();
      if (walkerTable[i][5] == 0) {
        if (walkerTable[i][6] == 0)
        {
          walkers[i].setSequence(randomInRange(4, 7));
          walkerTable[i][5] = randomInRange(0, 10);
        }
        else
        {
          walkerTable[i][6]--;
        }
      } else {
        walkerTable[i][5]--;
        if (walkerTable[i][5] == 0)
        {
          walkerTable[i][6] = (4 * randomInRange(0, 10));
          walkers[i].setSequence(walkers[i].sequence % 4);
        }
      }
    }
  }
}

/**
 * The parameters shadow the statics. World 0 has steps 0..15 and world 1 steps 0..12, matching the
 * row lengths of cueStates and cueLines.
 */
public static final void setMinigameDifficulty(int worldIndex, int cueIndex)
{
  switch (worldIndex)
  {
	case 0:
    switch (cueIndex)
    {
    case 0: 
      doorsUnlocked = true;
      aiLevel = 2;
      idiomChoiceRows = 1;
      timeBarInterval = 9;
      break;
    case 1: 
      idiomChoiceRows = 2;
      timeBarInterval = 9;
      break;
    case 2: 
      cupsLevel = 0;
      break;
    case 3: 
      cupsLevel = 1;
      break;
    case 4: 
      cupsLevel = 2;
      break;
    case 5: 
      songIndex = 0;
      break;
    case 6: 
      songIndex = 1;
      break;
    case 7: 
      aiLevel = 1;
      break;
    case 8: 
      aiLevel = 2;
      break;
    case 9: 
      cupsLevel = 3;
      break;
    case 10: 
      cupsLevel = 4;
      break;
    case 11: 
      songIndex = 2;
      break;
    case 12: 
      aiLevel = 2;
      break;
    case 13: 
      idiomChoiceRows = 4;
      timeBarInterval = 5;
      break;
    case 14: 
      songIndex = 3;
      break;
    case 15: 
      idiomChoiceRows = 4;
      timeBarInterval = 4;
    }
    break;
  case 1: 
    switch (cueIndex)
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
      songIndex = 0;
      break;
    case 7: 
      songIndex = 1;
      break;
    case 8: 
      aiLevel = 2;
      break;
    case 9: 
      cupsLevel = 3;
      break;
    case 10: 
      cupsLevel = 4;
      break;
    case 11: 
      aiLevel = 2;
      break;
    case 12: 
      idiomChoiceRows = 4;
      timeBarInterval = 5;
    }
    break;
  }
}

public final void placeSprite(int i, int x, int y, int sequence)
{
  sprites[i].x = x;
  sprites[i].y = y;
  sprites[i].setSequence(sequence);
  if (i == 0) {
    // Standing sequence 0..3 becomes direction 1..4.
    walkDirection = (sequence + 1);
  }
}

public final void movePlayer(int i, int dir)

{
  if (dir == 0) return;
  int sequence = 0;
  int spriteOriginX = sprites[i].x;
  int spriteOriginY = sprites[i].y;
  int cameraOriginX = MapManager.cameraX;
  int cameraOriginY = MapManager.cameraY;
  int offX = 0;
  int offY = 0;
  switch (dir)
  {
  case 1: 
    if ((sprites[i].y <= screenHeight / 2) && (MapManager.cameraY > 0)) {
      MapManager.cameraY -= 4;
      MapManager.setCamera(MapManager.cameraX, MapManager.cameraY);
    } else if (sprites[i].y > 0) {
      sprites[i].y -= 4;
    }
    offX = 0;offY = 16;
    sequence = 4;
    break;
  case 2: 
    if ((sprites[i].y >= screenHeight / 2) && 
      (mapIndex == 0) && 
      (MapManager.cameraY < 352 - screenHeight))
    {
      MapManager.cameraY += 4;
      MapManager.setCamera(MapManager.cameraX, MapManager.cameraY);
    }
    else if (sprites[i].y < screenHeight - 32) {
      sprites[i].y += 4;
    }
    offX = 0;offY = 24;
    sequence = 5;
    break;
  case 3: 
    if ((sprites[i].x <= screenWidth / 2) && (MapManager.cameraX > 0)) {
      MapManager.cameraX -= 4;
      MapManager.setCamera(MapManager.cameraX, MapManager.cameraY);
    } else if (sprites[i].x > 0) {
      sprites[i].x -= 4;
      
    }
    offX = 0;offY = 16;
    sequence = 6;
    break;
  case 4: 
    if ((sprites[i].x >= screenWidth / 2) && (mapIndex == 0) && (MapManager.cameraX < 304 - screenWidth))
    {
      MapManager.cameraX += 4;
      MapManager.setCamera(MapManager.cameraX, MapManager.cameraY);
    }
    else if (sprites[i].x < screenWidth - 16) {
      sprites[i].x += 4;
    }
    offX = 4;offY = 16;
    sequence = 7;
  }
  // Walking sequences are 4..7, i.e. dir + 3. The animation restarts only when the direction changes.
  if (dir != sprites[i].sequence - 3)
  {
    sprites[i].setSequence(sequence);
    sprites[i].currentFrame++;
  }
  if (checkTileCollision(dir - 1, offX, offY) == 1)
  {
    sprites[i].x = spriteOriginX;
    sprites[i].y = spriteOriginY;
    MapManager.setCamera(cameraOriginX, cameraOriginY);
  }
  else if (checkTileCollision(dir - 1, offX, offY) == 3)
  {
    sprites[i].x = spriteOriginX;
    sprites[i].y = spriteOriginY;
    MapManager.setCamera(cameraOriginX, cameraOriginY);
    busy = true;
    showDialogLine(253);
    // Keeps the shown line so talkOrAdvanceDialog can detect a change.
    shownSpeaker = lineSpeaker;
    portraitNpc = lineSpeaker;
  }
  else if (checkTileCollision(dir - 1, offX, offY) == 2)
  {
    if ((doorArmed) && (doorsUnlocked))
    {
      if ((mapIndex == 0) || ((mapIndex == 2) || (mapIndex == 4)) && 
        (checkTileCollision(dir - 1, offX, offY + 12) == 2) || (
        ((mapIndex == 1) || (mapIndex == 3) || (mapIndex == 5) || (mapIndex == 6)) && 
        (checkTileCollision(dir - 1, offX, offY - 12) == 2)))
      {
        doorArmed = false;
        exitArrowShown = false;
        bubbleShown[0] = false;
        bubbleShown[1] = false;
        hitIndex = 0;
        bubbleAnim[0] = 2;
        resetMoveDir(0, walkDirection);
        keyCode = 0;
        int stageType = 0;if (mapIndex == 0) {
          stageType = doorTile - 1;
        }
        if (stageType == 0)
        {
          // mapReturnPoints[mapIndex] holds {cameraX, cameraY, playerX, playerY, sequence} in 16 px
          // units. From map 1, {0, 8, 8, 11, 2} puts the camera at (0, 128) and the player at
          // (128, 176) with sequence 2.
          MapManager.setCamera(mapReturnPoints[mapIndex][0] * 16, mapReturnPoints[mapIndex][1] * 16);
          placeSprite(0, mapReturnPoints[mapIndex][2] * 16, mapReturnPoints[mapIndex][3] * 16, mapReturnPoints[mapIndex][4]);
        }
        else if ((stageType == 2) || (stageType == 4))
        {
          MapManager.setCamera(0, 0);
          // Halving, then / 16 * 16, snaps to the 16 px grid, e.g. screenWidth 176 gives 80.
          placeSprite(0, screenWidth / 2 / 16 * 16, 16, 1);
        }
        else
        {
          MapManager.setCamera(0, 0);
          placeSprite(0, screenWidth / 2 / 16 * 16, screenHeight - 32, 0);
        }
        loadMapImages(stageType);
        loadMap(stageType);
        loadCollisionGrid(stageType);
      }
    }
    else if (mapIndex == 0)
    {
      sprites[i].x = spriteOriginX;
      sprites[i].y = spriteOriginY;
      MapManager.setCamera(cameraOriginX, cameraOriginY);
    }
  }
  else
  {
    // doorArmed is set only by a step that touches no special tile, so a door fires again only
    // after the player has stepped off it.
    doorArmed = true;
    exitArrowShown = true;
  }
  checkHitZones(i);
}

public final void checkHitZones(int i)
{
  // bubbleShown[0] and hitIndex are cleared only if some NPC is on this map, and the first overlap wins.
  // The box is 32 px wide on map 4, 22 elsewhere, and 32 high. hitIndex is 1-based; 0 means none.
  for (int j = 0; j < npcTable.length; j++)
  {
    if (mapIndex == npcTable[j][0])
    {
      bubbleShown[0] = false;
      hitIndex = 0;
      int boxWidth = 0;if (mapIndex == 4) {
        boxWidth = 32;
      } else {
        boxWidth = 22;
      }
      if ((sprites[i].x < npcTable[j][1] + boxWidth) && 
        (sprites[i].x + boxWidth > npcTable[j][1]) && 
        (sprites[i].y < npcTable[j][2] + 32) && 
        (sprites[i].y + 32 > npcTable[j][2]))
      {
    	  bubbleShown[0] = true;
        bubbleX[0] = npcTable[j][1];
        bubbleY[0] = (npcTable[j][2] - 15);
        hitIndex = (j + 1);
        return;
      }
    }
  }
}

public final void loadMapImages(int map)
{
  for (int j = 4; j < 12; j++) {
    releaseImage(j);
  }
  releaseImage(13);
  releaseImage(25);
  releaseImage(29);
  releaseImage(30);releaseImage(31);releaseImage(32);
  System.gc();
  switch (map)
  {
  case 0: 
    loadImage(29);
    loadImage(30);
    loadImage(31);
    loadImage(32);
    for (int j = 0; j < walkerTable.length; j++) {
      walkerTable[j][7] = randomInRange(0, 1);
    }
    break;
  case 1: 
    loadImage(10);
    loadImage(13);
    break;
  case 2: 
    loadImage(13);
    break;
  case 3: 
    loadImage(13);
    break;
  case 4: 
    loadImage(13);
    break;
  case 5: 
    break;
  case 6: 
    loadImage(25);
    loadImage(13);
  }
}

public final int checkTileCollision(int dir, int offX, int offY)
{
  for (int i = 0; i < 2; i++) {
    if ((tileMap[((sprites[0].y + MapManager.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1) || 
      ((dir < 2) && 
      (tileMap[((sprites[0].y + MapManager.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX + 4) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1)) || ((dir >= 2) && (tileMap[((sprites[0].y + MapManager.cameraY + offY + 4) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 1)))
    {
      return 1;
    }if ((tileMap[((sprites[0].y + MapManager.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] == 7) && 
      (storyStep < questSteps[worldIndex].length - 1))
    {
      return 3;
    }
    if (tileMap[((sprites[0].y + MapManager.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])] >= 2)
    {
      // Every call that returns 2 overwrites doorTile, which movePlayer then reads as the
      // target stage.
      doorTile = tileMap[((sprites[0].y + MapManager.cameraY + offY) / 8 + offsetTable[dir][(i * 2)])][((sprites[0].x + MapManager.cameraX + offX) / 8 + offsetTable[dir][(i * 2 + 1)])];
      return 2;
    }
  }
  return 0;
}

public final void resetMoveDir(int i, int dir)
{
  // This acts only in state 4, while moving, with no menu and no pending action. Direction 1..4
  // becomes standing sequence 0..3.
  if (gameState != 4) { return;
  }
  if (walkDirection == 0) { return;
  }
  if ((menuState == 0) && 
    (!actionPending))
  {
    int sequence = 0;
    switch (dir)
    {
    case 1: 
      sequence = 0;
      break;
    case 2: 
      sequence = 1;
      break;
    case 3: 
      sequence = 2;
      break;
    case 4: 
      sequence = 3;
    }
    walkDirection = 0;
    sprites[i].setSequence(sequence);
  }
}

public final void talkOrAdvanceDialog()
{
  if (slidePending) { return;
  }
  if ((slideOffset != -slideDistance) && (slideOffset != 0)) { return;
  }
  boolean touchingStepNpc = hitIndex == questSteps[worldIndex][storyStep][2];
  if (busy)
  {
    // While dialogPagesLeft > 0, each call scrolls the dialog 40 px and uses one page.
    if (dialogPagesLeft <= 0)
    {
      if ((touchingStepNpc) && (retryPending == 0) && 
        (hitIndex == portraitNpc))
      {
        // When the line counter reaches the next listed line, the phase event and cue fire.
        // setMinigameDifficulty sees cueIndex before the increment.
        if ((cueLineIndex < cueLines[worldIndex].length) && 
          (storyLine == cueLines[worldIndex][cueLineIndex]))
        {
          cueLineIndex += 1;
          setMinigameDifficulty(worldIndex, cueIndex);
          changeState(cueStates[worldIndex][cueIndex]);
          cueIndex += 1;
        }
        if (storyLine == questSteps[worldIndex][storyStep][1])
        {
          storyStep += 1;
          busy = false;
          bubbleShown[0] = true;
          exitArrowShown = true;
          if (storyStep == questSteps[worldIndex].length)
          {
            modeUnlocked = true;
            saveModeUnlocked();
            changeState(6);
          }
        }
        else
        {
          storyLine += 1;
          preloadDialogLine(storyLine);
          // Once slidePending is set, every later call returns at once.
          if (shownSpeaker != lineSpeaker) {
            slidePending = true;
          } else
            showDialogLine(storyLine);
        }
      }
      else
      {
        busy = false;
        if ((doorsUnlocked) && (mapIndex != 0))
        {
          checkHitZones(0);
          exitArrowShown = true;
        } } } else { dialogTextTop -= 40; dialogPagesLeft -= 1;
    }
  }
  else if (touchingStepNpc) {
		int lineIndex;
		if (retryPending == 0) {
			storyLine += 1;
			lineIndex = storyLine;
		} else {
			lineIndex = 244 + (hitIndex - 1);
			retryPending = 0;
		}
		busy = true;
		showDialogLine(lineIndex);
		bubbleShown[0] = (false);
		exitArrowShown = false;
		shownSpeaker = (lineSpeaker);
		
		portraitNpc = questSteps[worldIndex][storyStep][2];
		if (lineSpeaker == 0) {
			slideOffset = 0;
			slideDirection = 0;
		} else {
			slideOffset = -slideDistance;
			slideDirection = 1;
		}
	} else if (bubbleShown[0]) {
		int index = 211 + (hitIndex - 1) * 3 + randomInRange(0, 2);
		busy = true;
		showDialogLine(index);
		bubbleShown[0] = (false);
		exitArrowShown = false;
		slideOffset = -slideDistance;
		slideDirection = 1;
		shownSpeaker = (lineSpeaker);
		portraitNpc = (lineSpeaker);
  }
  if (!busy) {
    for (int i = 4; i < 12; i++) {
      releaseImage(i);
    }
  }
}

public final void handleStoryKeys()
{
  if (keyCode == 0) return;
  if ((busy) && (keyCode != 5) && (keyCode != 53)) { return;
  }
  if (menuState != 0)
  {
    handleGameMenuKeys();
    return;
  }
  switch (keyCode)
  {
  case 1: 
  case 50:  
    walkDirection = 1;
    break;
  case 3: 
  case 52:  
    walkDirection = 3;
    break;
  case 2: 
  case 56:  
    walkDirection = 2;
    break;
  case 4: 
  case 54:  
    walkDirection = 4;
    break;
  case 53:
    talkOrAdvanceDialog();
    keyCode = 0;
    break;
  case 5: 
    talkOrAdvanceDialog();
    keyCode = 0;
    break;
  case 7:
    menuState = 1;
    panelSegments = 1;
    menuLeft = ((screenWidth - 98) / 2 + 32);
    menuRight = ((screenWidth - 98) / 2 + 15 + 32 + 3);
    menuTop = 52;
    keyCode = 0;
  }

  // The player keeps walking until resetMoveDir clears walkDirection.
  movePlayer(0, walkDirection);
}

public final void drawEndingCredits()
{
  drawScrollingText(TextMetrics.endingLines, 2);
}

public final void returnFromMinigameAfter(int limit)
{
  idleTicks += 1;
  if (idleTicks >= limit)
  {
    returnFromMinigame(resultIndex);
    idleTicks = 0;
  }
}

    public static final int[] dirRow = {-1, 1, 0, 0, -1, 1, -1, 1};
    public static final int[] dirCol = {0, 0, -1, 1, -1, 1, 1, -1};
    public static int reversiCursorX;
    public static int reversiCursorY;
    public static int lineEndRow;
    public static int lineEndCol;
    public static int[] discCounts;
    public static int[] legalMoveCounts;
    public static int choiceIndex;
    public static int computerColor;
    public static int reversiResult;
    public static int swapTicks;
    public static int swapFrame;
    public static int drawX;
    public static int drawY;
    public static int pointerX;
    public static int pointerY;
    public static int selectedCup;
    public static int bounceDir;
    public static int bounceTimer;
    public static int countdown;
    public static int diceFrameX;
    public static int dieMoveDelay;
    public static int swapPair;
    /**
     * For each swapPair, the two positions that shuffle set exchanges.
     */
    public static int[][] pairIndexes = {{0, 1}, {1, 2}, {0, 2}};
    public static int cupsDialogPage;
    public static int cupsResult;
    public static int resultTextIndex;
    public static int newestTileIndex;
    public static int spawnSpacing;
    public static int newestTileTravel;
    public static int hintTile;
    public static int hintState;
    public static int completedHolds;
    public static int blinkCounter;
    public static int songPosition;
    public static int pressedLane;
    public static int pressedLaneGlow;
    public static int spawnDelay;
    public static int tileUnitWidth;
    public static int hitLineX;
    public static int activeTile;
    public static boolean holdingTile;
    public static boolean holdCompleted;

    /**
     * 棋盘小游戏的按键处理方法
     */
    public final void handleReversiKeys() {
        // 如果没有按键，直接返回
        if (keyCode == 0) {
            return;
        }
        if (dialogShown && !dialogOpened) {
            return;
        }
        // Input is ignored on computerColor's turn.
        if (!dialogShown && currentPlayer == computerColor) {
            return;
        }
        // 翻转动画进行中，直接返回
        if (flipTimer > 0) {
            return;
        }
        // 对弹框的特别处理
        if (menuPage > 0) {
            handleOverlayKeys();
            return;
        }
        if (keyCode == 1 || keyCode == 50) {
            // 上
            if (!dialogShown && reversiCursorY > 37) {
                if (keyRepeatCount == 0 || (keyRepeatCount > 5) && keyRepeatCount % 2 == 0) {
                    reversiCursorY -= 18;
                }
                keyRepeatCount++;
                return;
            }
        } else if (keyCode == 2 || keyCode == 56) {
            // 下
            if (!dialogShown && reversiCursorY < 163) {
                if (keyRepeatCount == 0 || (keyRepeatCount > 5) && keyRepeatCount % 2 == 0) {
                    reversiCursorY += 18;
                }
                keyRepeatCount++;
                return;
            }
        } else if (keyCode == 3 || keyCode == 52) {
            // 左
            if (dialogShown) {
                if (dialogType == 0) {
                    choiceIndex = 1 - choiceIndex;
                }
            } else if (reversiCursorX > 16) {
                if (keyRepeatCount == 0 || (keyRepeatCount > 5) && keyRepeatCount % 2 == 0) {
                    reversiCursorX -= 18;
                }
                keyRepeatCount++;
                return;
            }
        } else if (keyCode == 4 || keyCode == 54) {
            // 右
            if (dialogShown) {
                if (dialogType == 0) {
                    choiceIndex = 1 - choiceIndex;
                }
            } else if (reversiCursorX < 142) {
                if (keyRepeatCount == 0 || (keyRepeatCount > 5) && keyRepeatCount % 2 == 0) {
                    reversiCursorX += 18;
                }
                keyRepeatCount++;
                return;
            }
        } else {
            // 決定
            if (keyCode == 5 || keyCode == 53) {
                if (dialogShown) {
                    setDialogShown(false);
                    switch (dialogType) {
                        case 0:
                            // choiceIndex 0 gives humanColor 1 and computerColor 2, and choiceIndex 1
                            // gives 2 and 1, so the two sides always differ.
                            humanColor = choiceIndex + 1;
                            computerColor = 2 - choiceIndex;
                            break;
                        case 1:
                            currentPlayer = 3 - currentPlayer;
                            evaluateBoard(3 - currentPlayer);
                            break;
                        case 2:
                            dialogShown = true;
                            dialogType = 3;
                            // reversiResult is 0 when humanColor has more discs, 1 when it has
                            // fewer, and 2 on a tie. Case 3 sends a tie to changeState(7) and
                            // anything else to returnFromMinigame.
                            if (discCounts[humanColor - 1] > discCounts[computerColor - 1]) {
                                reversiResult = 0;
                            } else if (discCounts[humanColor - 1] < discCounts[computerColor - 1]) {
                                reversiResult = 1;
                            } else {
                                reversiResult = 2;
                            }
                            break;
                        case 3:
                            if (reversiResult == 2) {
                                changeState(0x07);
                            } else {
                                returnFromMinigame(reversiResult);
                            }
                            break;
                    }
                } // 在光标处的可落子位置落子
                else if (board[(reversiCursorX - 16) / 18][(reversiCursorY - 37) / 18] == -1) {
                    board[(reversiCursorX - 16) / 18][(reversiCursorY - 37) / 18] = currentPlayer;
                    // 反转的具体实现
                    flipDiscs(3 - currentPlayer, (reversiCursorX - 16) / 18, (reversiCursorY - 37) / 18);
                    lastMoveX = (reversiCursorX - 16) / 18;
                    lastMoveY = (reversiCursorY - 37) / 18;
                    // 交替当前棋子的颜色
                    currentPlayer = 3 - currentPlayer;
                    // A nonzero flipTimer blocks all input until it runs down.
                    flipTimer = 5;
                }
            } else if (keyCode == 7) {
                menuPage = 8;
                layoutMenu();
            }
        }
        keyCode = 0;
    }

    /**
     * 游戏状态为7时重置按键重复计数
     */
    public static final void resetMoveCounter() {
        if (gameState != 0x07) {
        } else {
            keyRepeatCount = 0;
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
                    // This loop reads the lineEndRow/lineEndCol values set by the scanDirection
                    // call just above. r,c start on the placed cell, and each pass writes the next
                    // cell, stopping after the last enclosed one. Example: a disc placed at (2,3)
                    // with dir 1 and opponents at (3,3),(4,3) and own disc at (5,3) gives an end
                    // of (4,3), and exactly those two cells change.
                    while (r != lineEndRow || c != lineEndCol) {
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
        // legalMoveCounts[currentPlayer - 1] ends as the number of legal moves for currentPlayer. player
        // is the colour that must be enclosed.
        legalMoveCounts[currentPlayer - 1] = 0;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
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
                            board[row][col] = scanDirection(player, row + dirRow[dir], col + dirCol[dir], dir);
                            if (board[row][col] == -1) {
                                legalMoveCounts[currentPlayer - 1]++;
                            }
                        }
                    }
                }
            }
        }
        // Discs are counted only after dialogType 0 has set both sides. Cells holding 3 or 4 are
        // counted for neither side.
        if (humanColor > 0 && computerColor > 0) {
            discCounts[humanColor - 1] = 0;
            discCounts[computerColor - 1] = 0;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    if (board[row][col] == humanColor) {
                        discCounts[humanColor - 1]++;
                    } else if (board[row][col] == computerColor) {
                        discCounts[computerColor - 1]++;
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
        for (; r > -1 && r < 8 && c > -1 && c < 8; r += dirRow[dir], c += dirCol[dir]) {
            if (board[r][c] == 3 - player) {
                lineEndRow = r - dirRow[dir];
                lineEndCol = c - dirCol[dir];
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
    public final void paintCupsGame() {
        switch (menuPage) {
            case 0:
                if (bufferImage == null) {
                    loadBackImage(11);
                }
                drawLayer(screenGraphics, 0, 0);
                for (int i = 0; i < cupPaths.length; i++) {
                    drawX = cupPaths[swapPair][swapFrame][i][0];
                    if (cupsLanded) {
                        drawY = cupPaths[swapPair][swapFrame][i][1];
                        if (answered) {
                            countdown--;
                            if (countdown <= -50) {
                                dialogShown = true;
                            }
                            // While countdown is positive, only the picked item (selectedCup) is
                            // lifted 35 px; after that every item is lifted. pointerY keeps the
                            // pointer 32 px above.
                            if (countdown > 0) {
                                if (i == selectedCup) {
                                    drawY -= 35;
                                    pointerY = drawY - 13 - 19;
                                    // When worldIndex is 1, cueIndex is 11 and the pick holds
                                    // the answer, after 20 passes the answer is redrawn to a
                                    // different index and resultTextIndex is set to 1, the second
                                    // result text.
                                    if (i == answerIndex && worldIndex == 1 && cueIndex == 11) {
                                        if (dieMoveDelay <= 20) {
                                            dieMoveDelay++;
                                        } else {
                                            do {
                                                answerIndex = randomInRange(0, 2);
                                            } while (selectedCup == answerIndex);
                                            dieMoveDelay = 0;
                                            resultTextIndex = 1;
                                        }
                                    }
                                }
                            } else {
                                drawY -= 35;
                                pointerY = drawY - 13 - 19;
                            }
                            // At -200 the round ends through returnFromMinigame with the outcome set in
                            // handleCupsKeys. The screen is blanked and painting stops.
                            if (countdown < -200) {
                                returnFromMinigame(cupsResult);
                                fillRectOn(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                                return;
                            }
                        }
                    }
                    if (cupsLanded && (!answered || answered && i != selectedCup && countdown > 0)) {
                        drawSprite(screenGraphics, 22, drawX, drawY + 20, 41, 17, 84, 2, 0);
                    }
                    if ((!cupsLanded && drawY > 0) || swapsLeft == 0) {
                        drawSprite(screenGraphics, 22, cupPaths[swapPair][0][i][0], cupPaths[swapPair][0][i][1], 41, 33, 0x2a, 0, 0);
                    }
                    if (i == answerIndex && (!cupsLanded || swapsLeft == 0)) {
                        if (dieMoveDelay % 5 == 0) {
                            drawSprite(screenGraphics, 22, cupPaths[swapPair][swapFrame][i][0] + 17, cupPaths[swapPair][swapFrame][i][1] + 10, 6, 12, 0x54 + diceFrameX, 20, 0);
                        }
                    }
                    drawSprite(screenGraphics, 22, drawX, drawY, 41, 33, 0, 0, 0);
                }
                if (pointerVisible && !dialogShown) {
                    bounceTimer++;
                    if (bounceTimer >= 3) {
                        bounceTimer = 0;
                        // The assignment runs first: bounceDir is negated and then added, so every
                        // 3 paints pointerY steps back and forth between two values.
                        pointerY += bounceDir = -bounceDir;
                    }
                    drawSprite(screenGraphics, 22, pointerX, pointerY, 21, 31, 0x7d, 3, 0);
                }
                if (dialogShown) {
                    drawCupsDialog();
                    return;
                }
                break;
            default:
                if (menuMode == 0) {
                    drawPauseMenu();
                } else {
                    drawSubMenu();
                }
                break;
        }
    }

    /**
     * 游戏中选项重绘方法
     */
    public final void drawCupsDialog() {
        setFontSize(screenGraphics, 0);
        drawDialogFrame(screenHeight / 6);
        setClip(dialogClipX, 0, dialogClipWidth, screenHeight);
        switch (cupsDialogPage) {
            case 0:
                // 选择确定键
                drawText(screenGraphics, "\u9009\u62e9\u786e\u5b9a\u952e", (screenWidth - TextMetrics.charWidth * 5) / 2, screenHeight / 6 + baseY + (20 - TextMetrics.fontHeight) / 2, 15847939, 8275485);
                // 开始游戏
                drawText(screenGraphics, "\u5f00\u59cb\u6e38\u620f", (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight / 6 + baseY + (20 - TextMetrics.fontHeight) / 2 + 20, 15847939, 8275485);
                return;
            case 1:
                // 本局结果
                drawText(screenGraphics, resultTexts[resultTextIndex], (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight / 6 + baseY + (40 - TextMetrics.fontHeight) / 2, 15847939, 8275485);
                break;
            default:
                break;
        }
    }

    /**
     * 没有弹框时更新选择小游戏
     */
    public final void updateCupsGame() {
        if (menuPage > 0) {
            return;
        }
        updateFalls();
        updateCupsShuffle();
    }

    /**
     * 下落动画，落到位置后开始交换
     */
    public final void updateFalls() {
        if (!cupsLanded && !dialogShown) {
            drawY += 15;
            if (drawY >= cupPaths[swapPair][swapFrame][0][1]) {
                drawY = cupPaths[swapPair][swapFrame][0][1];
                cupsLanded = true;
                pointerVisible = true;
                return;
            }
            // On the first drop (cupsDialogPage 0), the items stop 30 px short and the start menu
            // is shown. Confirming raises cupsDialogPage, so the next drop reaches the layout
            // position. The landing test comes first, so a step that passes both limits lands.
            if (drawY >= cupPaths[swapPair][swapFrame][0][1] - 30 && cupsDialogPage == 0) {
                drawY = cupPaths[swapPair][swapFrame][0][1] - 30;
                dialogShown = true;
                return;
            }
            if (drawY >= 0) {
                diceFrameX = 10;
            }
        }
    }

    /**
     * 游戏中随机轮次推进
     */
    public final void updateCupsShuffle() {
        if (cupsLanded) {
            // shuffleDelay counts down a pause before picking. At 0 the pointer hides and resets to
            // the first item.
            if (shuffleDelay > 0) {
                shuffleDelay--;
                if (shuffleDelay == 0) {
                    pointerVisible = false;
                    pointerX = 19;
                    selectedCup = 0;
                }
            } else {
                if (swapsLeft <= 0) {
                    pointerVisible = true;
                    System.out.println("答案 = " + answerIndex);
                } else {
                    swapTicks++;
                    // swapFrameTicks must be nonzero. swapFrame advances once every swapFrameTicks ticks.
                    if (swapTicks % swapFrameTicks == 0) {
                        swapFrame++;
                    }
                    if (swapFrame == cupPaths[swapPair].length) {
                        swapFrame = 0;
                        // The answer follows the swap. pairIndexes[swapPair] names the two
                        // positions exchanged, so with swapPair 2 ({0, 2}) an answer at 0 moves to
                        // 2 and an answer at 1 stays. This must run before swapPair is redrawn.
                        for (int i = 0; i < pairIndexes[swapPair].length; i++) {
                            if (pairIndexes[swapPair][i] == answerIndex) {
                                answerIndex = pairIndexes[swapPair][1 - i];
                                break;
                            }
                        }
                        swapPair = randomInRange(0, 2);
                        swapsLeft--;
                    }
                }
            }
        }
    }

    /**
     * 随机答案选择时的动作处理函数
     */
    public final void handleCupsKeys() {
        // 当没有输入事件，直接退出
        if (keyCode == 0) {
            return;
        }
        // 已作答时退出
        if (answered) {
            return;
        }
        // 交换尚未结束时退出
        if (cupsLanded && swapsLeft > 0) {
            return;
        }
        if (!cupsLanded && !dialogShown) {
            return;
        }
        if (dialogShown && !dialogOpened) {
            return;
        }
        // 弹框存在的时候交给弹框处理
        if (menuPage > 0) {
            handleOverlayKeys();
            return;
        }
        // 具体按键处理
        if (keyCode == 1 || keyCode == 50) {
            // nothing
        } else if (keyCode == 2 || keyCode == 56) {
            // nothing
        } else if (keyCode == 3 || keyCode == 52) {
            // 左键
            if (shuffleDelay == 0 && pointerX > 19) {
                // pointerX is 19, 79 or 139 for selectedCup 0, 1 or 2; these bounds keep the two in
                // step.
                pointerX -= 60;
                selectedCup--;
            }
        } else if (keyCode == 4 || keyCode == 54) {
            // 右键
            if (shuffleDelay == 0 && pointerX < 139) {
                pointerX += 60;
                selectedCup++;
            }
        } else {
            // 选择确认键
            if (keyCode == 5 || keyCode == 53) {
                if (dialogShown) {
                    setDialogShown(false);
                    cupsDialogPage++;
                } else {
                    answered = true;
                    // These become 0 on a correct pick and 1 otherwise. They later pick the result
                    // text and the returnFromMinigame argument.
                    if (selectedCup == answerIndex) {
                        cupsResult = 0;
                        resultTextIndex = 0;
                    } else {
                        cupsResult = 1;
                        resultTextIndex = 1;
                    }
                }
            } else if (keyCode == 7) {
                layoutMenu();
                menuPage = 7;
            }
        }
        keyCode = 0;
    }

    /**
     * 绘制长按小游戏的画面
     */
    public final void paintZither() {
        switch (menuPage) {
            case 0:
                if (bufferImage == null) {
                    loadBackImage(0x0e);
                }
                drawLayer(screenGraphics, 0, 0);
                if (pressedLane <= 4) {
                    for (int i = 0; i < 2; i++) {
                        drawLine(screenGraphics, stringOrigins[pressedLane][0] + 9, stringOrigins[pressedLane][1] + 3 + i * 2, stringOrigins[pressedLane][0] + 9 + 161, stringOrigins[pressedLane][1] + 3 + i * 2, colorTable[pressedLane][0]);
                    }
                    for (int i = 0; i < pressedLaneGlow; i++) {
                        drawLine(screenGraphics, stringOrigins[pressedLane][0] + 9, stringOrigins[pressedLane][1] + 4, stringOrigins[pressedLane][0] + 9 + i * 10, stringOrigins[pressedLane][1] + 4, colorTable[pressedLane][1]);
                    }
                    if (pressedLaneGlow < 20) {
                        pressedLaneGlow++;
                    }
                }
                for (int i = 0; i < noteTiles.length; i++) {
                    if (noteTiles[i][5] == 1 && noteTiles[i][2] <= 4) {
                        setClip(22, 20, 132, 70);
                        if (holdCompleted && i == activeTile) {
                            drawRect(noteTiles[i][0], noteTiles[i][1], noteTiles[i][3] * tileUnitWidth, 4, 0xffffff);
                            fillScreenRect(noteTiles[i][0] + 1, noteTiles[i][1] + 1, noteTiles[i][3] * tileUnitWidth - 1, 4 - 1, 0xffff00);
                        } else {
                            drawRect(noteTiles[i][0], noteTiles[i][1], noteTiles[i][3] * tileUnitWidth, 4, colorTable[noteTiles[i][2]][2]);
                            int span = noteTiles[i][3] * tileUnitWidth - 1;
                            int gradientIndex = 0;
                            int dR = 0, dG = 0, dB = 0; // 增量
                            for (int x = 0; x < noteTiles[i][3] * tileUnitWidth - 1; x++) {
                                // Pixels before noteTiles[i][4] (the filled part) use gradient
                                // lane + 1, wrapping to 0 at 6. From the fill point on, entry 0 is
                                // used. Deltas reset at the switch, but x keeps counting from the
                                // bar start.
                                if (x == 0 || x == noteTiles[i][4]) {
                                    if (x == 0 && noteTiles[i][4] > 0) {
                                        if ((gradientIndex = noteTiles[i][2] + 1) >= 6) {
                                            gradientIndex = 0;
                                        }
                                    }
                                    if (x == noteTiles[i][4]) {
                                        gradientIndex = 0;
                                    }
                                    dR = (gradientColors[gradientIndex][1][0] - gradientColors[gradientIndex][0][0]) / span; // 增量
                                    dG = (gradientColors[gradientIndex][1][1] - gradientColors[gradientIndex][0][1]) / span; // 增量
                                    dB = (gradientColors[gradientIndex][1][2] - gradientColors[gradientIndex][0][2]) / span; // 增量
                                }
                                screenGraphics.setColor(gradientColors[gradientIndex][0][0] + x * dR, gradientColors[gradientIndex][0][1] + x * dG, gradientColors[gradientIndex][0][2] + x * dB);
                                screenGraphics.fillRect(noteTiles[i][0] + 1 + x, noteTiles[i][1] + 1, 1, 4 - 1);
                            }
                        }
                    }
                }
                if (holdingTile || holdCompleted) {
                    if (noteTiles[activeTile][2] <= 4) {
                        sprites[2].update();
                    }
                    if (sprites[2].ended) {
                        if (holdingTile) {
                            sprites[2].rewind();
                        } else if (holdCompleted) {
                            noteTiles[activeTile][5] = 0;
                            holdCompleted = !holdCompleted;
                        }
                    }
                }
                if (!hintShown) {
                    if (hintState == 1) {
                        resetClip();
                        setFontSize(screenGraphics, 0);
                        blinkCounter++;
                        if (blinkCounter % 10 > 3) {
                            drawText(screenGraphics, new StringBuffer().append("\u8bf7\u957f\u6309\u201c").append(noteTiles[hintTile][2] + 1).append("\u201d\u952e").toString(), (screenWidth - TextMetrics.charWidth * 6) / 2, 92, 3410956, 16763904);
                        } else {
                            return;
                        }
                    }
                }
                break;
            default:
                if (menuMode == 0) {
                    drawPauseMenu();
                } else {
                    drawSubMenu();
                }
                break;
        }
    }

    /**
     * 更新长按小游戏中移动的块
     */
    public final void updateZither() {
        if (menuPage > 0) {
            return;
        }
        if (roundOver) {
            returnFromMinigameAfter(20);
        }
        for (int i = 0; i < noteTiles.length; i++) {
            if (noteTiles[i][5] == 1) {
                if (hintState != 1) {
                    // Tiles move 1 px per update except while a hint is waiting (hintState 1).
                    // newestTileTravel counts the newest tile's travel.
                    noteTiles[i][0]--;
                    if (i == newestTileIndex) {
                        newestTileTravel++;
                    }
                }
                if (noteTiles[i][0] + noteTiles[i][3] * tileUnitWidth < 0) {
                    noteTiles[i][5] = 0;
                } else if (noteTiles[i][0] == hitLineX) {
                    if (noteTiles[i][2] < 5) {
                        if (!hintShown && hintState == 2) {
                            hintState = 0;
                            continue;
                        }
                    }
                } else if (noteTiles[i][0] == hitLineX + 4) {
                    if (!hintShown && pressedLaneGlow == 0) {
                        hintState = 1;
                        hintTile = i;
                        hintStartTime = System.currentTimeMillis();
                    }
                } else if (noteTiles[i][0] + noteTiles[i][3] * tileUnitWidth < hitLineX) {
                    // noteTiles[i][6] is the sequence index after this tile. Once it reaches the
                    // end and the tile is past hitLineX, play stops: resultIndex is 0 if at least 5
                    // holds succeeded (completedHolds), else 1.
                    if (noteTiles[i][6] >= songLanes[songIndex].length) {
                        roundOver = true;
                        if (completedHolds >= 5) {
                            resultIndex = 0;
                        } else {
                            resultIndex = 1;
                        }
                    }
                }
            }
        }
        if (holdingTile) {
            noteTiles[activeTile][4]++;
            if (noteTiles[activeTile][4] >= noteTiles[activeTile][3] * tileUnitWidth - 1) {
                sprites[2].setSequence(5);
                holdCompleted = true;
                holdingTile = false;
                hintShown = true;
                hintState = 0;
                completedHolds++;
                if (noteTiles[activeTile][6] >= songLanes[songIndex].length) {
                    roundOver = true;
                    if (completedHolds >= 5) {
                        resultIndex = 0;
                    } else {
                        resultIndex = 1;
                    }
                }
            }
        }
        // A new tile spawns only when all of these hold: spawnDelay ms have passed since the last
        // spawn; the newest tile has moved its width plus 2 px, which is always true for the first
        // tile; and no hint is waiting. spawnDelay is the previous length times 700, e.g. length 2
        // gives 1400 ms.
        if ((System.currentTimeMillis() - lastSpawnTime > spawnDelay)
                && (songPosition == 0 || newestTileTravel > spawnSpacing)
                && (hintShown || (!hintShown && hintState != 1))) {
            if (songPosition < songLanes[songIndex].length) {
                if (songLanes[songIndex][songPosition] >= 0) {
                    for (int i = 0; i < noteTiles.length; i++) {
                        if (noteTiles[i][5] == 0) {
                            noteTiles[i][0] = screenWidth;
                            noteTiles[i][1] = 31 + songLanes[songIndex][songPosition] * 8;
                            noteTiles[i][2] = songLanes[songIndex][songPosition];
                            noteTiles[i][3] = songLengths[songIndex][songPosition];
                            noteTiles[i][4] = 0;
                            noteTiles[i][5] = 1;
                            noteTiles[i][6] = songPosition + songLengths[songIndex][songPosition];
                            newestTileIndex = i;
                            spawnSpacing = noteTiles[i][3] * tileUnitWidth + 2;
                            newestTileTravel = 0;
                            break;
                        }
                    }
                }
                spawnDelay = songLengths[songIndex][songPosition] * 700;
                // songLengths entries must be positive, or songPosition stops advancing.
                songPosition += songLengths[songIndex][songPosition];
                lastSpawnTime = System.currentTimeMillis();
            }
        }
    }

    public static short[] textOffsets;
    public static byte parsedSpeaker;
    public static byte parsedNameRow;
    public static final int pageLengthTenths = GameScreen.charsPerLine * 20 - 5;

    /**
     * Handles row-select input only while releaseZitherKey has armed it by setting pressedLane to 10.
     * Keys 49 to 53 are the digits '1' to '5' and pick rows 0 to 4. Key 7 opens the menu and
     * leaves pressedLane at 10.
     */
    public final void handleZitherKeys() {
        if (roundOver) {
            return;
        }
        if (pressedLane != 10) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        // While a dialog is open the key goes to handleOverlayKeys instead. keyCode is not cleared
        // here, so the same key is still pending on the next call.
        if (menuPage > 0) {
            handleOverlayKeys();
            return;
        }
        if (keyCode == 49) {
            pressedLane = 0;
        } else if (keyCode == 50) {
            pressedLane = 1;
        } else if (keyCode == 51) {
            pressedLane = 2;
        } else if (keyCode == 52) {
            pressedLane = 3;
        } else if (keyCode == 53) {
            pressedLane = 4;
        } else if (keyCode == 7) {
            layoutMenu();
            menuPage = 9;
        }
        switch (keyCode) {
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                holdingTile = false;
                // Takes the first row that is flagged ([5] == 1), lies on the chosen row ([2]) and
                // has an x in hitLineX-1 to hitLineX+7, bounds exclusive. If nothing matches,
                // holdingTile stays false and activeTile keeps its previous value.
                for (int i = 0; i < noteTiles.length; i++) {
                    if (noteTiles[i][5] == 1) {
                        if (noteTiles[i][2] == pressedLane) {
                            if (noteTiles[i][0] > hitLineX - 2
                                    && noteTiles[i][0] < hitLineX + 8) {
                                holdingTile = true;
                                activeTile = i;
                                break;
                            }
                        }
                    }
                }
                holdCompleted = false;
                // Rows are 8 units apart: row 3 gives y = menuTop + 17 + 24 = menuTop +
                // 41.
                placeSprite(2, hitLineX, menuTop + 17 + noteTiles[activeTile][2] * 8,
                        noteTiles[activeTile][2]);
                if (!hintShown) {
                    // The hint only counts once, on the 1 to 2 transition. The time since
                    // hintStartTime is then added to lastSpawnTime.
                    if (pressedLane == noteTiles[hintTile][2]) {
                        if (hintState == 1) {
                            hintState = 2;
                            lastSpawnTime += System.currentTimeMillis() - hintStartTime;
                        }
                    }
                }
                break;
            default:
                break;
        }
        keyCode = 0;
    }

    /**
     * Only state 14 re-arms input. pressedLane 10 is the value handleZitherKeys waits for.
     */
    public final void releaseZitherKey() {
        if (gameState != 14) {
            return;
        }
        holdingTile = false;
        pressedLaneGlow = 0;
        pressedLane = 10;
    }

    /**
     * Reads the table of line offsets from the given text resource.
     */
    public final void loadTextOffsets(String filePath) {
        try {
            resourceStream = new DataInputStream(getClass().getResourceAsStream(filePath));
            textOffsets = new short[resourceStream.readShort()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = resourceStream.readShort();
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
            System.out.println("textInit = " + ex);
        }
    }

    /**
     * Lines are read as 2-byte chars via readChar. After the \r or \n that ends a line, skip(2)
     * steps over one more char, the \n of a CRLF pair. A line without a tag leaves parsedSpeaker and
     * parsedNameRow as they were. Callers here pass one line (startLine == endLine).
     */
    public final void loadTextRange(String filePath, int startLine, int endLine) {
        int cnt = endLine - startLine + 1;
        StringBuffer lineText = new StringBuffer();
        StringBuffer speakerDigits = new StringBuffer();
        StringBuffer nameRowDigits = new StringBuffer();
        short offset = textOffsets[startLine];
        try {
            resourceStream = new DataInputStream(getClass().getResourceAsStream(filePath));
            resourceStream.skip(offset);
            for (int j = 0; j < cnt; j++) {
                lineText.delete(0, lineText.length());
                int hasTag = 0;
                char ch;
                while ((ch = resourceStream.readChar()) != '\r' && ch != '\n') {
                    if (ch == '|') {
                        // a tag "|number|x" carries the values used to pick the speaker label
                        hasTag = 1;
                        ch = resourceStream.readChar();
                        while (ch != '|') {
                            speakerDigits.append(ch);
                            ch = resourceStream.readChar();
                        }
                        // The tag looks like |digits|c|: the digits go to speakerDigits, the single char c
                        // to nameRowDigits, and the next read drops the closing '|'.
                        nameRowDigits.append(resourceStream.readChar());
                        resourceStream.readChar();
                    } else {
                        lineText.append(ch);
                    }
                }
                resourceStream.skip(2);
                dialogText = lineText.toString();
                if (hasTag != 0) {
                    parsedSpeaker = (byte) Integer.parseInt(new String(speakerDigits));
                    parsedNameRow = (byte) Integer.parseInt(new String(nameRowDigits));
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
            System.out.println("loadText = " + ex);
        }
    }

    /**
     * Takes a 1-based line number. Numbers below 211 are per world, 106 lines each: worldIndex 1
     * and line 5 give index 110. The line is reloaded unless preloadedLine is nonzero and already
     * equals the index.
     */
    public final void showDialogLine(int targetIndex) {
        if (targetIndex < 211) {
            targetIndex += worldIndex * 106;
        }
        targetIndex--;
        if (preloadedLine == 0) {
            loadTextRange("GameDialog.txt", targetIndex, targetIndex);
        } else if (preloadedLine != targetIndex) {
            loadTextRange("GameDialog.txt", targetIndex, targetIndex);
        }
        if (lineSpeaker < 100) {
            lineSpeaker = parsedSpeaker;
            speakerNameRow = parsedNameRow;
            currentText = speakerNames[speakerNameRow][lineSpeaker] + "：" + dialogText;
            dialogPagesLeft = currentText.length() * 10 / pageLengthTenths;
            dialogTextTop = 169;
        }
    }

    public final void preloadDialogLine(int targetIndex) {
        targetIndex--;
        if (targetIndex < 211) {
            targetIndex += (worldIndex * 106);
        }
        preloadedLine = targetIndex;
        loadTextRange("GameDialog.txt", preloadedLine, preloadedLine);
        lineSpeaker = parsedSpeaker;
    }

    /**
     * musicCommand acts as a command: 1 play, 2 resume, 3 pause, 4 stop, 5 clear. Without a player
     * only command 1 goes on, and it creates one, so cases 2 to 5 never run against a null player.
     * Commands 1 to 3 are not reset, so each call checks the player state again.
     */
    public final void updateMusic() {
        if (musicPlayer == null) {
            if (musicCommand != 1) {
                return;
            }
            createMusicPlayer(musicTrack);
        }
        switch (musicCommand) {
            case 0:
                break;
            case 1:
                if (musicPlayer.getState() != Player.STARTED) {
                    playMusic(musicTrack, -1);
                }
                break;
            case 2:
                if (musicPlayer.getState() != Player.STARTED) {
                    resumeMusic();
                }
                break;
            case 3:
                if (musicPlayer.getState() == Player.STARTED) {
                    pauseMusic();
                }
                break;
            case 4:
                if (musicPlayer.getState() == Player.STARTED) {
                    stopMusic();
                    musicCommand = 0;
                }
                break;
            case 5:
                clearMusic();
                break;
            default:
                break;
        }
    }

    /**
     * 设置音乐轨道索引
     *
     * @param stateId 将要进入的状态，用于确定轨道编号
     */
    public final void setMusicTrackForState(int stateId) {
        if (stateId == 1 || stateId == 2) {
            musicTrack = 0;
        } else if (stateId == 4) {
            musicTrack = 1;
        } else if (stateId == 14) {
            musicTrack = 2;
        } else {
            musicTrack = 3;
        }
        if (musicEnabled) {
            musicCommand = 1;
        }
    }

    public final void createMusicPlayer(int track) {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/date/" + track + ".mid"),
                    "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            musicPlayer.addPlayerListener(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * musicRepeatsLeft is the repeat counter: -1 repeats forever, 0 means none left, n > 0 means n more
     * restarts. A loopCount of 3 leaves musicRepeatsLeft at 2, which is three plays in all. Playback
     * starts only if music is enabled and musicRepeatsLeft is nonzero after the loopCount < 0 check.
     * Otherwise the player is stopped and released. Only tracks below trackCount (4) are handled.
     */
    public final void playMusic(int track, int loopCount) {
        if (musicPlayer != null && track < trackCount) {
            try {
                if (loopCount < 0) {
                    musicRepeatsLeft = -1;
                }
                if (musicEnabled && musicRepeatsLeft != 0) {
                    if (musicPlayer.getState() == Player.REALIZED) {
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                    }
                    if (musicPlayer.getState() != Player.STARTED) {
                        musicPlayer.start();
                        volumeControl.setLevel(volume);
                    }
                    if (loopCount > 0) {
                        musicRepeatsLeft = loopCount - 1;
                    }
                } else {
                    stopMusic();
                }
                currentMusic = track;
                lastTrack = track;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void pauseMusic() {
        if (musicPlayer == null || currentMusic < 0) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception ex) {
            System.out.println("PauseMusic = " + ex);
        }
    }

    public final void resumeMusic() {
        playMusic(lastTrack, musicRepeatsLeft);
    }

    /**
     * Releases the player and sets it to null, so the next play command creates a new one. Setting
     * musicRepeatsLeft to 0 stops the listener from restarting playback.
     */
    public final void stopMusic() {
        if (musicPlayer == null || currentMusic < 0) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            musicRepeatsLeft = 0;
        } catch (Exception ex) {
            System.out.println("StopMusic = " + ex);
        }
    }

    /**
     * Closes and drops the player and sets musicRepeatsLeft to 0, so END_OF_MEDIA will not restart it.
     */
    public final void clearMusic() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.close();
                }
                musicPlayer = null;
                musicRepeatsLeft = 0;
                musicPlayer = null;
            } catch (Exception ex) {
                System.out.println("ClearMusic = " + ex);
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object arg) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (musicRepeatsLeft > 0) {
                    player.setMediaTime(0);
                    player.prefetch();
                    player.start();
                    musicRepeatsLeft--;
                } else if (musicRepeatsLeft < 0) {
                    player.setMediaTime(0);
                    player.prefetch();
                    player.start();
                }
            }
        } catch (Exception ex) {

        }
    }

    public final void saveGame() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        saveValues = new int[50];
        saveFlags = new boolean[20];
        try {
            fillSaveArray();
            for (int i = 0; i < 50; i++) {
                dos.writeInt(saveValues[i]);
            }
            for (int i = 0; i < 20; i++) {
                dos.writeBoolean(saveFlags[i]);
            }
            saveBytes = bos.toByteArray();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            bos.close();
            dos.close();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            recordStore = RecordStore.openRecordStore("save", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBytes, 0, saveBytes.length);
            } else {
                recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
            }
        } catch (RecordStoreFullException ex) {
            printException(ex);
        } catch (RecordStoreNotFoundException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        saveBytes = null;
        saveValues = null;
        saveFlags = null;
    }

    /**
     * 读取游戏数据
     */
    public final boolean loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("save", true);
            if (recordStore.getNumRecords() == 0) {
                System.out.println("记录为空");
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            saveBytes = recordStore.getRecord(1);
        } catch (RecordStoreFullException ex) {
            printException(ex);
        } catch (RecordStoreNotFoundException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        ByteArrayInputStream bax = new ByteArrayInputStream(saveBytes);
        DataInputStream dax = new DataInputStream(bax);
        saveValues = new int[50];
        saveFlags = new boolean[20];
        try {
            for (int i = 0; i < 50; i++) {
                saveValues[i] = dax.readInt();
            }
            for (int i = 0; i < 20; i++) {
                saveFlags[i] = dax.readBoolean();
            }
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            bax.close();
            dax.close();
        } catch (IOException ex) {
            printException(ex);
        }
        System.out.println("记录读取成功");
        return true;
    }

    /**
     * Slot layout shared with restoreFromSaveArray: 0 to 17 are ints, saveFlags 0 to 4 are booleans.
     * The rest stay zero or false.
     */
    public final void fillSaveArray() {
        saveValues[0] = gameState;
        saveValues[2] = worldIndex;
        saveValues[3] = storyStep;
        saveValues[4] = cueLineIndex;
        saveValues[5] = cueIndex;
        saveValues[6] = storyLine;
        saveValues[7] = retryPending;
        saveValues[8] = mapIndex;
        saveValues[9] = MapManager.cameraX;
        saveValues[10] = MapManager.cameraY;
        saveValues[11] = sprites[0].sequence;
        saveValues[12] = sprites[0].x;
        saveValues[13] = sprites[0].y;
        saveValues[14] = hitIndex;
        saveValues[15] = bubbleAnim[0];
        saveValues[16] = bubbleX[0];
        saveValues[17] = bubbleY[0];
        saveFlags[0] = doorArmed;
        saveFlags[1] = exitArrowShown;
        saveFlags[2] = bubbleShown[0];
        saveFlags[3] = doorsUnlocked;
        saveFlags[4] = hintShown;
    }

    public final void restoreFromSaveArray() {
        gameState = saveValues[0];
        worldIndex = saveValues[2];
        storyStep = saveValues[3];
        cueLineIndex = saveValues[4];
        cueIndex = saveValues[5];
        storyLine = saveValues[6];
        retryPending = saveValues[7];
        mapIndex = saveValues[8];
        MapManager.cameraX = saveValues[9];
        MapManager.cameraY = saveValues[10];
        // Slots 11 to 13 are read back into savedPlayerSequence, savedPlayerX and savedPlayerY.
        savedPlayerSequence = saveValues[11];
        savedPlayerX = saveValues[12];
        savedPlayerY = saveValues[13];
        hitIndex = saveValues[14];
        bubbleAnim[0] = saveValues[15];
        bubbleX[0] = saveValues[16];
        bubbleY[0] = saveValues[17];
        doorArmed = saveFlags[0];
        exitArrowShown = saveFlags[1];
        bubbleShown[0] = saveFlags[2];
        doorsUnlocked = saveFlags[3];
        hintShown = saveFlags[4];
        saveBytes = null;
        saveValues = null;
        saveFlags = null;
    }

    /**
     * A separate "smllSave" store holds one record of a single byte, the modeUnlocked flag.
     */
    public final void saveModeUnlocked() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(modeUnlocked);
            saveBytes = bos.toByteArray();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            bos.close();
            dos.close();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            recordStore = RecordStore.openRecordStore("smllSave", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBytes, 0, saveBytes.length);
            } else {
                recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
            }
            System.out.println("小游戏记录存储成功 = " + modeUnlocked);
        } catch (RecordStoreFullException ex) {
            printException(ex);
        } catch (RecordStoreNotFoundException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        saveBytes = null;
    }

    /**
     * 读取小游戏数据
     */
    public final boolean loadModeUnlocked() {
        try {
            recordStore = RecordStore.openRecordStore("smllSave", true);
            if (recordStore.getNumRecords() == 0) {
                System.out.println("小游戏记录为空");
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            saveBytes = recordStore.getRecord(1);
        } catch (RecordStoreFullException ex) {
            printException(ex);
        } catch (RecordStoreNotFoundException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException ex) {
            printException(ex);
        } catch (RecordStoreException ex) {
            printException(ex);
        }
        ByteArrayInputStream bax = new ByteArrayInputStream(saveBytes);
        DataInputStream dax = new DataInputStream(bax);
        try {
            modeUnlocked = dax.readBoolean();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            bax.close();
            dax.close();
        } catch (IOException ex) {
            printException(ex);
        }
        System.out.println("小游戏记录读取成功 = " + modeUnlocked);
        saveBytes = null;
        return true;
    }

    public static int infoMode;
    public static int menuMode;
    public static int textIndex;
    public static int backgroundX1;
    public static int backgroundX2;
    public static int soundPromptStep;
    public static boolean panelOpen;
    /**
     * Each row holds a sprite index, x, y, and the last two values passed to drawSprite.
     */
    public static int[][] slideCards = {{5, 0, 8, 12, 16}, {3, 58, 8, 40, 10}, {6, 116, 8, 41, 12}, {7, 174, 8, 92, 25}};
    public static int scrollLine;
    public static boolean textEnd;
    public static boolean rebuildMenu;

    public static final int randomInRange(int min, int max) {
        if (min > max) {
            // swap the bounds without a temporary
            int sum;
            max = (sum = min + max) - max;
            min = sum - max;
        }
        // The result lies in [min, max], both ends included. For example, randomInRange(1, 3) adds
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

    public static final void drawColoredOutline(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static final void fillScreenRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
    }

    public static final void fillRectOn(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * 0 selects the small size, 2 the large, and 1 or any other index the medium one, in MIDP's
     * monospace face and plain style.
     */
    public static final void setFontSize(Graphics graphics, int sizeIndex) {
        int size = Font.SIZE_MEDIUM;
        switch (sizeIndex) {
            case 0:
                size = Font.SIZE_SMALL;
                break;
            case 1:
                size = Font.SIZE_MEDIUM;
                break;
            case 2:
                size = Font.SIZE_LARGE;
                break;
            default:
                break;
        }
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, size));
    }

    public static final void printException(Exception exception) {
        exception.printStackTrace();
    }

    public final void drawIntro() {
        if (Screen.images[1] == null || Screen.images[2] == null) {
            loadImage(1);
            loadImage(2);
        }
        setFontSize(screenGraphics, 0);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        drawSprite(screenGraphics, 1, backgroundX1, 0, screenWidth, screenHeight, 0, 0, 0);
        drawSprite(screenGraphics, 1, backgroundX2, 0, screenWidth, screenHeight, 0, 0, 90);
        if (backgroundX1 < -screenWidth) {
            backgroundX1 = screenWidth - 1;
        } else if (backgroundX2 < -screenWidth) {
            backgroundX2 = screenWidth - 1;
        } else {
            backgroundX1--;
            backgroundX2--;
        }
        drawSprite(screenGraphics, 7, 41, 0, screenWidth, screenHeight, 0, 0, 0);
        drawSprite(screenGraphics, 5, 103, 100, screenWidth, screenHeight, 0, 0, 0);
        drawSprite(screenGraphics, 3, 10, 85, screenWidth, screenHeight, 0, 0, 0);
        drawSprite(screenGraphics, 2, 2, 8, screenWidth, screenHeight, 0, 0, 0);
        resetClip();
        if (soundPromptStep == 0) {
            drawText(screenGraphics, "\u662f\u5426\u6253\u5f00\u97f3\u4e50", (screenWidth - TextMetrics.charWidth * 6) / 2, screenHeight - 33, 676864, 16774656);
            drawText(screenGraphics, "\u662f", 10, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
            drawText(screenGraphics, "\u5426", screenWidth - 20, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
            return;
        }
        // The continue hint blinks on a 10-frame cycle. It shows while introBlinkCounter is 1 to 6 and
        // is hidden from 7 to 10, where the counter wraps.
        if (soundPromptStep == 1) {
            introBlinkCounter++;
            if (introBlinkCounter <= 6) {
                drawText(screenGraphics, "\u6309\u5de6\u952e\u7ee7\u7eed", 10, screenHeight - (TextMetrics.fontHeight + 6), 676864, 16774656);
                return;
            }
            if (introBlinkCounter >= 10) {
                introBlinkCounter = 0;
            }
        }
    }

    public final void handleIntroKey() {
        if (keyCode == 0) {
            return;
        }
        if (keyCode != 1 && keyCode != 50 && keyCode != 2 && keyCode != 56 && keyCode != 3 && keyCode != 52 && keyCode != 4 && keyCode != 54 && keyCode != 5 && keyCode != 53) {
            if (keyCode == 6) {
                if (soundPromptStep == 0) {
                    soundPromptStep = 1;
                    musicEnabled = true;
                    musicCommand = 1;
                } else if (soundPromptStep == 1) {
                    soundPromptStep = 0;
                    exitState(gameState);
                    gameState = 2;
                    prepareState(gameState, 1);
                    prepareState(gameState, 2);
                }
            } else if (keyCode == 7 && soundPromptStep == 0) {
                soundPromptStep = 1;
            }
        }
        keyCode = 0;
    }

    public final void drawMenu() {
        switch (menuPage) {
            case 0:
                if (panelOpen) {
                    if (bufferImage == null) {
                        loadBackImage(2);
                    }
                    drawLayer(screenGraphics, 0, 0);
                    if (menuPage != 0 || selectedItem != 1 || modeUnlocked) {
                        drawMenuText(screenGraphics, mainMenuItems[selectedItem], 22 + selectedItem * 20, menuTop + baseY + (20 - TextMetrics.fontHeight) / 2, 20, 7223562);
                    }
                    sprites[1].x = menuCursorX;
                    sprites[1].y = menuCursorY;
                    sprites[1].update();
                } else {
                    drawBackground(screenGraphics);
                    drawMenuPanel(screenGraphics, mainMenuItems, 22, menuTop + baseY + (20 - TextMetrics.fontHeight) / 2, 20, menuTop, 62, 0, true);
                }
                resetClip();
                // cards sliding leftwards and wrapping around
                for (int i = 0; i < 4; i++) {
                    drawRect(slideCards[i][1], slideCards[i][2] - 3, 52, 118, 0);
                    drawRect(slideCards[i][1] + 1, slideCards[i][2] - 2, 50, 116, 16777215);
                    drawRect(slideCards[i][1] + 2, slideCards[i][2] - 1, 48, 114, 5329210);
                    fillScreenRect(slideCards[i][1] + 3, slideCards[i][2], 47, 113, 8487265);
                    drawSprite(screenGraphics, slideCards[i][0], slideCards[i][1] + 3, slideCards[i][2], 47, 113, slideCards[i][3], slideCards[i][4], 0);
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

    public final void handleOverlayKeys() {
        if (actionPending) {
            return;
        }
        // The scroll branches return before keyCode is cleared, so the key stays set and the
        // next call scrolls again. A pending selection also leaves the key untouched until it
        // completes.
        if (keyCode != 1 && keyCode != 50) {
            if (keyCode != 2 && keyCode != 56) {
                if (keyCode != 3 && keyCode != 52) {
                    if (keyCode != 4 && keyCode != 54) {
                        if (keyCode != 5 && keyCode != 53 && keyCode != 6) {
                            if (keyCode == 7 || keyCode == 11) {
                                if (menuMode == 1) {
                                    bufferImage = null;
                                }
                                menuPage = 0;
                                menuMode = 0;
                                releaseImage(15);
                                releaseImage(23);
                                releaseImage(26);
                                releaseImage(28);
                                if (gameState == 14) {
                                    menuTop = 13;
                                }
                            }
                        } else if (menuMode == 0) {
                            placeSprite(1, menuCursorX, menuCursorY, 0);
                            actionPending = true;
                        }
                    } else if (menuMode == 0 && menuCursorX < menuX + 20 * (pauseMenuItems.length - 1) + TextMetrics.charWidth / 2) {
                        menuCursorX += 20;
                        selectedItem++;
                    }
                } else if (menuMode == 0 && menuCursorX > menuX + TextMetrics.charWidth / 2) {
                    menuCursorX -= 20;
                    selectedItem--;
                }
            } else if (menuMode == 1 && !textEnd) {
                scrollLine++;
                return;
            }
        } else if (menuMode == 1 && scrollLine > 0) {
            scrollLine--;
            return;
        }
        keyCode = 0;
    }

    public final void buildMenuImage() {
        bufferImage = null;
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferImage.getGraphics().setColor(0);
        bufferImage.getGraphics().fillRect(0, 0, 100, 100);
        loadImage(15);
        drawBackground(bufferImage.getGraphics());
        releaseImage(15);
        loadImage(17);
        initSprite(3, 0, 0, 0, 4, 2);
        useBuffer = true;
        sprites[3].update();
        useBuffer = false;
        loadImage(28);
        fillRectOn(bufferImage.getGraphics(), 27, 29, 121, 147, 16050625);
        drawText(bufferImage.getGraphics(), "\u8fd4\u56de", screenWidth - TextMetrics.charWidth * 2 - 2, screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
        int titleFrame;
        if ((titleFrame = menuPage + infoMode * 12) >= 6) {
            titleFrame--;
        }
        drawSprite(bufferImage.getGraphics(), 28, (screenWidth - 72) / 2, 35, 72, 17, 0, (titleFrame - 1) * 18, 0);
        if (menuPage != 3) {
            releaseImage(28);
        }
    }

    public final void drawBackground(Graphics graphics) {
        if (Screen.images[15] == null) {
            loadImage(15);
        }
        fillRectOn(graphics, 0, 0, screenWidth, screenHeight - Screen.images[15].getHeight(), 10132109);
        for (int i = 0; i < 2; i++) {
            drawSprite(graphics, 15, i * Screen.images[15].getWidth(), screenHeight - Screen.images[15].getHeight(), Screen.images[15].getWidth(),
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
            loadImage(26);
            // bobOffset is reset to 1 every frame here, so the toggle below makes it 0 only on
            // the frame the counter wraps, one frame in three.
            bobOffset = 1;
        }
        if (menuPage == 2 || menuPage >= 6) {
            resetClip();
            if (bobOffsetDelay >= 2) {
                bobOffset = 1 - bobOffset;
                bobOffsetDelay = 0;
            } else {
                bobOffsetDelay++;
            }
            if (scrollLine > 0) {
                drawSprite(screenGraphics, 26, (screenWidth - 9) / 2, 22 + -bobOffset, 9, 6, 0, 0, 0);
            }
            if (!textEnd) {
                drawSprite(screenGraphics, 26, (screenWidth - 9) / 2, 177 + bobOffset, 9, 6, 0, 6, 0);
            }
        }
        resetClip();
        switch (menuPage) {
            case 1:
                screenGraphics.setColor(0);
                textEnd = drawWrappedText(questHints[worldIndex][storyStep], 30, 55, 116, 120, 20 - TextMetrics.fontHeight, scrollLine);
                return;
            case 2:
                screenGraphics.setColor(0);
                textEnd = drawWrappedLines(aboutLines, 30, 55, 116, 120, 20 - TextMetrics.fontHeight, scrollLine + infoMode * 25);
                return;
            case 3:
                if (menuPage == 3) {
                    for (int i = 0; i < 4; i++) {
                        int frameY;
                        if (i == modeIndex) {
                            frameY = 145 + i * 18 - 72;
                        } else {
                            frameY = 145 + i * 18;
                        }
                        drawSprite(bufferImage.getGraphics(), 28, (screenWidth - 72) / 2, 70 + i * 25, 72, 17, 0, frameY, 0);
                    }
                }
                sprites[1].x = menuCursorX = 105 + (modeIndex != 0 && modeIndex != 3 ? 0 : 1) * 10;
                sprites[1].y = menuCursorY = 85 + modeIndex * 25;
                sprites[1].update();
                return;
            case 4:
                {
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
                    if (musicEnabled) {
                        musicLabel = "\u5173\u95ed\u97f3\u4e50";
                    } else {
                        musicLabel = "\u5f00\u542f\u97f3\u4e50";
                    }
                    drawText(screenGraphics, musicLabel, 2, screenHeight - (TextMetrics.fontHeight + (20 - TextMetrics.fontHeight) / 2), 3410956, 16763904);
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
        int endLine = startLine + height / (TextMetrics.fontHeight + lineGap);
        boolean reachedEnd = false;
        int lineIndex = 0;
        while (lineIndex < lines.length) {
            int start = 0;
            while (true) {
                int skipLine = 0;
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
                        end--;
                    }
                } else if (TextMetrics.font.stringWidth(part) > width) {
                    for (; TextMetrics.font.stringWidth(part) > width; part = lines[lineIndex].substring(start, end)) {
                        end--;
                    }
                }
                if (lineNumber >= startLine && lineNumber < endLine) {
                    if (lineIndex == lines.length - 1 && end >= lines[lineIndex].length() - 1) {
                        reachedEnd = true;
                    }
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
                        // Each row sits one pitch below the previous visible row.
                        graphics.drawString(lines[lineIndex].substring(start, end), x, y + (TextMetrics.fontHeight + lineGap) * (lineNumber - startLine), Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (skipLine == 0) {
                    lineNumber++;
                }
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
        boolean reachedEnd = false;
        int start = 0;
        while (true) {
            int skipLine = 0;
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
                    graphics.drawString(text.substring(start, end), x, y + (TextMetrics.fontHeight + lineGap) * (lineNumber - startLine), Graphics.TOP | Graphics.LEFT);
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

    public final void drawMenuPanel(Graphics graphics, String[] items, int x, int y, int spacing, int panelY, int panelHeight, int frameY, boolean drawItems) {
        for (int i = 0; i < panelSegments; i++) {
            drawSprite(graphics, 17, (screenWidth - 98) / 2 + 15 + 16 - i * 16, panelY, 16, panelHeight, 15, frameY, 0);
            drawSprite(graphics, 17, (screenWidth - 98) / 2 + 15 + 32 + i * 16, panelY, 16, panelHeight, 15, frameY, 0);
        }
        drawSprite(graphics, 17, menuLeft - 2, panelY, 19, panelHeight, 0, frameY, 0);
        drawSprite(graphics, 17, menuRight - 2, panelY, 19, panelHeight, 31, frameY, 0);
        // When fully open, with menuLeft 7 and menuRight 154, this clips to x 22 with a width of
        // 132.
        setClip(menuLeft + 15, 0, (menuRight - 88) * 2, screenHeight);
        if (drawItems) {
            for (int i = 0; i < items.length; i++) {
                drawMenuText(graphics, items[i], x + i * 20, y, spacing, 12030300);
            }
        }
    }

    public final void updateMainMenu() {
        if (menuPage == 5) {
            return;
        }
        if (!panelOpen) {
            // the panel unfolds a few pixels each frame until fully open
            panelSegments = 4 - (menuLeft - 11) / 16;
            if (menuLeft + 2 > 9) {
                menuLeft -= 3;
                menuRight += 3;
                if (menuLeft + 2 <= 9) {
                    panelOpen = true;
                    panelSegments = 5;
                    menuLeft = 7;
                    menuRight = 154;
                    if (menuPage == 0) {
                        loadBackImage(2);
                    }
                }
            }
        }
        // A selection takes effect only after cursor 1 reports finished. Until then
        // actionPending blocks menu keys.
        if (actionPending && sprites[1].ended) {
            placeSprite(1, menuCursorX, menuCursorY, 6);
            actionPending = false;
            if (menuPage == 0) {
                switch (selectedItem) {
                    case 0:
                        running = false;
                        break;
                    case 1:
                        menuPage = 3;
                        loadStep = 8;
                        modeIndex = 0;
                        smallGameMenu = true;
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
                    case 5:
                        resetGame();
                        if (loadGame()) {
                            canContinue = true;
                            changeState(4);
                            System.out.println("\u7ee7\u7eed\u6e38\u620f");
                            break;
                        }
                        menuPage = 5;
                        System.out.println("\u65e0\u8bb0\u5f55\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f");
                        break;
                    case 6:
                        resetGame();
                        menuPage = 5;
                        break;
                    default:
                        break;
                }
                if (menuPage != 0 && menuPage != 5) {
                    rebuildMenu = true;
                    return;
                }
            } else if (menuPage == 3) {
                menuPage = 0;
                switch (modeIndex) {
                    case 0:
                        idiomChoiceRows = 4;
                        timeBarInterval = 6;
                        changeState(8);
                        return;
                    case 1:
                        cupsLevel = 5;
                        changeState(11);
                        return;
                    case 2:
                        aiLevel = 2;
                        changeState(7);
                        return;
                    case 3:
                        // randomInRange is inclusive, so the stage is 1, 2 or 3.
                        songIndex = randomInRange(1, 3);
                        changeState(14);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static int menuX;
    public static String[] pauseMenuItems = {"\u8fd4\u56de\u83dc\u5355", "\u6e38\u620f\u89c4\u5219", "\u8fd4\u56de\u6e38\u620f"};
    public static boolean dialogOpened;
    public static int dialogSegments;
    public static int dialogLeft;
    public static int dialogRight;
    public static int dialogClipX;
    public static int dialogClipWidth;
    public static boolean roundOver;
    public static int timeBarWidth;
    public static int timeTicks;
    public static int shiftFrame;
    public static boolean shifting;
    public static int dropStep;
    public static int dropY;
    public static int targetSlot;
    public static int pickedColumn;
    public static int rowOffset;
    public static int gridRow;
    public static int pickResult;               // 1选对,2选错
    public static int resultTimer;
    // 方向箭头按钮: {列偏移, X偏移, Y, 宽, 高, 源X, 源Y, 按下标志, 按下计时}
    public static int[][] arrowButtons = {{0, -9, 130, 6, 11, 108, 12, 0, 0}, {4, 12, 130, 6, 11, 114, 12, 0, 0},
            {2, 0, 115, 11, 6, 108, 0, 0, 0}, {2, 0, 150, 11, 6, 108, 6, 0, 0}};
    public static int flipTimer;
    public static int bestWeight;
    public static int dialogType;
    public static int lastMoveX;
    public static int lastMoveY;
    public static boolean gameOver;

    // 绘制暂停菜单并处理选择
    public final void drawPauseMenu() {
        drawBackground(screenGraphics);
        // The text y centres four lines of TextMetrics.fontHeight + 1 in 83 px, e.g. height 12 gives (83
        // - 52) / 2 = 15.
        drawMenuPanel(screenGraphics, pauseMenuItems, menuX, menuTop + baseY + (83 - (TextMetrics.fontHeight + 1) * 4) / 2, TextMetrics.fontHeight + 1, menuTop, 42, 0, false);
        drawMenuPanel(screenGraphics, pauseMenuItems, menuX, menuTop + baseY + (83 - (TextMetrics.fontHeight + 1) * 4) / 2, TextMetrics.fontHeight + 1, menuTop + 23 + 15, 47, 15, false);
        drawMenuPanel(screenGraphics, pauseMenuItems, menuX, menuTop + baseY + (83 - (TextMetrics.fontHeight + 1) * 4) / 2, TextMetrics.fontHeight + 1, menuTop + 23 + 35, 47, 15, true);
        // Items are 20 px apart, so the selected one is at menuX + selectedItem * 20.
        drawMenuText(screenGraphics, pauseMenuItems[selectedItem], menuX + selectedItem * 20, menuTop + baseY + (83 - (TextMetrics.fontHeight + 1) * 4) / 2, TextMetrics.fontHeight + 1, 7223562);
        sprites[1].x = menuCursorX;
        sprites[1].y = menuCursorY + 20;
        sprites[1].update();
        if (actionPending && sprites[1].ended) {
            placeSprite(1, menuCursorX, menuCursorY, 6);
            actionPending = false;
            switch (selectedItem) {
                // 0 goes to state 2. 2 resumes and frees images 15 and 23, which layoutMenu
                // loaded.
                case 0:
                    menuPage = 0;
                    changeState(2);
                    smallGameMenu = false;
                    break;
                case 1:
                    menuMode = 1;
                    break;
                case 2:
                    menuPage = 0;
                    releaseImage(15);
                    releaseImage(23);
                    if (gameState == 14) {
                        menuTop = 13;
                    }
                    break;
                default:
                    break;
            }
            if (menuPage != 0 && menuPage != 5) {
                rebuildMenu = true;
            }
        }
    }

    // 初始化暂停菜单布局
    public final void layoutMenu() {
        panelSegments = 3;
        menuLeft = (screenWidth - 106) / 2 + 2;
        menuRight = menuLeft + 87 + 2;
        menuTop = screenHeight / 4;
        menuX = (screenWidth - (20 * (pauseMenuItems.length - 1) + TextMetrics.charWidth)) / 2;
        menuCursorX = menuX + 20 * (pauseMenuItems.length - 1) + TextMetrics.charWidth / 2;
        menuCursorY = 118;
        selectedItem = pauseMenuItems.length - 1;
        loadImage(15);
        loadImage(23);
    }

    // 打开对话框并重置展开动画
    public final void setDialogShown(boolean visible) {
        dialogShown = visible;
        dialogOpened = false;
        dialogSegments = 1;
        dialogLeft = (screenWidth - 98) / 2 + 32;
        dialogRight = (screenWidth - 98) / 2 + 15 + 32;
    }

    // 绘制对话框外框,并逐帧向两侧展开
    public final void drawDialogFrame(int y) {
        if (Screen.images[17] == null) {
            loadImage(17);
        }
        for (int k = 0; k < dialogSegments; k++) {
            drawSprite(screenGraphics, 17, (screenWidth - 98) / 2 + 15 + 16 - k * 16, y, 16, 62, 15, 0, 0);
            drawSprite(screenGraphics, 17, (screenWidth - 98) / 2 + 15 + 32 + k * 16, y, 16, 62, 15, 0, 0);
        }
        drawSprite(screenGraphics, 17, dialogLeft - 2, y, 19, 62, 0, 0, 0);
        drawSprite(screenGraphics, 17, dialogRight - 2, y, 19, 62, 31, 0, 0);
        if (dialogLeft - 2 < 53) {
            dialogSegments = 2;
        } else if (dialogLeft - 2 < 69) {
            dialogSegments = 1;
        }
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
     * Handles the result of a minigame (0 won, 1 lost). With smallGameMenu it goes to state 2 with overlay 3.
     * Off story line 24, result 1 steps storyLine, cueLineIndex and cueIndex back one, sets
     * retryPending and loads 236 + hitIndex - 1 (variant 1 gives 236). Otherwise it loads
     * storyLine.
     */
    public final void returnFromMinigame(int result) {
        if (smallGameMenu) {
            changeState(2);
            menuPage = 3;
            rebuildMenu = true;
            return;
        }
        int lineNumber = storyLine;
        if (storyLine == 24) {
            if (result == 0) {
                worldIndex = 1;
            }
        } else if (result == 1) {
            storyLine--;
            cueLineIndex--;
            cueIndex--;
            retryPending = 1;
            lineNumber = 236 + (hitIndex - 1);
        }
        changeState(4);
        showDialogLine(lineNumber);
        shownSpeaker = lineSpeaker;
        slidePending = false;
        // lineSpeaker 0 starts unscrolled. Any other side starts slideDistance back, with direction
        // 1.
        if (lineSpeaker == 0) {
            slideOffset = 0;
            slideDirection = 0;
            return;
        }
        slideOffset = -slideDistance;
        slideDirection = 1;
    }

    // 绘制选字游戏画面
    public final void paintWordGame() {
        setFontSize(screenGraphics, 0);
        switch (menuPage) {
            case 0:
                if (bufferImage == null) {
                    loadBackImage(8);
                }
                drawLayer(screenGraphics, 0, 0);
                drawWordBoard(0, 0);
                drawTimeBar();
                drawPickResult(0, 0);
                if (dialogShown) {
                    drawWordResult();
                    return;
                }
                break;
            default:
                if (menuMode == 0) {
                    drawPauseMenu();
                    return;
                }
                drawSubMenu();
                break;
        }
    }

    // 绘制字格、方向箭头与文字
    public final void drawWordBoard(int x, int y) {
        int dy = 0;
        int dh = 0;
        int dsx = 0;
        int dsy = 0;
        int transform = 0;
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
            drawSprite(screenGraphics, 17, x + 47 + k * 21, y + 94 + dy, 20, 23 + dh, 92 + dsx, 25 + dsy, transform);
        }
        for (int k = 0; k < 8; k++) {
            if (k >= rowOffset && k <= rowOffset + 3) {
                drawSprite(screenGraphics, 17, x + 5 + k * 21, y + 124 + dy, 20, 23 + dh, 92 + dsx, 25 + dsy, transform);
            } else {
                drawSprite(screenGraphics, 17, x + 5 + k * 21, y + 124, 20, 23, 92, 25, 0);
            }
        }
        for (int k = 0; k < 4; k++) {
            if (arrowButtons[k][7] == 1) {
                arrowButtons[k][8]++;
                if (arrowButtons[k][8] == 3) {
                    arrowButtons[k][7] = 0;
                    arrowButtons[k][8] = 0;
                }
            }
            // An arrow is hidden at its limit: left at rowOffset 0, right at 4, up at row 1, down
            // at idiomChoiceCount.
            if (k == 0 && rowOffset <= 0 || k == 1 && rowOffset >= 4 || k == 2 && gridRow <= 1 || k == 3 && gridRow >= idiomChoiceCount) {
                if (k == 3) {
                    break;
                }
            } else {
                drawSprite(screenGraphics, 17, x + (rowOffset + arrowButtons[k][0]) * 21 + arrowButtons[k][1], y + arrowButtons[k][2], arrowButtons[k][3], arrowButtons[k][4],
                        arrowButtons[k][5] + arrowButtons[k][7] * 7, arrowButtons[k][6] + arrowButtons[k][7] * 24, 0);
            }
        }
        if (shiftFrame == 0) {
            for (int k = 0; k < 4; k++) {
                int color = 0;
                int charY = 124 + (23 - TextMetrics.fontHeight) / 2;
                if (k == pickedColumn) {
                    charY = dropY;
                    if (dropStep >= 1 && dropStep <= 3) {
                        color = 16711680;
                    }
                }
                drawText(screenGraphics, idiomChars[gridRow][k], x + (5 + (20 - TextMetrics.charWidth) / 2) + rowOffset * 21 + k * 21, y + charY, color);
                drawText(screenGraphics, idiomChars[0][k], x + (47 + (20 - TextMetrics.charWidth) / 2) + k * 21, y + (94 + (23 - TextMetrics.fontHeight) / 2), 16757760, 4928768);
            }
        }
    }

    // 绘制时间条,时间用尽则本局失败
    public final void drawTimeBar() {
        drawRect(32, 173, 112, 6, 16763392);
        for (int k = 0; k < 2; k++) {
            drawLine(screenGraphics, 33, 174 + k * 4, 143, 174 + k * 4, 2044735);
        }
        fillScreenRect(33, 175, 111, 3, 0);
        fillScreenRect(33, 175, timeBarWidth, 3, 4294710);
        fillScreenRect(33, 176, timeBarWidth, 1, 2871050);
        if (!roundOver) {
            // The bar grows only while no pick is dropping and the row is not shifting. It gains 1
            // px every timeBarInterval ticks, up to 111. timeTicks wraps at 100, so a step that does
            // not divide 100 restarts its count there. E.g. timeBarInterval 4 gives 25 px per 100
            // ticks and fills the bar in 444 ticks.
            if (timeBarWidth < 111 && !shifting && dropStep == 0) {
                timeTicks++;
                if (timeTicks % timeBarInterval == 0) {
                    timeBarWidth++;
                }
                if (timeTicks >= 100) {
                    timeTicks = 0;
                    return;
                }
            } else if (timeBarWidth >= 111) {
                roundOver = true;
                setDialogShown(true);
                resultIndex = 1;
            }
        }
    }

    // 绘制选字对错标记
    public final void drawPickResult(int x, int y) {
        if (pickResult > 0) {
            if (resultTimer >= 5) {
                drawSprite(screenGraphics, 17, x + 47 + targetSlot * 21 + 1, y + 94 + 3, 17, 16, (pickResult - 1) * 17, 72, 0);
            }
            if (resultTimer >= 10) {
                drawSprite(screenGraphics, 17, x + 47 - 17, y + 94 - 2, 15, 28, 97 + (pickResult - 1) * 16, 49, 0);
            }
        }
    }

    // 绘制本局结果对话框
    public final void drawWordResult() {
        setFontSize(screenGraphics, 0);
        drawDialogFrame(screenHeight / 3 - 6);
        setClip(dialogClipX, 0, dialogClipWidth, screenHeight);
        drawText(screenGraphics, resultTexts[resultIndex], (screenWidth - TextMetrics.charWidth * 4) / 2, screenHeight / 3 - 6 + baseY + (40 - TextMetrics.fontHeight) / 2, 15847939, 8275485);
    }

    // 更新选字游戏:落字动画、判定对错、胜负统计
    public final void updateWordGame() {
        // returnFromMinigameAfter is called on every update while the round is over.
        if (roundOver) {
            returnFromMinigameAfter(50);
        }
        if (dropStep > 0 && !roundOver) {
            dropStep++;
            if (dropStep >= 4) {
                dropY -= 5;
                if (dropY <= 94 + (23 - TextMetrics.fontHeight) / 2) {
                    // A pick is correct when it equals TextMetrics.singleCharWords[currentIdiom / 4]. Only a
                    // correct pick is written into row 0 at targetSlot.
                    if (idiomChars[gridRow][pickedColumn].equals(TextMetrics.singleCharWords[currentIdiom / 4])) {
                        idiomChars[0][targetSlot] = idiomChars[gridRow][pickedColumn];
                        pickResult = 1;
                    } else {
                        pickResult = 2;
                    }
                    dropY = 94 + (23 - TextMetrics.fontHeight) / 2;
                }
            }
        }
        if (pickResult > 0 && !roundOver) {
            resultTimer++;
            if (resultTimer >= 25) {
                if (pickResult == 1) {
                    idiomsSolved++;
                } else if (pickResult == 2) {
                    idiomsMissed++;
                }
                // 7 correct wins and 4 wrong loses. Otherwise the row shifts through shiftFrame 1
                // to 6, then enterState(8) refills it.
                if (idiomsSolved < 7 && idiomsMissed < 4) {
                    pickResult = 0;
                    dropStep = 0;
                    resultTimer = 0;
                    shifting = true;
                } else {
                    roundOver = true;
                    setDialogShown(true);
                    if (idiomsSolved >= 7) {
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
                enterState(8);
            }
        }
    }

    // 处理选字游戏按键
    public final void handleWordGameKeys() {
        if (keyCode == 0) {
            return;
        }
        if (dropStep > 0) {
            return;
        }
        if (shifting) {
            return;
        }
        if (roundOver) {
            return;
        }
        if (menuPage > 0) {
            handleOverlayKeys();
            return;
        }
        if (keyCode != 1 && keyCode != 50) {
            if (keyCode != 2 && keyCode != 56) {
                if (keyCode != 3 && keyCode != 52) {
                    if (keyCode != 4 && keyCode != 54) {
                        if (keyCode != 5 && keyCode != 53) {
                            if (keyCode == 7 && menuPage == 0) {
                                menuPage = 6;
                                layoutMenu();
                            }
                        } else if (rowOffset + 2 > targetSlot && rowOffset - 2 <= targetSlot) {
                            pickedColumn = targetSlot + 2 - rowOffset;
                            dropStep = 1;
                        }
                    } else if (rowOffset < 5) {
                        rowOffset++;
                        arrowButtons[1][7] = 1;
                    }
                } else if (rowOffset > -1) {
                    rowOffset--;
                    arrowButtons[0][7] = 1;
                }
            } else if (gridRow < idiomChoiceCount) {
                gridRow++;
                arrowButtons[3][7] = 1;
            }
        } else if (gridRow > 1) {
            // gridRow stays in 1..idiomChoiceCount, because row 0 holds the target characters.
            gridRow--;
            arrowButtons[2][7] = 1;
        }
        keyCode = 0;
    }

    // 绘制棋盘游戏画面
    public final void paintReversi() {
        setFontSize(screenGraphics, 0);
        switch (menuPage) {
            case 0:
                if (bufferImage == null) {
                    loadBackImage(7);
                }
                drawLayer(screenGraphics, 0, 0);
                for (int k = 0; k < 2; k++) {
                    // k = 0 draws discCounts[1] at x 137 on the top line, and k = 1 draws
                    // discCounts[0] at x 27, 194 px lower.
                    drawText(screenGraphics, new StringBuffer().append("X ").append(discCounts[1 - k]).toString(), 27 + (1 - k) * 110,
                            -1 + (25 - TextMetrics.fontHeight) / 2 + k * 194 - 1, 0);
                }
                for (int x = 0; x < board.length; x++) {
                    for (int y = 0; y < board[x].length; y++) {
                        if (board[x][y] != 1 && board[x][y] != 2) {
                            if (board[x][y] != 3 && board[x][y] != 4) {
                                if (board[x][y] == -1) {
                                    drawRect(19 + x * 18, 40 + y * 18, 12, 12, 16711680);
                                }
                            } else {
                                drawSprite(screenGraphics, 17, 19 + x * 18, 40 + y * 18, 13, 13, 78, 48 + (board[x][y] - 3) * 13, 0);
                            }
                        } else {
                            drawSprite(screenGraphics, 17, 19 + x * 18, 40 + y * 18, 13, 13, 65, 48 + (board[x][y] - 1) * 13, 0);
                        }
                    }
                }
                // 标记上一步落子的四个角
                for (int k = 0; k < 4; k++) {
                    drawLine(screenGraphics, 17 + lastMoveX * 18 + k % 2 * 14, 39 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14,
                            17 + lastMoveX * 18 + 2 + k % 2 * 14, 39 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14, 16760832);
                    drawLine(screenGraphics, 18 + lastMoveX * 18 + k % 2 * 14, 38 + lastMoveY * 18 + (k > 1 ? 1 : 0) * 14, 18 + lastMoveX * 18 + k % 2 * 14,
                            38 + lastMoveY * 18 + 2 + (k > 1 ? 1 : 0) * 14, 16760832);
                }
                drawRect(reversiCursorX + 1, reversiCursorY + 1, 16, 16, 16776960);
                if (dialogShown) {
                    drawReversiDialog();
                    return;
                }
                break;
            default:
                if (menuMode == 0) {
                    drawPauseMenu();
                    return;
                }
                drawSubMenu();
                break;
        }
    }

    // 绘制棋盘游戏的提示对话框
    public final void drawReversiDialog() {
        drawDialogFrame(screenHeight / 3);
        if (dialogOpened) {
            int textIndex = 0;
            int textY = 0;
            switch (dialogType) {
                case 0:
                    textIndex = 0;
                    textY = baseY + (20 - TextMetrics.fontHeight) / 2;
                    break;
                case 1:
                    textIndex = currentPlayer - 1;
                    textY = baseY + (40 - TextMetrics.fontHeight) / 2;
                    break;
                case 2:
                    textY = baseY + (20 - TextMetrics.fontHeight) / 2;
                    break;
                case 3:
                    textIndex = reversiResult;
                    textY = baseY + (40 - TextMetrics.fontHeight) / 2;
                    break;
                default:
                    break;
            }
            if (dialogType != 2) {
                drawText(screenGraphics, dialogTexts[dialogType][textIndex], (screenWidth - TextMetrics.charWidth * dialogTexts[dialogType][textIndex].length()) / 2, screenHeight / 3 + textY, 15847939, 8275485);
            }
            // Dialog 0 shows both piece images 36 px apart, with a red box on choiceIndex.
            if (dialogType == 0) {
                for (int k = 0; k < 2; k++) {
                    drawSprite(screenGraphics, 17, 62 + k * 36, screenHeight / 3 + baseY + 20 + 2, 13, 13, 65, 48 + k * 13, 0);
                }
                drawRect(60 + choiceIndex * 36, screenHeight / 3 + baseY + 20, 16, 16, 16711680);
                return;
            }
            if (dialogType == 2) {
                for (int k = 0; k < 2; k++) {
                    drawText(screenGraphics, dialogTexts[dialogType][k], (screenWidth - (36 + TextMetrics.charWidth * 2)) / 2 + k * 36, screenHeight / 3 + textY, 15847939, 8275485);
                    drawText(screenGraphics, String.valueOf(discCounts[k]), (screenWidth - (36 + TextMetrics.charWidth * 2)) / 2 + (TextMetrics.charWidth - 6) + k * 36,
                            screenHeight / 3 + textY + 20, 15847939, 8275485);
                }
            }
        }
    }

    // 更新棋盘游戏:翻子动画、换手、终局判定
    public final void updateReversi() {
        if (menuPage > 0) {
            return;
        }
        if (gameOver) {
            return;
        }
        if (dialogShown) {
            return;
        }
        computerMove();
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
                evaluateBoard(3 - currentPlayer);
                return;
            }
        } else if (flipTimer == 0) {
            if (legalMoveCounts[0] == 0 && legalMoveCounts[1] == 0) {
                System.out.println("\u6e38\u620f\u7ed3\u675f");
                gameOver = true;
                dialogShown = true;
                dialogType = 2;
                return;
            }
            if (currentPlayer == humanColor && legalMoveCounts[humanColor - 1] == 0 || currentPlayer == computerColor && legalMoveCounts[computerColor - 1] == 0) {
                System.out.println(new StringBuffer().append("\u65e0\u68cb\u53ef\u8d70 = ").append(currentPlayer).toString());
                dialogShown = true;
                dialogType = 1;
                if (discCounts[humanColor - 1] + discCounts[computerColor - 1] == 64) {
                    dialogType = 2;
                    gameOver = true;
                    System.out.println(new StringBuffer().append("\u5206\u51fa\u80dc\u8d1f = ").append(currentPlayer).toString());
                }
            }
        }
    }

    // 电脑落子:按难度选择可落子位置,并带有随机性
    public final void computerMove() {
        if (currentPlayer == humanColor) {
            return;
        }
        if (flipTimer > 0) {
            return;
        }
        int moved = 0;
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
                // best weight, and then only when randomInRange(0, 5) returns 0. When every candidate
                // is skipped nothing is placed, and the next update tries again.
                if (board[x][y] != -1 || aiLevel != 1 && (aiLevel != 2 || moveWeights[x][y] != bestWeight) || randomInRange(0, 5) != 0) {
                    y++;
                    continue;
                }
                board[x][y] = currentPlayer;
                lastMoveX = x;
                lastMoveY = y;
                flipDiscs(3 - currentPlayer, x, y);
                currentPlayer = 3 - currentPlayer;
                bestWeight = 0;
                flipTimer = 5;
                moved = 1;
                break;
            }
            if (moved != 0) {
                return;
            }
        }
    }
}
