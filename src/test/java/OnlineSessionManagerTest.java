import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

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
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("java", "stubs/LeaderboardServer.java", "" + port).redirectErrorStream(true).start();
		console = new BufferedReader(new InputStreamReader(server.getInputStream()));
		assertTrue(console.readLine().contains("listening"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Game.boot();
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
		Game.type("x4412345");
		assertTrue(Game.dialog().endsWith("[+4412345]"));
		Game.command("OK");
		Game.waitForDialog("Account alice created");
		String pin = console.readLine().replaceAll(".*: ", "");
		Game.command("OK");
		logIn("alice", pin);
		Game.waitForDialog("Top chips");
		assertEquals("High scores\nCity\nTop chips\nMy profile", Game.dialog());
		Game.choose("City");
		Game.waitForDialog("Your rank: 1 of 1");
		assertTrue(Game.dialog(), Game.dialog().startsWith("City\n1. alice:\n" + population + "\n"));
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
		Game.choose("Online scores");
		Game.command("OK");
		logIn("alice", "0");
		Game.waitForDialog("Wrong name or PIN.");
		assertTrue(Game.dialog().startsWith("Error\nThe request failed."));
		Game.command("Back");
	}

	@Test
	public void e_showsTheNetworkErrorWithTheServerStopped() throws Exception {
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
}
