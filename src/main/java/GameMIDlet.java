import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	/** Canvas size in pixels. */
	static int screenWidth, screenHeight;
	/** One score table: the title text id, then one column text id (texts 42 "City" and 43 "Population"). */
	private static final int[][] levels = { { 42, 43 } };
	private Canvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new Canvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	final int[][] getLevels() {
		return levels;
	}

	/**
	 * The value of a score column as it is shown: the population as a plain number.
	 */
	final String formatScore(int table, int column, int value) {
		return "" + value;
	}
}
