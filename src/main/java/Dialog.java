import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one dialog on screen: a title over a list of items, a text, or the input field of a text
 * entry. The canvas decides how keys act on it.
 */
public final class Dialog {
	private static String title;
	private static Image image;
	/** List items, or null when the dialog is no list. */
	private static String[] items;
	/** Wrapped text lines, or null for a text entry. */
	static String[] lines;
	/** First line or item shown. */
	private static int top;

	private Dialog() {
	}

	/**
	 * Opens a list of count items; the items are filled with setItem.
	 */
	static void createList(int count, Image image, String title, int x, int y, int width, int color, int background, Image[] icons) {
		Dialog.title = title;
		Dialog.image = image;
		items = new String[count];
		lines = null;
		top = 0;
	}

	/**
	 * Opens a message with the text, or a text entry when the text is null.
	 */
	static void create(Image image, String title, int x, int y, int width, int color, int background, String text) {
		Dialog.title = title;
		Dialog.image = image;
		items = null;
		lines = null;
		top = 0;
		if (text != null) {
			setText(text);
		}
	}

	static void setItem(int index, Image icon, String text, int color) {
		items[index] = text;
	}

	/**
	 * Sets the message text; the two characters \n break a line.
	 */
	static void setText(String text) {
		lines = House.wrapText(text, House.getFont(), GameMIDlet.screenWidth - 20);
		top = 0;
	}

	/**
	 * Scrolls back to the row.
	 */
	static void reset(int row) {
		top = row;
	}

	/**
	 * Moves one page up (-1) or down (1); true when moving down from the last page.
	 */
	static boolean scroll(int direction) {
		int page = pageLines();
		int length = lines != null ? lines.length : 0;
		if (direction > 0 && top + page >= length) {
			return true;
		}
		top += direction * page;
		if (top < 0) {
			top = 0;
		}
		return false;
	}

	private static int pageLines() {
		int height = GameMIDlet.screenHeight - 28 - House.getFont().getHeight();
		if (image != null) {
			height -= image.getHeight() + 4;
		}
		return Math.max(1, height / House.getFont().getHeight());
	}

	static void paint(Graphics g) {
		BitmapFont font = House.getFont();
		int width = GameMIDlet.screenWidth;
		// the box fits its rows, centred, up to the whole canvas
		int rows = items != null ? items.length : lines != null ? lines.length : 1;
		int height = Math.min(GameMIDlet.screenHeight - 8, 24 + (font.getHeight() + 2) * (rows + (title != null ? 1 : 0))
				+ (image != null ? image.getHeight() + 4 : 0));
		int y = (GameMIDlet.screenHeight - height) / 2;
		g.setClip(0, 0, width, GameMIDlet.screenHeight);
		g.setColor(0x203040);
		g.fillRect(4, y, width - 8, height);
		g.setColor(0xffffff);
		g.drawRect(4, y, width - 9, height - 1);
		y += 6;
		if (title != null) {
			g.setColor(0xffd040);
			font.drawString(g, title, width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight() + 4;
		}
		if (image != null) {
			g.drawImage(image, width / 2, y, Graphics.HCENTER | Graphics.TOP);
			y += image.getHeight() + 4;
		}
		g.setColor(0xffffff);
		int page = pageLines();
		if (items != null) {
			// the selected item stays on the page
			if (SaveStore.selectedIndex < top) {
				top = SaveStore.selectedIndex;
			} else if (SaveStore.selectedIndex >= top + page) {
				top = SaveStore.selectedIndex - page + 1;
			}
			for (int i = top; i < items.length && i < top + page; i++) {
				if (i == SaveStore.selectedIndex) {
					g.setColor(0x4070c0);
					g.fillRect(8, y - 1, width - 16, font.getHeight() + 2);
					g.setColor(0xffffff);
				}
				font.drawString(g, items[i] != null ? items[i] : "", 12, y, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight() + 2;
			}
		} else if (lines != null) {
			for (int i = top; i < lines.length && i < top + page; i++) {
				font.drawString(g, lines[i], 10, y, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight();
			}
		} else {
			String text = SaveStore.getInputText(0);
			g.drawRect(8, y, width - 17, font.getHeight() + 4);
			font.drawString(g, (text != null ? text : "") + '_', 11, y + 2, Graphics.LEFT | Graphics.TOP);
		}
	}
}
