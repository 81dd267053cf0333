/**
 * One value of a JSON text. An object's or array's value is its first child, and each child
 * points to the following one; array elements have no key.
 */
public final class JsonNode {
	static final int NUMBER = 1;
	static final int STRING = 2;
	static final int OBJECT = 3;
	static final int ARRAY = 4;

	String key;
	/** An Integer, a String, or the first child JsonNode (null when empty). */
	Object value;
	int type;
	JsonNode next;

	/**
	 * Returns the root value, or null when the text is no JSON.
	 */
	static JsonNode parse(String text) {
		try {
			int[] at = { 0 };
			JsonNode root = read(text, at);
			skipSpace(text, at);
			return at[0] == text.length() ? root : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the direct child with the key, or null. The flag is passed false by every caller.
	 */
	JsonNode find(String name, boolean deep) {
		if (type != OBJECT) {
			return null;
		}
		for (JsonNode child = (JsonNode) value; child != null; child = child.next) {
			if (name.equals(child.key)) {
				return child;
			}
		}
		return null;
	}

	private static void skipSpace(String text, int[] at) {
		while (at[0] < text.length() && text.charAt(at[0]) <= ' ') {
			at[0]++;
		}
	}

	private static void expect(String text, int[] at, char c) {
		skipSpace(text, at);
		if (text.charAt(at[0]) != c) {
			throw new IllegalArgumentException();
		}
		at[0]++;
	}

	private static JsonNode read(String text, int[] at) {
		skipSpace(text, at);
		JsonNode node = new JsonNode();
		char c = text.charAt(at[0]);
		if (c == '{' || c == '[') {
			node.type = c == '{' ? OBJECT : ARRAY;
			char close = c == '{' ? '}' : ']';
			at[0]++;
			skipSpace(text, at);
			if (text.charAt(at[0]) == close) {
				at[0]++;
				return node;
			}
			JsonNode last = null;
			do {
				String key = null;
				if (node.type == OBJECT) {
					skipSpace(text, at);
					key = readString(text, at);
					expect(text, at, ':');
				}
				JsonNode child = read(text, at);
				child.key = key;
				if (last == null) {
					node.value = child;
				} else {
					last.next = child;
				}
				last = child;
				skipSpace(text, at);
			} while (text.charAt(at[0]++) == ',');
			if (text.charAt(at[0] - 1) != close) {
				throw new IllegalArgumentException();
			}
		} else if (c == '"') {
			node.type = STRING;
			node.value = readString(text, at);
		} else {
			int start = at[0];
			if (c == '-') {
				at[0]++;
			}
			while (at[0] < text.length() && text.charAt(at[0]) >= '0' && text.charAt(at[0]) <= '9') {
				at[0]++;
			}
			node.type = NUMBER;
			node.value = new Integer(Integer.parseInt(text.substring(start, at[0])));
		}
		return node;
	}

	private static String readString(String text, int[] at) {
		if (text.charAt(at[0]++) != '"') {
			throw new IllegalArgumentException();
		}
		StringBuffer s = new StringBuffer();
		char c;
		while ((c = text.charAt(at[0]++)) != '"') {
			if (c == '\\') {
				c = text.charAt(at[0]++);
				if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'b') {
					c = '\b';
				} else if (c == 'f') {
					c = '\f';
				} else if (c == 'u') {
					c = (char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16);
					at[0] += 4;
				}
			}
			s.append(c);
		}
		return s.toString();
	}
}
