import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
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
 * Canvas that runs the game loop and owns the global game state: dialog text, music playback, the
 * row-select input and the record-store saves. It also receives player events, so music can repeat
 * when a track ends.
 */
public final class GameScreen extends Canvas implements Runnable, PlayerListener {
    public static long elapsedTime;
    public static int gameState;
    public static int counter;
    public static int keyCode;
    public static int selectedIndex;
    public static boolean grounded;
    public static int[][] dataTable;
    public static DataInputStream saveStream = null;
    public Actor[] actors;
    public static String currentText;
    public static int dialogIndex2;
    public static int dialogLineIndex;
    public static int labelRow;
    public static short[] textOffsets;
    public static String dialogText;
    public static byte dialogTextY;
    public static byte dialogTextX;
    public static final int cellSize = 160 / TextMetrics.CHAR_WIDTH;
    public static final int logicWidth = GameScreen.cellSize * 20 - 5;
    public static int textColX = 11;
    public static int dialogOffset;
    public static int textWidth;
    public static int dialogScroll;
    public static int musicTrack;
    public static int highlightRow = 0;
    public static boolean musicEnabled;
    public static int volume = 70;
    public static int currentMusic = -1;
    public static int lastKey = -1;
    public static int gameMode = 0;
    public static int maxDepth = 4;
    public static Player musicPlayer;
    public static VolumeControl volumeControl;
    public static int dialogOpen;
    public static int animationTimer;
    public static int fontHeight;
    public static int animFrame;
    public static boolean cursorEnabled;
    public static int boardX;
    public static int boardY;
    public static int baseY;
    public static boolean cheatEnabled;
    public static int sceneX;
    public static int sceneY;
    public static int sceneStep;
    public static boolean[] flags;
    public static int hitIndex;
    public static int[] barWidth;
    public static int[] barX;
    public static int[] barY;
    public static int tick = 0;
    public static int areaLeft;
    public static int areaTop;
    public static int areaWidth;
    public static int areaHeight;
    public static int columnCount;
    public static int captureCount;
    public static int worldIndex;
    public static boolean dialogOpen2;
    public static int dialogHeight;
    public static boolean paused;
    public static long hitTimeMillis;
    public static int bonusIndex;
    public static int bonusState;
    public static boolean hintShown;
    public static int newGameCount;
    public static int bookCount;
    public static int anchorX;
    public static int activeTile;
    public static long lastSaveTime;
    public static boolean musicPlaying;
    public static boolean selectionLocked;
    public static int[][] evalTable;
    public static RecordStore recordStore = null;
    public static int[] saveValues;
    public static boolean[] saveFlags;
    public static byte[] saveBytes;

    /**
     * Handles row-select input only while resetState has armed it by setting newGameCount to 10.
     * Keys 49 to 53 are the digits '1' to '5' and pick rows 0 to 4. Key 7 opens the menu and
     * leaves newGameCount at 10.
     */
    public final void handleKeyInput() {
        if (paused) {
            return;
        }
        if (newGameCount != 10) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        // While a dialog is open the key goes to updateScene2 instead. keyCode is not cleared
        // here, so the same key is still pending on the next call.
        if (dialogOpen > 0) {
            updateScene2();
            return;
        }
        if (keyCode == 49) {
            newGameCount = 0;
        } else if (keyCode == 50) {
            newGameCount = 1;
        } else if (keyCode == 51) {
            newGameCount = 2;
        } else if (keyCode == 52) {
            newGameCount = 3;
        } else if (keyCode == 53) {
            newGameCount = 4;
        } else if (keyCode == 7) {
            layoutMenu();
            dialogOpen = 9;
        }
        switch (keyCode) {
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                musicPlaying = false;
                // Takes the first row that is flagged ([5] == 1), lies on the chosen row ([2]) and
                // has an x in anchorX-1 to anchorX+7, bounds exclusive. If nothing matches,
                // musicPlaying stays false and activeTile keeps its previous value.
                for (int i = 0; i < evalTable.length; i++) {
                    if (evalTable[i][5] == 1) {
                        if (evalTable[i][2] == newGameCount) {
                            if (evalTable[i][0] > anchorX - 2
                                    && evalTable[i][0] < anchorX + 8) {
                                musicPlaying = true;
                                activeTile = i;
                                break;
                            }
                        }
                    }
                }
                selectionLocked = false;
                // Rows are 8 units apart: row 3 gives y = dialogHeight + 17 + 24 = dialogHeight +
                // 41.
                placePlayer(2, anchorX, dialogHeight + 17 + evalTable[activeTile][2] * 8,
                        evalTable[activeTile][2]);
                if (!hintShown) {
                    // The bonus only counts once, on the 1 to 2 transition. The time since
                    // hitTimeMillis is then added to lastSaveTime.
                    if (newGameCount == evalTable[bonusIndex][2]) {
                        if (bonusState == 1) {
                            bonusState = 2;
                            lastSaveTime += System.currentTimeMillis() - hitTimeMillis;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Clearing the key here means each key press is handled only once.
        keyCode = 0;
    }

    /**
     * Only state 14 re-arms input. newGameCount 10 is the value handleKeyInput waits for.
     */
    public final void resetState() {
        if (gameState != 14) {
            return;
        }
        musicPlaying = false;
        bookCount = 0;
        newGameCount = 10;
    }

    /**
     * Reads the table of line offsets from the given text resource.
     */
    public final void loadTextOffsets(String filePath) {
        try {
            saveStream = new DataInputStream(getClass().getResourceAsStream(filePath));
            textOffsets = new short[saveStream.readShort()];
            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = saveStream.readShort();
            }
            saveStream.close();
            saveStream = null;
        } catch (Exception ex) {
            System.out.println("textInit = " + ex);
        }
    }

    /**
     * Lines are read as 2-byte chars via readChar. After the \r or \n that ends a line, skip(2)
     * steps over one more char, the \n of a CRLF pair. A line without a tag leaves dialogTextY and
     * dialogTextX as they were. Callers here pass one line (startLine == endLine).
     */
    public final void loadTextRange(String filePath, int startLine, int endLine) {
        int cnt = endLine - startLine + 1;
        StringBuffer temp = new StringBuffer();
        StringBuffer temp1 = new StringBuffer();
        StringBuffer temp2 = new StringBuffer();
        short offset = textOffsets[startLine];
        try {
            saveStream = new DataInputStream(getClass().getResourceAsStream(filePath));
            saveStream.skip(offset);
            for (int j = 0; j < cnt; j++) {
                temp.delete(0, temp.length());
                int isVtw = 0;
                char ch;
                while ((ch = saveStream.readChar()) != '\r' && ch != '\n') {
                    if (ch == '|') {
                        // a tag "|number|x" carries the values used to pick the speaker label
                        isVtw = 1;
                        ch = saveStream.readChar();
                        while (ch != '|') {
                            temp1.append(ch);
                            ch = saveStream.readChar();
                        }
                        // The tag looks like |digits|c|: the digits go to temp1, the single char c
                        // to temp2, and the next read drops the closing '|'.
                        temp2.append(saveStream.readChar());
                        saveStream.readChar();
                    } else {
                        temp.append(ch);
                    }
                }
                saveStream.skip(2);
                dialogText = temp.toString();
                if (isVtw != 0) {
                    // The parsed values are cast to byte, so only -128 to 127 are kept unchanged.
                    dialogTextY = (byte) Integer.parseInt(new String(temp1));
                    dialogTextX = (byte) Integer.parseInt(new String(temp2));
                }
            }
            saveStream.close();
            saveStream = null;
        } catch (Exception ex) {
            System.out.println("loadText = " + ex);
        }
    }

    /**
     * Takes a 1-based line number. Numbers below 211 are per world, 106 lines each: worldIndex 1
     * and line 5 give index 110. The line is reloaded unless dialogIndex2 is nonzero and already
     * equals the index.
     */
    public final void showDialogLine(int targetIndex) {
        if (targetIndex < 211) {
            targetIndex += worldIndex * 106;
        }
        targetIndex--;
        if (dialogIndex2 == 0) {
            loadTextRange("GameDialog.txt", targetIndex, targetIndex);
        } else if (dialogIndex2 != targetIndex) {
            loadTextRange("GameDialog.txt", targetIndex, targetIndex);
        }
        if (dialogLineIndex < 100) {
            dialogLineIndex = dialogTextY;
            labelRow = dialogTextX;
            currentText = menuLabels[labelRow][dialogLineIndex] + "：" + dialogText;
            // Estimates the number of rows at 10 units per character, using integer division.
            textWidth = currentText.length() * 10 / logicWidth;
            dialogOffset = 169;
        }
    }

    /**
     * Decrements before the range test, unlike showDialogLine. Here 211 becomes 210 and is shifted
     * by the world offset.
     */
    public final void showPreviousDialog(int targetIndex) {
        targetIndex--;
        if (targetIndex < 211) {
            targetIndex += (worldIndex * 106);
        }
        dialogIndex2 = targetIndex;
        loadTextRange("GameDialog.txt", dialogIndex2, dialogIndex2);
        dialogLineIndex = dialogTextY;
    }


    /**
     * highlightRow acts as a command: 1 play, 2 resume, 3 pause, 4 stop, 5 clear. Without a player
     * only command 1 goes on, and it creates one, so cases 2 to 5 never run against a null player.
     * Commands 1 to 3 are not reset, so each call checks the player state again.
     */
    public final void updateMusic() {
        if (musicPlayer == null) {
            if (highlightRow != 1) {
                return;
            }
            createMusicPlayer(musicTrack);
        }
        switch (highlightRow) {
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
                    highlightRow = 0;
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
     * @param Id 用于确定轨道编号的标识
     */
    public final void setMusicTrackFromKey(int Id) {
        if (Id == 1 || Id == 2) {
            musicTrack = 0;
        } else if (Id == 4) {
            musicTrack = 1;
        } else if (Id == 14) {
            musicTrack = 2;
        } else {
            musicTrack = 3;
        }
        if (musicEnabled) {
            highlightRow = 1;
        }
    }

    public final void createMusicPlayer(int i) {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/date/" + i + ".mid"),
                    "audio/midi");
            // The player is realized and prefetched before its VolumeControl is fetched. The
            // listener is added so END_OF_MEDIA can drive repeats.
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
     * gameMode is the repeat counter: -1 repeats forever, 0 means none left, n > 0 means n more
     * restarts. A loopCount of 3 leaves gameMode at 2, which is three plays in all. Playback
     * starts only if music is enabled and gameMode is nonzero after the loopCount < 0 check.
     * Otherwise the player is stopped and released. Only tracks below maxDepth (4) are handled.
     */
    public final void playMusic(int track, int loopCount) {
        if (musicPlayer != null && track < maxDepth) {
            try {
                if (loopCount < 0) {
                    gameMode = -1;
                }
                if (musicEnabled && gameMode != 0) {
                    // A player in REALIZED state (not yet prefetched) is prefetched again before
                    // start.
                    if (musicPlayer.getState() == Player.REALIZED) {
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                    }
                    if (musicPlayer.getState() != Player.STARTED) {
                        musicPlayer.start();
                        volumeControl.setLevel(volume);
                    }
                    if (loopCount > 0) {
                        gameMode = loopCount - 1;
                    }
                } else {
                    stopMusic();
                }
                currentMusic = track;
                lastKey = track;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * stop keeps the player prefetched, so a later start goes on from the current position.
     * currentMusic < 0 means nothing has been played yet.
     */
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

    /**
     * Replays the last track with the repeats still left: -1 stays endless, and 0 goes through the
     * stop path.
     */
    public final void resumeMusic() {
        playMusic(lastKey, gameMode);
    }

    /**
     * Releases the player and sets it to null, so the next play command creates a new one. Setting
     * gameMode to 0 stops the listener from restarting playback.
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
            gameMode = 0;
        } catch (Exception ex) {
            System.out.println("StopMusic = " + ex);
        }
    }

    /**
     * Drops the player and sets gameMode to 0, so END_OF_MEDIA will not restart it.
     */
    public final void clearMusic() {
        if (musicPlayer != null) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                }
                musicPlayer = null;
                gameMode = 0;
                musicPlayer = null;
            } catch (Exception ex) {
                System.out.println("ClearMusic = " + ex);
            }
        }
    }

    /**
     * Rewinds and restarts on end of media: a positive count goes down by one each time, and a
     * negative count repeats forever. Exceptions here are ignored.
     */
    public final void playerUpdate(Player player, String event, Object arg) {
        try {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (gameMode > 0) {
                    player.setMediaTime(0);
                    player.prefetch();
                    player.start();
                    gameMode--;
                } else if (gameMode < 0) {
                    player.setMediaTime(0);
                    player.prefetch();
                    player.start();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The record is 50 ints and then 20 booleans, 220 bytes, in the order loadGame reads them. Any
     * change must keep both in step.
     */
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
            // The store holds a single record. The first addRecord in a new store gets ID 1, which
            // setRecord and getRecord use afterwards.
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
            // Opening with create true makes an empty store on first run. The method then returns
            // false.
            recordStore = RecordStore.openRecordStore("save", true);
            if (recordStore.getNumRecords() == 0) {
                System.out.println("记录为空");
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
     * Slot layout shared with restoreFromSaveArray: 0 to 17 are ints, flags 0 to 4 are booleans.
     * The rest stay zero or false.
     */
    public final void fillSaveArray() {
        saveValues[0] = gameState;
        saveValues[2] = worldIndex;
        saveValues[3] = fontHeight;
        saveValues[4] = columnCount;
        saveValues[5] = captureCount;
        saveValues[6] = animationTimer;
        saveValues[7] = animFrame;
        saveValues[8] = selectedIndex;
        saveValues[9] = MapManager.cameraX;
        saveValues[10] = MapManager.cameraY;
        saveValues[11] = actors[0].state;
        saveValues[12] = actors[0].posX;
        saveValues[13] = actors[0].posY;
        saveValues[14] = hitIndex;
        saveValues[15] = barWidth[0];
        saveValues[16] = barX[0];
        saveValues[17] = barY[0];
        saveFlags[0] = grounded;
        saveFlags[1] = cheatEnabled;
        saveFlags[2] = flags[0];
        saveFlags[3] = cursorEnabled;
        saveFlags[4] = hintShown;
    }

    public final void restoreFromSaveArray() {
        gameState = saveValues[0];
        worldIndex = saveValues[2];
        fontHeight = saveValues[3];
        columnCount = saveValues[4];
        captureCount = saveValues[5];
        animationTimer = saveValues[6];
        animFrame = saveValues[7];
        selectedIndex = saveValues[8];
        MapManager.cameraX = saveValues[9];
        MapManager.cameraY = saveValues[10];
        // Slots 11 to 13 are read back into baseY, boardX and boardY.
        baseY = saveValues[11];
        boardX = saveValues[12];
        boardY = saveValues[13];
        hitIndex = saveValues[14];
        barWidth[0] = saveValues[15];
        barX[0] = saveValues[16];
        barY[0] = saveValues[17];
        grounded = saveFlags[0];
        cheatEnabled = saveFlags[1];
        flags[0] = saveFlags[2];
        cursorEnabled = saveFlags[3];
        hintShown = saveFlags[4];
        // The buffers are dropped once their values have been copied out.
        saveBytes = null;
        saveValues = null;
        saveFlags = null;
    }

    /**
     * A separate "smllSave" store holds one record of a single byte, the dialogOpen2 flag.
     */
    public final void saveMiniGame() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(dialogOpen2);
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
            System.out.println("小游戏记录存储成功 = " + dialogOpen2);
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
    public final boolean loadMiniGame() {
        try {
            recordStore = RecordStore.openRecordStore("smllSave", true);
            if (recordStore.getNumRecords() == 0) {
                System.out.println("小游戏记录为空");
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
            dialogOpen2 = dax.readBoolean();
        } catch (IOException ex) {
            printException(ex);
        }
        try {
            bax.close();
            dax.close();
        } catch (IOException ex) {
            printException(ex);
        }
        System.out.println("小游戏记录读取成功 = " + dialogOpen2);
        saveBytes = null;
        return true;
    }
}
