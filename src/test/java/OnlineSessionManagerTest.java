/*
 * Runs the online leaderboard flows end to end: the LeaderboardServer script runs as a child java
 * process on a free loopback port, and the game's HTTPS goes through it as a proxy, with its
 * keystore trusted. Tests run in name order and share state: a creates the alice account, each UI
 * test starts from the menu the one before it left, and e stops the server. f and g skip the menus
 * and drive new OnlineSessionManager objects directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online leaderboard against the stand-in server, one flow after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineSessionManagerTest {
	static Process server;
	static BufferedReader console;
	static int population;

	@BeforeClass
	public static void boot() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, and closing the socket frees it for the
		// server process.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The source launcher runs the single file, and the merged error stream lets console read
		// everything it prints.
		server = new ProcessBuilder("java", "stubs/LeaderboardServer.java", "" + port).redirectErrorStream(true).start();
		console = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server's first line, which it prints only after its proxy socket is
		// bound, so the proxy settings below point at a live port.
		assertTrue(console.readLine().contains("listening"));
		// These are set before Game.boot, so the game's HTTPS connections in this JVM tunnel
		// through the server's port and accept the certificate in the keystore.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + port);
		System.setProperty("javax.net.ssl.trustStore", "target/leaderboard.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Game.boot();
		// The city's population is later expected at the top of both the local and the online City
		// table; Back leaves the city and OK dismisses the rank dialog, leaving the main menu.
		population = Game.build();
		Game.command("Back");
		Game.command("OK");
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static void openOnline() {
		Game.choose("High scores");
		Game.choose("Online scores");
	}

	static void logIn(String name, String pin) {
		Game.choose("Log in");
		Game.waitForDialog("the PIN you received");
		Game.command("OK");
		Game.waitForDialog("Your name");
		// The name field is emptied first because type only appends keys to whatever the field
		// already holds.
		SaveStore.setInputText(0, "");
		Game.type(name);
		Game.command("OK");
		Game.waitForDialog("PIN");
		Game.type(pin);
		Game.command("OK");
	}

	@Test
	public void a_registersLogsInAndSeesTheTables() throws Exception {
		openOnline();
		Game.waitForDialog("Register or log in");
		Game.command("OK");
		Game.choose("Register");
		Game.command("OK");
		Game.waitForDialog("Choose a name");
		Game.type("alice");
		Game.command("OK");
		Game.waitForDialog("Phone number");
		// The assertion shows the phone field turning the typed 'x' into a leading '+'.
		Game.type("x4412345");
		assertTrue(Game.dialog().endsWith("[+4412345]"));
		Game.command("OK");
		Game.waitForDialog("Account alice created");
		// The server prints the new PIN as the line after "listening", and the greedy pattern
		// strips everything up to the last ": ".
		String pin = console.readLine().replaceAll(".*: ", "");
		Game.command("OK");
		logIn("alice", pin);
		Game.waitForDialog("Top chips");
		assertEquals("High scores\nCity\nTop chips\nMy profile", Game.dialog());
		Game.choose("City");
		Game.waitForDialog("Your rank: 1 of 1");
		// The online row puts the name and the score on separate lines.
		assertTrue(Game.dialog(), Game.dialog().startsWith("City\n1. alice:\n" + population + "\n"));
		// Next pages from the City table to the chips table, where alice has 0, then to the
		// profile.
		Game.command("Next");
		Game.waitForDialog("1. alice: 0");
		Game.command("Next");
		Game.waitForDialog("Name: alice");
		Game.command("Back");
		Game.command("Back");
		Game.waitForDialog("Forget account (alice)");
	}

	@Test
	public void b_showsTheLocalScores() {
		// Starts from the high scores menu that a left open.
		Game.choose("Local scores");
		Game.waitForDialog("Total chips: 0");
		assertTrue(Game.dialog(), Game.dialog().startsWith("City\n1.  " + population + "\n2.  0\n3.  0\n"));
		Game.command("Back");
	}

	@Test
	public void c_forgetsTheAccount() {
		Game.choose("Forget account (alice)");
		Game.waitForDialog("Forget the account");
		Game.command("OK");
		Game.waitForDialog("Info");
		assertEquals("High scores\nLocal scores\nOnline scores\nInfo", Game.dialog());
	}

	@Test
	public void d_showsTheServersMessageForAWrongPin() {
		// OK dismisses the "Register or log in" notice shown before the log-in choices.
		Game.choose("Online scores");
		Game.command("OK");
		logIn("alice", "0");
		Game.waitForDialog("Wrong name or PIN.");
		// The game shows its own failure text followed by the server's message.
		assertTrue(Game.dialog().startsWith("Error\nThe request failed."));
		Game.command("Back");
	}

	@Test
	public void e_showsTheNetworkErrorWithTheServerStopped() throws Exception {
		// With the process gone and waited for, the proxy port refuses connections, while the
		// proxy settings still point at it.
		server.destroy();
		server.waitFor();
		Game.choose("Online scores");
		Game.command("OK");
		logIn("alice", "1234");
		Game.waitForDialog("No connection to the server.");
		Game.command("Back");
		Game.command("Back");
		Game.waitForDialog("Play");
	}

	static Object get(Object osm, String name) {
		return Game.field(OnlineSessionManager.class, osm, name);
	}

	static void set(Object osm, String name, Object value) {
		Game.set(OnlineSessionManager.class, osm, name, value);
	}

	/**
	 * Each new manager loads its state from the record stores, which is how g checks persistence.
	 */
	static OnlineSessionManager newSession() {
		OnlineSessionManager osm = new OnlineSessionManager();
		osm.init((GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet(), Game.canvas, Game.canvas);
		return osm;
	}

	@Test
	public void f_readsTheTableColumnByColumn() throws Exception {
		// Room for two tables of four rows and three columns, while the answer holds five rows;
		// the fifth, the player's own rank 7, has no row left, and the unknown "other" column is
		// skipped.
		OnlineSessionManager osm = newSession();
		set(osm, "scoreRows", new String[2][4][3]);
		set(osm, "lastResponse", JsonNode.parse("{\"T-0\":{\"cols\":3,\"rows\":5,\"users\":9,\"userrank\":7,\"table\":["
				+ "{\"rank\":[1,2,3,4,7]},{\"user\":[\"a\",\"b\",\"c\",\"d\",\"me\"]},{\"other\":[0]},{\"T-0-C-0\":[90,80,70,60,10]}]}}"));
		Method parseTable = OnlineSessionManager.class.getDeclaredMethod("parseTable", int.class);
		parseTable.setAccessible(true);
		assertEquals(0, parseTable.invoke(osm, 0));
		String[][] rows = ((String[][][]) get(osm, "scoreRows"))[0];
		assertEquals("[[1, a, 90], [2, b, 80], [3, c, 70], [4, d, 60]]", java.util.Arrays.deepToString(rows));
		int[] stats = ((int[][]) get(osm, "leaderboardStats"))[0];
		assertEquals(9, stats[2]);
		assertEquals(7, stats[3]);
		// the chip leaders are missing from this answer
		assertEquals(10005, parseTable.invoke(osm, 1));
	}

	@Test
	public void g_ranksLocalScoresAndAddsChips() throws Exception {
		// Deleting the store gives a fresh start.
		RecordStore.deleteRecordStore("ml");
		OnlineSessionManager osm = newSession();
		assertEquals(1, osm.submitScore(0, new int[] { 50 }));
		assertEquals(2, osm.submitScore(0, new int[] { 30 }));
		assertEquals(3, osm.submitScore(0, new int[] { 30 }));
		// A score of 10 is not better than the third row, so it gets rank 4.
		assertEquals(4, osm.submitScore(0, new int[] { 10 }));
		// Table -1 adds chips rather than ranking a score, and only the four table 0 results count
		// as games played, so the new manager reads 7 + 5 = 12 chips and 4 games.
		assertEquals(1, osm.submitScore(-1, new int[] { 7 }));
		osm.submitScore(-1, new int[] { 5 });
		OnlineSessionManager restarted = newSession();
		assertEquals(12, get(restarted, "totalChips"));
		assertEquals(4, get(restarted, "gamesPlayed"));
		int[][][] scores = (int[][][]) get(restarted, "scores");
		assertEquals("[50, 30, 30]", java.util.Arrays.toString(new int[] { scores[0][0][0], scores[0][1][0], scores[0][2][0] }));
	}

	@Test
	public void h_cancelsARequestAndGivesUpAfter90Seconds() throws Exception {
		// The socket is bound but never accepts or answers, so the log-in request stays on "Please
		// wait...".
		try (ServerSocket silent = new ServerSocket(0)) {
			// Changes the proxy for the whole JVM, and with it every later request in this class.
			System.setProperty("https.proxyPort", "" + silent.getLocalPort());
			for (int i = 0; i < 2; i++) {
				openOnline();
				Game.command("OK");
				logIn("alice", "1234");
				Game.waitForDialog("Please wait...");
				if (i == 0) {
					// The first round cancels the request, and the second round leaves it waiting.
					Game.command("Cancel");
					Game.waitForDialog("Info");
					Game.command("Back");
				}
			}
			// Drives the online screen directly, with 90001 ms passed, one millisecond more than
			// the 90 seconds named by the test, so the screen treats the wait as over.
			Screen online = ((Screen[]) Game.field(Canvas.class, Game.canvas, "screens"))[Canvas.ONLINE];
			// Holding the canvas lock keeps this call from running alongside other code that
			// synchronizes on the canvas.
			synchronized (Game.canvas) {
				online.handleInput(90001, 90001);
			}
			Game.waitForDialog("Error\nThe request failed.");
		}
	}
}
