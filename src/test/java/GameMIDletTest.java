/*
 * Boots the game once for the class, checks the main menu's title and items, checks that two down
 * presses select the third item, and exits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMIDletTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.boot();
	}

	@Test
	public void startsOnTheMainMenu() {
		Game.waitForDialog("Play");
		assertEquals("Block City\nPlay\nHigh scores\nNew city\nLanguage", Game.dialog());
		Game.keys(-2, -2);
		assertEquals(2, SaveStore.selectedIndex);
		Game.command("Exit");
	}
}
