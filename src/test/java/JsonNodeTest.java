/*
 * Checks that JsonNode.parse builds a tree of linked nodes, where an object or array's value is
 * its first child and the next siblings follow through next, and that malformed text yields null
 * rather than a partial tree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class JsonNodeTest {
	@Test
	public void parsesNestedObjectsAndArrays() {
		JsonNode root = JsonNode.parse(" {\"retc\": -3, \"T-0\": {\"table\": [{\"user\": [\"a\\\"b\\u0041\", \"\\\\n\"]}]}, \"empty\": []}");
		assertEquals(1, root.find("retc", false).type);
		assertEquals(-3, root.find("retc", false).value);
		JsonNode table = root.find("T-0", false).find("table", false);
		// The array's value is its first element, an object whose value is its first member, the
		// "user" pair.
		JsonNode column = (JsonNode) ((JsonNode) table.value).value;
		assertEquals("user", column.key);
		JsonNode cell = (JsonNode) column.value;
		assertEquals(2, cell.type);
		assertEquals("a\"bA", cell.value);
		assertEquals("\\n", cell.next.value);
		assertNull(cell.next.next);
		assertNull(root.find("empty", false).value);
		assertNull(root.find("missing", false));
	}

	@Test
	public void returnsNullForBrokenText() {
		for (String text : new String[] { "", "{\"a\":1", "{\"a\" 1}", "{\"a\":1}}", "[1,]", "{a:1}", "<html>" }) {
			assertNull(text, JsonNode.parse(text));
		}
	}
}
