import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The popup font. No glyph art exists, so it draws with the phone's small font.
 */
public final class BitmapFont {
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	int getHeight() {
		return font.getHeight();
	}

	int stringWidth(String text) {
		return font.stringWidth(text);
	}

	void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
}
