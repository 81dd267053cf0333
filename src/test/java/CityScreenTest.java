import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CityScreenTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.boot();
	}

	/** Closes the open city dialogs with fire. */
	static void closeDialogs() {
		Game.sleep(200);
		while (CityScreen.dialogOpen) {
			Game.keys(-5);
			Game.sleep(100);
		}
	}

	@Test
	public void placesABuildingAndShowsTheResultOnBack() {
		Game.choose("Play");
		Game.waitFor("the city", () -> CityScreen.dialogOpen);
		closeDialogs();
		Game.keys(-5);
		Game.waitFor("placement", () -> CityScreen.dialogOpen);
		closeDialogs();
		Game.sleep(800);
		Game.keys(-5);
		Game.waitFor("the population", () -> CityScreen.getFunds() > 0);
		Game.sleep(3500);
		Game.command("Back");
		Game.waitForDialog("rank");
		System.out.println(Game.dialog());
	}
}
