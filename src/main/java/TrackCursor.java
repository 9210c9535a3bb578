/**
 * 某一动画序列（某条 {@link MapData#seqFrames}）的播放游标。
 * <p>
 * 其中包含：
 * <ul>
 * <li>{@link #data}：当前引用的 {@link MapData}；</li>
 * <li>{@link #x}、{@link #y} 和 {@link #flipped}：显示位置以及翻转标志；</li>
 * <li>{@link #sequence} / {@link #frameIndex} / {@link #currentFrame}：
 *     所在序列编号、在当前序列中的位置、对应的组合编号；</li>
 * <li>{@link #collisionBoxes} / {@link #attackBoxes}：
 *     当前帧的矩形数据（来自 {@link MapData#groupA} 和 {@link MapData#groupB}）；</li>
 * <li>{@link #updateInterval} / {@link #tick}：每 {@code updateInterval} 次 {@link #update()} 执行一次 {@link #advance()}。</li>
 * </ul>
 * <p>
 * 先用 {@link #selectData} / {@link #setData} 绑定数据，
 * {@link #setSequence(int)} 切换到指定序列，{@link #update()} 绘制当前帧，
 * 并按节拍调用 {@link #advance()} 跳到下一帧。当序列播完，{@code ended} 变为 true。
 */
public final class TrackCursor {
	/** 当前引用的数据（由 {@link #setData} / {@link #selectData} 设置）。*/
	public MapData data = null;
	/** 当前所在序列编号（-1 表示未选择序列）。*/
	public int sequence;
	/** 当前在序列中的位置，范围为 0 到 {@code frameCount-1}，无效时为 -1。*/
	public int frameIndex;
	/** 当前序列总帧数（{@link MapData#seqFrames} 中该序列的长度）。*/
	public int frameCount;
	/** 动画播完。{@link #setSequence} 时重置为 false，{@link #advance} 到达序列末尾时置 true。*/
	public boolean ended;
	/** 绘制位置。*/
	public int x, y;
	/** 绘制时是否翻转。*/
	public boolean flipped = false;
	/** 当前帧的 {@link MapData#groupA} 数据（{@link #setSequence} 或 {@link #advance} 后更新）。*/
	public short[] collisionBoxes;
	/** 当前帧的 {@link MapData#groupB} 数据。*/
	public short[] attackBoxes;
	/** 每隔多少次 {@link #update()} 推进一帧。*/
	public int updateInterval = 1;
	/** {@link #update()} 调用计数，达到 100 时归零。*/
	public int tick = 0;
	/** 当前帧的组合编号，由 {@link MapData#frameAt} 取得。*/
	public int currentFrame;

	public TrackCursor() {
	}

	public TrackCursor(int id, int seqIndex) {
		this();
		selectData(id, seqIndex);
	}
	/** 绑定编号为 id 的数据（编号从 1 开始）。*/
	public final void selectData(int id, int seqIndex) {
		// Ids start at 1, so id 0 would index -1; seqIndex is not applied here, setSequence must be
		// called.
		data = Screen.spriteData[id - 1];
	}
	/** 绑定指定数据构造游标。*/
	public TrackCursor(MapData d, int seqIndex) {
		this();
		setData(d, seqIndex);
	}
	/** 绑定指定数据到游标。*/
	public final void setData(MapData d, int seqIndex) {
		data = d;
	}
	/** 切换到指定序列，重置 {@code frameCount} / {@code frameIndex}，{@code ended} 清零。*/
	public final void setSequence(int seqIndex) {
		ended = false;
		if (seqIndex < 0) {
			sequence = -1;
			frameCount = 0;
			frameIndex = -1;
			currentFrame = -1;
			return;
		}
		sequence = seqIndex;
		// data must already be bound, or this dereferences a null reference.
		frameCount = data.seqFrames[sequence].length;
		frameIndex = 0;
		currentFrame = data.frameAt(sequence, frameIndex);
		loadFrame(currentFrame);
	}
	/** 读取指定帧的矩形数据（{@link #collisionBoxes} / {@link #attackBoxes}）。*/
	public final void loadFrame(int frame) {
		if (frame < 0)
			return;
		// The frame value is a group number, so the rectangles come from that group's A and B
		// lists.
		collisionBoxes = data.groupA[frame];
		attackBoxes = data.groupB[frame];
	}
	/** 通过 {@link MapData#draw} 绘制当前帧，并累积 tick，达到节拍就调用 {@link #advance()}。*/
	public final void update() {
		try {
			data.draw(x, y, currentFrame, flipped);
		} catch (Exception e) {
			e.printStackTrace();
		}
		tick += 1;
		// updateInterval must not be zero; tick wraps at 100, so intervals that do not divide 100
		// get an uneven step at the wrap.
		if (tick % updateInterval == 0)
			advance();
		if (tick == 100)
			tick = 0;
	}
	/** 切换到序列的下一帧，返回新帧编号（无效时返回 -1）；到达末尾时停在最后一帧。*/
	public final int advance() {
		// Without a valid sequence the cursor is marked ended with no frame.
		if (frameIndex < 0 || currentFrame < 0) {
			frameCount = 0;
			frameIndex = -1;
			currentFrame = -1;
			ended = true;
			return currentFrame;
		}
		frameIndex += 1;

		// At the end the index stays on the last frame, so playback holds there while ended is
		// true.
		if (frameIndex >= frameCount) {
			frameIndex -= 1;
			ended = true;
		}
		currentFrame = data.frameAt(sequence, frameIndex);
		loadFrame(currentFrame);
		return currentFrame;
	}
	/** 回到初始帧（序列头），并清除 {@link #ended}。*/
	public final void rewind() {
		frameIndex = 0;
		// Rectangle data is not reloaded here, so collisionBoxes keeps the old frame's data until
		// the next advance.
		currentFrame = data.frameAt(sequence, frameIndex);
		ended = false;
	}

}
