import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 手机启动的 MIDlet：先显示 {@link LoadingScreen}，之后由各画面通过
 * {@link #setDisplay(Displayable)} 切换，{@link #exit()} 结束程序。
 */
public final class GMIDlet extends MIDlet {
	/** 正在运行的 MIDlet，供静态方法使用。*/
	private static GMIDlet instance;

	public GMIDlet() {
		instance = this;
	}

	/** 首次启动时显示启动画面；从暂停恢复时保持当前画面。*/
	protected void startApp() {
		// Only a first start finds no current screen, so resuming from a pause keeps the shown
		// screen and does not show the splash again.
		if (Display.getDisplay(this).getCurrent() == null) {
			setDisplay(new LoadingScreen());
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/** 将 d 设为当前显示的画面。*/
	public static void setDisplay(Displayable d) {
		// Uses the instance set by the constructor, so the MIDlet must exist before any screen
		// calls this.
		Display.getDisplay(instance).setCurrent(d);
	}

	/** 结束 MIDlet 并通知手机。*/
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
