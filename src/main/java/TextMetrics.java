import javax.microedition.lcdui.Font;

/**
 * 游戏所用字体的尺寸和各小游戏、片头片尾的文字表。
 * <p>
 * {@link #charWidth} 和 {@link #fontHeight} 在本类的静态初始化中取得，
 * GameScreen 的静态常量（如每行字数）依赖它们。
 */
public final class TextMetrics {
	/** 与 GameScreen.setFontSize(g, 0) 所选字号相同的小号字体。*/
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 一个汉字的宽度。*/
	public static final int charWidth = font.charWidth('\u56fd');
	/** 字体高度。*/
	public static final int fontHeight = font.getHeight();

	/** 不能出现在行首的标点，每项为闭区间 [起, 止]。*/
	public static final char[][] punctuationRanges = { { '\u3001', '\u3002' }, { '\u300d', '\u300d' }, { '\u300f', '\u300f' },
			{ '\uff01', '\uff01' }, { '\uff0c', '\uff0c' }, { '\uff1a', '\uff1b' }, { '\uff1f', '\uff1f' },
			{ '!', '!' }, { ',', ',' }, { '.', '.' }, { ':', ';' }, { '?', '?' } };

	/** 成语，每四个一组，第 k 组都含有 singleCharWords[k]，且别组的成语不含这个字。*/
	public static final String[] idioms = {
			"一帆风顺", "一石二鸟", "独一无二", "举一反三",
			"心旷神怡", "专心致志", "心想事成", "同心协力",
			"天长地久", "天衣无缝", "异想天开", "杞人忧天",
			"开门见山", "愚公移山", "排山倒海", "山盟海誓",
			"水落石出", "滴水穿石", "水到渠成", "行云流水",
			"花好月圆", "锦上添花", "百花齐放", "走马观花",
			"日新月异", "夜以继日", "旭日东升", "风和日丽",
			"春风化雨", "妙手回春", "春华秋实", "四季如春" };
	/** 每组成语共有的字，也就是题目中空出的字。*/
	public static final String[] singleCharWords = { "一", "心", "天", "山", "水", "花", "日", "春" };

	/** 片头故事（主菜单第 5 页滚动显示）。*/
	public static final String[] introLines = {
			"明朝弘治年间，",
			"苏州才子唐伯虎",
			"进京赶考之前，",
			"盘缠却已花光。",
			"他只好在城中",
			"四处奔走借钱，",
			"酒馆、赌场、当铺",
			"和怡红楼里，",
			"一段故事就此开始。" };
	/** 片尾字幕（状态 6 滚动显示）。*/
	public static final String[] endingLines = {
			"唐伯虎终于凑齐盘缠，",
			"通过了文太师的考试，",
			"踏上了进京赶考之路。",
			"",
			"全剧终",
			"",
			"小游戏模式已开启，",
			"可在主菜单的模式中进入。",
			"",
			"感谢游玩" };
}
