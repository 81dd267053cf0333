import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the city mode asks of the game around it: the font, text wrapping, the tower prices, its
 * popup dialog, loading progress and random numbers.
 */
public final class House {
	/** Price shown for each tower type. */
	static final int[] towerPrices = { 100, 200, 300, 400 };
	private static BitmapFont font;
	private static final Random random = new Random();

	private House() {
	}

	static BitmapFont getFont() {
		if (font == null) {
			font = new BitmapFont();
		}
		return font;
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and at the two characters \n.
	 */
	static String[] wrapText(String text, BitmapFont font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf("\\n", start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int i = start;
			while (i < end) {
				int space = text.indexOf(' ', i);
				if (space < 0 || space > end) {
					space = end;
				}
				String word = text.substring(i, space);
				String joined = line.length() == 0 ? word : line + ' ' + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				i = space + 1;
			}
			lines.addElement(line);
			start = end + 2;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Opens a message dialog over the city.
	 */
	static void showDialog(String text, String title, Image image) {
		Dialog.create(image, title, 0, 0, 0, -1, -1, text);
	}

	/**
	 * Scrolls the dialog up (-1) or down (1), or fires (0). True when the dialog is done: on fire,
	 * or on scrolling down from its last page.
	 */
	static boolean navigate(int direction) {
		return direction == 0 || Dialog.scroll(direction);
	}

	static void drawDialog(Graphics g) {
		Dialog.paint(g);
	}

	/**
	 * Called between the loading steps with the percent done; true lets the loading go on.
	 * Resources.load already holds every image in memory when the steps run, so nothing here
	 * stops or shows the loading.
	 */
	static boolean loadingStep(int percent) {
		return true;
	}

	/**
	 * A number from 0 to n - 1.
	 */
	static int random(int n) {
		return random.nextInt(n);
	}
}
