/*
 * Reads sprite data from a DataInputStream in a single fixed order, then draws it: first a tile
 * table, then groups, each with its parts and three rectangle lists, then sequences of group
 * numbers with optional per-frame bytes. read must run before frameAt or draw, because both index
 * the arrays that read allocates. draw turns each part of a group into a tile record. It hands
 * that record to Screen.drawSprite, which draws to the off-screen buffer or to the screen graphics
 * depending on GameScreen.useBuffer.
 */
import java.io.DataInputStream;

/**
 * 从数据流读入的精灵数据。
 * <p>
 * 其中包括：
 * <ul>
 * <li>{@link #entries}：图块表，每条记录由 5 个 short 组成；</li>
 * <li>{@link #groupEntries}：由多个图块组成的组合，每个图块占 4 个 short
 *     （图块编号、X 偏移、Y 偏移和变换值）；</li>
 * <li>{@link #seqFrames}：动画序列，每帧是一个组合编号，
 *     {@link #frameBytes} 为与各帧对应的字节数据（仅在 {@link #hasFrameBytes} 为 true 时存在）；</li>
 * <li>{@link #groupA} / {@link #groupB} / {@link #groupC}：每个组合附带的三组矩形数据，
 *     每条由 4 个 short 组成。</li>
 * </ul>
 * <p>
 * {@link #draw(int, int, int, boolean)} 按组合逐块绘制图块，
 * {@link #frameAt(int, int)} 用于从 {@link #seqFrames} 取得某一帧。
 */
public final class MapData {

	/**
	 * 图块的数量
	 */
    public int entryCount;
    /**
     * 组合的数量
     */
    public int groupCount;
    /**
     * 动画序列的总数
     */
    public int seqCount;
    /**
     * 图块表，每个图块占 5 个 short。
     */
    public short[] entries;
    /**
     * 组合，每个图块占 4 个 short
     */
    public short[][] groupEntries;
    /**
     * 动画序列 各帧的组合编号
     */
    public short[][] seqFrames;
    /**
     * 动画序列 与各帧对应的字节数据
     */
    public byte[][] frameBytes;
    /**
     * These three hold the counts read for the group being parsed; each group overwrites them, so
     * after read they describe only the last group.
     */
    public short lastCount;
    public short lastBCount;
    public short lastCCount;
    /**
     * 每个组合的第一组矩形数据
     */
    public short[][] groupA;
    /**
     * 每个组合的第二组矩形数据
     */
    public short[][] groupB;
    /**
     * 每个组合的第三组矩形数据
     */
    public short[][] groupC;
    /**
     * Set by read; while it is false, frameBytes stays null.
     */
    public boolean hasFrameBytes = false;

    /**
     * Counts come from signed readShort, so a negative count makes the array allocation throw
     * NegativeArraySizeException, and a stream that ends early throws EOFException.
     */
    public final void read(DataInputStream din) throws Exception {
        this.entryCount = din.readShort();
        // Tile records are stored flat, with record i at indices i*5 to i*5+4: image id, source x,
        // source y, width and height, in the order draw reads them.
        this.entries = new short[this.entryCount * 5];
        for(int i = 0; i < this.entryCount; i++) {
            this.entries[i * 5] = din.readShort();
            this.entries[i * 5 + 1] = din.readShort();
            this.entries[i * 5 + 2] = din.readShort();
            this.entries[i * 5 + 3] = din.readShort();
            this.entries[i * 5 + 4] = din.readShort();
        }
        this.groupCount = din.readShort();
        this.groupEntries = new short[this.groupCount][];
        this.groupA = new short[this.groupCount][];
        this.groupB = new short[this.groupCount][];
        this.groupC = new short[this.groupCount][];
        for(int i = 0; i < this.groupCount; i++) {
            int parts = din.readShort();
            this.groupEntries[i] = new short[parts * 4];
            for(int j = 0; j < parts; j++) {
                this.groupEntries[i][j * 4] = din.readShort();
                this.groupEntries[i][j * 4 + 1] = din.readShort();
                this.groupEntries[i][j * 4 + 2] = din.readShort();
                this.groupEntries[i][j * 4 + 3] = din.readShort();
            }
            this.lastCount = din.readShort();
            // A count of 0 still allocates a one-element array instead of an empty one, so the
            // array is never empty and its length does not give the rectangle count.
            this.groupA[i] = this.lastCount == 0 ? new short[1] : new short[this.lastCount * 4];
            for(int j = 0; j < this.lastCount; j++) {
                for(int k = 0; k < 4; k++) {
                    this.groupA[i][j * 4 + k] = din.readShort();
                }
            }
            this.lastBCount = din.readShort();
            this.groupB[i] = this.lastBCount == 0 ? new short[1] : new short[this.lastBCount * 4];
            for(int j = 0; j < this.lastBCount; j++) {
                for(int k = 0; k < 4; k++) {
                    this.groupB[i][j * 4 + k] = din.readShort();
                }
            }
            this.lastCCount = din.readShort();
            this.groupC[i] = this.lastCCount == 0 ? new short[1] : new short[this.lastCCount * 4];
            for(int j = 0; j < this.lastCCount; j++) {
                for(int k = 0; k < 4; k++) {
                    this.groupC[i][j * 4 + k] = din.readShort();
                }
            }
        }
        this.seqCount = din.readShort();
        // The flag is read once for all sequences and decides whether each sequence carries a byte
        // per frame.
        this.hasFrameBytes = din.readBoolean();
        this.seqFrames = new short[this.seqCount][];
        if(this.hasFrameBytes)
            this.frameBytes = new byte[this.seqCount][];
        for(int i = 0; i < this.seqCount; i++) {
            int frames = din.readShort();
            this.seqFrames[i] = new short[frames];
            if(this.hasFrameBytes)
                this.frameBytes[i] = new byte[frames];
            for(int j = 0; j < frames; j++) {
                this.seqFrames[i][j] = din.readShort();
            }
            // A sequence's bytes follow all of its frame shorts rather than being interleaved; for
            // example, with frames = 2 the stream holds short, short, byte, byte.
            if(this.hasFrameBytes) {
                for(int j = 0; j < frames; j++) {
                    this.frameBytes[i][j] = din.readByte();
                }
            }
        }
    }

    /** 返回序列 seq 的第 frame 帧，越界时返回 -1。*/
    public final int frameAt(int seq, int frame) {
        // Both bounds checks return -1 instead of throwing, so callers can test for -1.
        if(seq < 0 || seq >= this.seqCount) {
            return -1;
        }
        if(frame < 0 || frame >= this.seqFrames[seq].length) {
            return -1;
        }
        return this.seqFrames[seq][frame];
    }

    /** 在 (x, y) 处逐块绘制组合 groupIndex 的全部图块。*/
    public final void draw(int x, int y, int groupIndex, boolean flip) throws Exception {
        short data[] = this.groupEntries[groupIndex];
        for(int index = 0; index < data.length; index += 4) {
            // Masking with 0xffff reads the tile index as unsigned (0..65535), while the offsets
            // below stay signed so a part can sit left of or above (x, y).
            int entryIndex = data[index] & 0xffff;
            int offsetX = data[index + 1];
            int offsetY = data[index + 2];
            int transform = data[index + 3];
            // The record starts at entryIndex*5; for example, entryIndex 3 reads entries[15] to
            // entries[19].
            int imageId = this.entries[entryIndex * 5] & 0xffff;
            int srcX = this.entries[entryIndex * 5 + 1] & 0xffff;
            int srcY = this.entries[entryIndex * 5 + 2] & 0xffff;
            int srcWidth = this.entries[entryIndex * 5 + 3] & 0xffff;
            int srcHeight = this.entries[entryIndex * 5 + 4] & 0xffff;
            // Draws to the off-screen buffer when useBuffer is set, otherwise straight to the
            // screen.
            if(GameScreen.useBuffer)
                Screen.drawSprite(GameScreen.bufferImage.getGraphics(), x, y, offsetX, offsetY, srcX, srcY, srcWidth, srcHeight, transform, imageId, flip);
            else
                Screen.drawSprite(GameScreen.screenGraphics, x, y, offsetX, offsetY, srcX, srcY, srcWidth, srcHeight, transform, imageId, flip);
        }

    }
}
