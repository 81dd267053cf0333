import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The online leaderboard's texts, read from the UTF-8 resource "texts", one text a line: line n
 * holds text n. Its ids mean other texts than the same ids of Resources.
 */
public final class LocalizedText {
	private static String[] texts;

	private LocalizedText() {
	}

	/**
	 * Returns the text, or null when the line is empty or missing.
	 */
	static String text(int id) {
		if (texts == null) {
			Vector list = new Vector();
			try {
				InputStream in = LocalizedText.class.getResourceAsStream("/texts");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				in.close();
				String all = new String(bytes.toByteArray(), "UTF-8");
				int start = 0;
				int end;
				while ((end = all.indexOf('\n', start)) >= 0) {
					list.addElement(all.substring(start, end));
					start = end + 1;
				}
				list.addElement(all.substring(start));
			} catch (Exception e) {
			}
			texts = new String[list.size()];
			list.copyInto(texts);
		}
		return id < texts.length && texts[id].length() > 0 ? texts[id] : null;
	}

	/**
	 * One argument fills "%U"; several fill "%0U", "%1U" and so on.
	 */
	static String format(int id, String[] args) {
		String text = text(id);
		if (args.length == 1) {
			return Resources.replace(text, "%U", args[0]);
		}
		for (int i = 0; i < args.length; i++) {
			text = Resources.replace(text, "%" + i + "U", args[i]);
		}
		return text;
	}
}
