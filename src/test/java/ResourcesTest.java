/*
 * Checks Resources against the texts bundled with the game: filling placeholders, reading texts in
 * any order, and matching the system locale.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Texts and locales as Resources reads them from l0. */
public class ResourcesTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.boot();
	}

	@Test
	public void fillsOneOrSeveralArguments() {
		assertEquals("Opens at population 250", Resources.getFormattedText(45, new String[] { "250" }));
		assertEquals("House, price 100", Resources.getFormattedText(44, new String[] { "House", "100" }));
		assertEquals("Quest done: Town. Next: City.", Resources.getFormattedText(79, new String[] { "Town", "City" }));
	}

	@Test
	public void readsTextsForwardAndBackward() {
		// The indices go up, then back below the earlier ones, with one read repeated, so texts
		// must come out right whatever the read order.
		assertEquals("Towers are open!", Resources.getText(88));
		assertEquals("Well done! The population shows at the top.", Resources.getText(89));
		assertEquals("Shops", Resources.getText(117));
		assertEquals("Houses fit on any plot.", Resources.getText(41));
		assertEquals("Houses fit on any plot.", Resources.getText(41));
		assertEquals("Shops are open!", Resources.getText(85));
	}

	@Test
	public void listsAndFindsTheLocales() {
		assertArrayEquals(new String[] { "English" }, Resources.getLocales());
		System.setProperty("microedition.locale", "en-US");
		assertEquals(0, Resources.findLocale());
		// A locale with no match gives -1, and English texts still come back afterwards.
		System.setProperty("microedition.locale", "de-DE");
		assertEquals(-1, Resources.findLocale());
		assertEquals("Play", Resources.getText(1));
	}
}
