/*
 * Plays city mode through the canvas as one run: the tests execute in name order, and each one
 * starts from the city, record store and settings left by the one before, so reordering or
 * renaming them changes what they check. Helpers reach CityScreen's private static fields and
 * methods by reflection. Blocks that write those fields hold the canvas's monitor. The canvas's
 * update, paint, keyPressed and commandAction are synchronized on that monitor, so no frame or key
 * handling runs between the writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The city mode, played in order from a new player's first visit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityScreenTest {
	static final int LEFT = -3, RIGHT = -4, FIRE = -5;

	@BeforeClass
	public static void boot() throws Exception {
		Game.boot();
	}

	/**
	 * Matches by name alone, so an overloaded name runs the first match found. The null receiver
	 * works only because the called methods are static.
	 */
	static Object call(String method, Object... args) throws Exception {
		for (Method m : CityScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	static void set(String name, Object value) {
		Game.set(CityScreen.class, null, name, value);
	}

	/**
	 * Returns a copy, so a snapshot stays fixed when the city changes the live array. Each tile
	 * takes three ints: the type at tile * 3 and the power at tile * 3 + 1. The 75 ints hold 25
	 * tiles, five to a row.
	 */
	static int[] grid() {
		return ((int[]) Game.field(CityScreen.class, "cityGrid")).clone();
	}

	/**
	 * Returns null when no city has been saved. The closeRecord call after a read only closes the
	 * stream.
	 */
	static byte[] record() throws Exception {
		DataInputStream in = SaveStore.openRecord("citymode");
		byte[] data = in == null ? null : in.readAllBytes();
		SaveStore.closeRecord();
		return data;
	}

	/** Waits until the placement cursor takes keys. */
	static void waitForCursor() {
		// Keeps pressing fire while a hint dialog is open, because a dialog opened during
		// placement would otherwise hold the wait forever.
		Game.waitFor("the cursor", () -> {
			if (CityScreen.dialogOpen) {
				Game.keys(FIRE);
			}
			return Game.cityInt("phase") == 1 && Game.cityInt("lockTimer") < 0 && !CityScreen.dialogOpen;
		});
	}

	@Test
	public void a_entersWithItsResourcesAndOneDialogAtATime() {
		Game.choose("Play");
		Game.waitFor("the intro", () -> CityScreen.dialogOpen);
		assertNotNull(Game.field(CityScreen.class, "borderImage"));
		assertNotNull(Game.field(CityScreen.class, "questNames"));
		assertTrue(Game.dialog().startsWith("null\nWelcome to Block City!"));
		// the intro has one page: scrolling down past it closes it, then the next tip opens
		Game.keys(-2);
		Game.waitForDialog("Up and Down choose a building");
		Game.keys(FIRE);
		Game.waitForDialog("Buildings need the right neighbours");
		Game.closeCityDialogs();
		assertFalse(CityScreen.dialogOpen);
	}

	@Test
	public void b_slotMenuOpensOnlyUnlockedSlots() {
		Game.keys(-2);
		assertEquals(1, Game.cityInt("selectedSlot"));
		Game.keys(FIRE);
		// Slot 1 is still locked, so fire must leave the slot menu: phase stays 0 and no build
		// timer starts.
		Game.sleep(700);
		assertEquals(0, Game.cityInt("phase"));
		assertEquals(-1, Game.cityInt("buildTimer"));
		Game.keys(-1, FIRE);
		waitForCursor();
		assertEquals(1, Game.cityInt("selectedType"));
		// Canvas.updateCity gives type t a power of (t - 1) * 100 + random(t * 100). For type 1
		// that is 0 + random(100), so the power lies from 0 to 99.
		int power = Game.cityInt("selectedPower");
		assertTrue(power >= 0 && power < 100);
		assertTrue(Game.cityInt("selectedFrame") < 3);
	}

	@Test
	public void c_placesABuildingThenThrowsOneAway() {
		int power = Game.cityInt("selectedPower");
		Game.keys(FIRE);
		Game.waitFor("the slot menu", () -> {
			if (CityScreen.dialogOpen) {
				Game.keys(FIRE);
			}
			return Game.cityInt("phase") == 0 && Game.cityInt("slideTimer") < 0 && !CityScreen.dialogOpen;
		});
		assertEquals(power, CityScreen.getFunds());
		// Tile 12 is row 2, column 2, so its type sits at index 36.
		assertEquals(1, grid()[12 * 3]);
		int[] before = grid();
		Game.keys(FIRE);
		waitForCursor();
		// Three Lefts take the cursor off the grid to column -1. Dropping there must leave both
		// the funds and the tiles unchanged.
		Game.keys(LEFT, LEFT, LEFT);
		assertEquals(-1, Game.cityInt("cursorCol"));
		Game.keys(FIRE);
		Game.waitFor("the slot menu", () -> Game.cityInt("phase") == 0 && Game.cityInt("slideTimer") < 0);
		assertEquals(power, CityScreen.getFunds());
		assertArrayEquals(before, grid());
	}

	@Test
	public void d_neighbourRuleRefusesAShopWithoutAHouseNextDoor() throws Exception {
		synchronized (Game.canvas) {
			// Places a shop of power 150 directly, skipping the slot menu.
			CityScreen.beginPlacement(2, 150, 0);
		}
		waitForCursor();
		Game.keys(FIRE);
		Game.sleep(200);
		// The first drop has no house next to it, so nothing is fired.
		assertFalse((boolean) Game.field(CityScreen.class, "shooting"));
		Game.keys(RIGHT, FIRE);
		Game.waitFor("the slot menu", () -> {
			if (CityScreen.dialogOpen) {
				Game.keys(FIRE);
			}
			return Game.cityInt("phase") == 0 && Game.cityInt("slideTimer") < 0;
		});
		// One Right moves the shop to tile 13, beside the house on tile 12, where the drop is
		// accepted.
		assertEquals(2, grid()[13 * 3]);
		assertEquals(150, grid()[13 * 3 + 1]);
	}

	@Test
	public void e_restoresTheSavedCityAndNewCityEmptiesIt() throws Exception {
		int[] saved = grid();
		int funds = CityScreen.getFunds();
		Game.command("Back");
		Game.command("OK");
		Game.waitForDialog("Play");
		// Clearing the grid in memory means a matching grid on re-entry can only have come from
		// the saved record.
		synchronized (Game.canvas) {
			set("cityGrid", new int[75]);
		}
		Game.choose("Play");
		Game.waitFor("the city", () -> Game.canvasMode() == Canvas.CITY);
		assertArrayEquals(saved, grid());
		assertEquals(funds, CityScreen.getFunds());
		Game.command("Back");
		Game.choose("New city");
		Game.choose("Play");
		Game.waitFor("the city", () -> Game.canvasMode() == Canvas.CITY);
		assertArrayEquals(new int[75], grid());
		assertEquals(0, CityScreen.getFunds());
		// the hints were forgotten too: the intro shows again
		Game.waitForDialog("Welcome");
		Game.closeCityDialogs();
		Game.command("Back");
		Game.waitForDialog("Play");
	}

	@Test
	public void f_ranksTilesByTheirNeighbours() throws Exception {
		int[] grid = new int[75];
		grid[0 * 3] = 1; // house at row 0, column 0
		grid[2 * 3] = 2; // shop at row 0, column 2
		grid[6 * 3] = 1; // house at row 1, column 1
		grid[8 * 3] = 4; // tower at row 1, column 3
		grid[12 * 3] = 3; // office at row 2, column 2
		synchronized (Game.canvas) {
			set("cityGrid", grid);
			call("computeTileRanks");
		}
		int[] rank = (int[]) Game.field(CityScreen.class, "tileRank");
		assertEquals(2, rank[1]); // two houses and a shop
		assertEquals(3, rank[7]); // house, shop and office; the tower is ignored
		assertEquals(1, rank[5]); // a house
		assertEquals(1, rank[11]); // house and office: rank 2 needs a shop
		assertEquals(0, rank[3]); // shop and tower, no house
		assertEquals(3, Game.cityInt("maxRank"));
	}

	@Test
	public void g_levelTierSlotAndQuestFollowThePopulation() throws Exception {
		int[][] cases = { // population, level, tier, max slot, quest
				{ 74, 0, 0, -1, 0 }, { 75, 1, 0, -1, 1 }, { 249, 2, 0, -1, 1 }, { 250, 3, 1, -1, 1 }, { 600, 5, 1, -1, 2 },
				{ 800, 6, 2, -1, 2 }, { 1400, 8, 2, 0, 3 }, { 2200, 10, 3, 0, 4 }, { 4000, 12, 3, 1, 5 }, { 19000, 20, 3, 3, 9 } };
		for (int[] c : cases) {
			// Resets funds, animOffset, maxSlot and tier before each row, so every population is
			// checked from the same start and not from the previous row's result.
			synchronized (Game.canvas) {
				set("funds", c[0]);
				set("animOffset", 0);
				set("maxSlot", -1);
				set("tier", 0);
				call("recomputeLevel");
				assertArrayEquals("population " + c[0], c, new int[] { c[0], Game.cityInt("cityLevel"), Game.cityInt("tier"),
						Game.cityInt("maxSlot"), Game.cityInt("questStep") });
			}
		}
	}

	@Test
	public void h_languageReloadsTheTexts() {
		Object texts = Game.field(CityScreen.class, "menuTexts");
		Game.choose("Language");
		Game.waitForDialog("English");
		Game.keys(FIRE);
		Game.waitForDialog("Play");
		assertEquals(0, SaveStore.getSetting(2));
		// Choosing a language while the city is initialised calls CityScreen.reloadText, which
		// must replace the menu texts array.
		assertNotSame(texts, Game.field(CityScreen.class, "menuTexts"));
	}

	@Test
	public void i_cheatCodeUnlocksEverythingAndStopsSaving() throws Exception {
		Game.choose("Play");
		Game.waitFor("the city", () -> Game.canvasMode() == Canvas.CITY);
		Game.closeCityDialogs();
		byte[] saved = record();
		Game.type("62642882");
		// One extra digit after the first part must not enable the cheat; only the full sequence
		// does.
		Game.type("7");
		assertFalse(CityScreen.isCheatEnabled());
		Game.type("626428826");
		assertTrue(CityScreen.isCheatEnabled());
		assertEquals(3, Game.cityInt("tier"));
		assertEquals(3, Game.cityInt("maxSlot"));
		Game.build();
		// With the cheat on, building must leave the saved record byte for byte as it was.
		assertArrayEquals(saved, record());
	}
}
