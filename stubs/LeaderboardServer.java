/*
 * Stand-in for the game's online leaderboard server, which cannot be had. It serves the four
 * calls OnlineSessionManager makes (/services/createAccount, login, reportStats, getLeaderBoard)
 * from the form fields the game posts, and keeps accounts, tokens, best scores and chips in
 * memory only. A new account's PIN is printed here, standing in for the text message.
 *
 * Run: java stubs/LeaderboardServer.java [port] [keystore]   (default 8080, target/leaderboard.p12)
 * The game reaches it over HTTPS through -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT: the
 * port answers CONNECT and joins the socket to a TLS server whose certificate for api.example
 * keytool makes once in the keystore (password changeit). The game trusts it through
 * -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeaderboardServer {
	static class Account {
		String name;
		String pin;
		int chips;
		/** Best row per table: the column values, ranked by the first. */
		Map<String, long[]> best = new HashMap<>();
	}

	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, Account> tokens = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	/** One cell of the reported data: {"T-0-C-1":[123]}. */
	static final Pattern CELL = Pattern.compile("\"(T-\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(new File(args.length > 1 ? args[1] : "target/leaderboard.p12"))));
		server.createContext("/services/", LeaderboardServer::handle);
		server.start();
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Leaderboard stand-in listening on 127.0.0.1:" + port);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
		}
	}

	/** Makes the key and certificate for api.example with keytool when the keystore is missing. */
	static SSLContext tls(File keystore) throws Exception {
		char[] password = "changeit".toCharArray();
		if (!keystore.exists()) {
			keystore.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api.example",
					"-keyalg", "RSA", "-dname", "CN=api.example", "-ext", "SAN=dns:api.example", "-validity", "3650",
					"-keystore", keystore.getPath(), "-storepass", new String(password))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + keystore);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	/** Answers the game's CONNECT api.example:443 and passes the bytes both ways to the TLS server. */
	static void tunnel(Socket client, int tlsPort) {
		try (Socket game = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
			InputStream in = game.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b == -1) {
					return;
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				return;
			}
			game.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread replies = new Thread(() -> {
				try {
					server.getInputStream().transferTo(game.getOutputStream());
				} catch (IOException closed) {
				}
			});
			replies.start();
			in.transferTo(server.getOutputStream());
			server.shutdownOutput();
			replies.join();
		} catch (IOException | InterruptedException closed) {
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String call = exchange.getRequestURI().getPath().substring("/services/".length());
		String reply;
		synchronized (accounts) {
			reply = answer(call, form);
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String answer(String call, Map<String, String> form) {
		String name = form.getOrDefault("un", "");
		switch (call) {
			case "createAccount":
				if (name.isEmpty() || accounts.containsKey(name)) {
					return error(300, "The name " + name + " is taken or empty.");
				}
				Account account = new Account();
				account.name = name;
				account.pin = String.valueOf(1000 + random.nextInt(9000));
				accounts.put(name, account);
				System.out.println("PIN for " + name + " (phone " + form.get("fph") + "): " + account.pin);
				return "{\"retc\":0}";
			case "login":
				Account user = accounts.get(name);
				if (user == null || !user.pin.equals(form.get("pin"))) {
					return error(100, "Wrong name or PIN.");
				}
				String token = Long.toHexString(random.nextLong());
				tokens.put(token, user);
				return "{\"retc\":0,\"tok\":\"" + token + "\"}";
			case "reportStats":
			case "getLeaderBoard":
				Account me = tokens.get(form.get("tok"));
				if (me == null) {
					return error(100, "Please log in again.");
				}
				return call.equals("reportStats") ? report(me, form) : leaderBoard(me, form);
			default:
				return error(400, "Unknown call " + call + ".");
		}
	}

	static String error(int code, String message) {
		return "{\"retc\":" + code + ",\"msg\":" + quote(message) + "}";
	}

	static String report(Account me, Map<String, String> form) {
		me.chips += Integer.parseInt(form.getOrDefault("chips", "0"));
		Map<String, long[]> rows = new HashMap<>();
		Matcher cell = CELL.matcher(form.getOrDefault("data", ""));
		while (cell.find()) {
			int column = Integer.parseInt(cell.group(2));
			long[] row = rows.computeIfAbsent(cell.group(1), k -> new long[0]);
			if (row.length <= column) {
				row = java.util.Arrays.copyOf(row, column + 1);
				rows.put(cell.group(1), row);
			}
			row[column] = Long.parseLong(cell.group(3));
		}
		for (Map.Entry<String, long[]> row : rows.entrySet()) {
			long[] old = me.best.get(row.getKey());
			if (old == null || row.getValue()[0] > old[0]) {
				me.best.put(row.getKey(), row.getValue());
			}
		}
		return "{\"retc\":0}";
	}

	static String leaderBoard(Account me, Map<String, String> form) {
		int top = Integer.parseInt(form.getOrDefault("maxtop", "3"));
		StringBuilder json = new StringBuilder("{\"retc\":0");
		int allChips = 0;
		List<Account> chipLeaders = new ArrayList<>(accounts.values());
		for (Account a : chipLeaders) {
			allChips += a.chips;
		}
		chipLeaders.sort((a, b) -> b.chips - a.chips);
		String hot = chipLeaders.isEmpty() ? "" : "Most chips: " + chipLeaders.get(0).name;
		for (String table : form.getOrDefault("table", "").split(",")) {
			List<Account> ranked = new ArrayList<>();
			int columns = 1;
			for (Account a : accounts.values()) {
				if (a.best.containsKey(table)) {
					ranked.add(a);
					columns = Math.max(columns, a.best.get(table).length);
				}
			}
			ranked.sort((a, b) -> Long.compare(b.best.get(table)[0], a.best.get(table)[0]));
			List<String> names = new ArrayList<>();
			for (int i = 0; i < columns; i++) {
				names.add(table + "-C-" + i);
			}
			json.append(',').append(quote(table)).append(':')
					.append(table(ranked, me, top, names, (a, column) -> String.valueOf(a.best.get(table)[column])));
		}
		json.append(",\"chipsleaders\":").append(table(chipLeaders, me, top, List.of("chips"), (a, column) -> String.valueOf(a.chips)));
		json.append(",\"chips\":").append(me.chips).append(",\"gchips\":").append(allChips);
		return json.append(",\"hotc\":").append(quote(hot)).append('}').toString();
	}

	interface Cell {
		String value(Account account, int column);
	}

	/**
	 * A table as the game reads it, one column at a time: the top rows, and the player's own row
	 * below them when it is not among them.
	 */
	static String table(List<Account> ranked, Account me, int top, List<String> columns, Cell cell) {
		int myRank = ranked.indexOf(me) + 1;
		List<Integer> shown = new ArrayList<>();
		for (int i = 0; i < ranked.size() && i < top; i++) {
			shown.add(i);
		}
		if (myRank > top) {
			shown.add(myRank - 1);
		}
		StringBuilder rank = new StringBuilder();
		StringBuilder user = new StringBuilder();
		StringBuilder[] values = new StringBuilder[columns.size()];
		for (int c = 0; c < values.length; c++) {
			values[c] = new StringBuilder();
		}
		for (int i : shown) {
			String comma = rank.length() > 0 ? "," : "";
			rank.append(comma).append(i + 1);
			user.append(comma).append(quote(ranked.get(i).name));
			for (int c = 0; c < values.length; c++) {
				values[c].append(comma).append(cell.value(ranked.get(i), c));
			}
		}
		StringBuilder json = new StringBuilder("{\"cols\":").append(columns.size() + 2).append(",\"rows\":").append(shown.size())
				.append(",\"users\":").append(ranked.size()).append(",\"userrank\":").append(myRank)
				.append(",\"table\":[{\"rank\":[").append(rank).append("]},{\"user\":[").append(user).append("]}");
		for (int c = 0; c < values.length; c++) {
			json.append(",{").append(quote(columns.get(c))).append(":[").append(values[c]).append("]}");
		}
		return json.append("]}").toString();
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
