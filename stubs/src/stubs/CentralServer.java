/*
 * Stand-in for the central RenbeZo HTTP server (and, through UdpRelay, the UDP relay), which
 * cannot be had. It is for local runs and tests only: it keeps users, computers, challenges,
 * tickets and shortcuts in memory, answers as server-contract.md describes, and prints the mail
 * the real server would send to stdout.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.CentralServer [-Dexec.args="8080 4183"]
 * Tests: CentralServer.start(httpPort, udpPort) ... close().
 */
package stubs;

import com.renbezo.udp.messages.ClientEcho;
import com.renbezo.udp.messages.ClientFind;
import com.renbezo.udp.messages.ServerEcho;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrador.common.Utils;
import com.valrador.common.Validators;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralServer implements Closeable {

	static final String BASE = "/PCopyServer/";
	/** A computer counts as online this long after its last echo (the client's SERVER_ECHO_TIMEOUT). */
	static final long ONLINE_PERIOD = 61000;
	static final int CHALLENGES_KEPT = 4;

	static class User {
		String name;
		String email;
		String key;
	}

	static class Computer {
		String uuid;
		String userName;
		String computerName = "";
		String internalIp = "";
		int udpPort;
		int tcpPort;
		InetSocketAddress address;
		long lastEcho;
		boolean session;
		long serverKey;
		List<String> peers = new ArrayList<String>();
		LinkedList<Long> challenges = new LinkedList<Long>();
	}

	static class Ticket {
		String uuid;
		String toUsername;
		String text;
	}

	static class Shortcut {
		String name;
		String uuid;
		String username;
		String path;
		String filename;
		byte[] bytes;
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Computer> computers = new HashMap<String, Computer>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, Shortcut> shortcuts = new HashMap<String, Shortcut>();
	private final Map<String, JSONObject> oauth2Responses = new HashMap<String, JSONObject>();
	private final SecureRandom random = new SecureRandom();

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final UdpRelay relay;

	private CentralServer(int httpPort, int udpPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext(BASE, this::handle);
		http.setExecutor(executor);
		try {
			relay = new UdpRelay(this, udpPort);
		} catch (IOException e) {
			http.stop(0);
			executor.shutdownNow();
			throw e;
		}
		http.start();
	}

	/** Starts the HTTP server on 127.0.0.1:httpPort under /PCopyServer/ and the UDP relay on 127.0.0.1:udpPort. */
	public static CentralServer start(int httpPort, int udpPort) throws IOException {
		return new CentralServer(httpPort, udpPort);
	}

	@Override
	public void close() {
		http.stop(0);
		executor.shutdownNow();
		relay.close();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 4183;
		CentralServer server = start(httpPort, udpPort);
		log("central server stand-in: http://127.0.0.1:" + httpPort + BASE + ", udp relay 127.0.0.1:" + udpPort);
		server.relay.join();
	}

	static void log(String s) {
		System.out.println("[stub] " + s);
	}

	private static void mail(String to, String subject, String text) {
		System.out.println("[stub] MAIL to: " + to + "\n[stub]   subject: " + subject + "\n[stub]   " + text.replace("\n", "\n[stub]   "));
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String endpoint = ex.getRequestURI().getPath().substring(BASE.length());
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			if (endpoint.equals("CheckPort")) {
				checkPort(ex, q);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				switch (endpoint) {
				case "Register": register(ex, q); break;
				case "Login": login(ex, q); break;
				case "ChangePassword": changePassword(ex, q); break;
				case "ForgotPassword": forgotPassword(ex, q); break;
				case "Invite": invite(ex, q); break;
				case "Find": find(ex, q); break;
				case "FindUuid": findUuid(ex, q); break;
				case "Verify": verify(ex, q); break;
				case "VersionGet": reply(ex, 404, "No version known for " + q.get("name")); break;
				case "TicketCreate": ticketCreate(ex, q); break;
				case "TicketGet": ticketGet(ex, q); break;
				case "ShortcutCreate": shortcutCreate(ex, q); break;
				case "ShortcutUpload": shortcutUpload(ex, q, body); break;
				case "ShortcutGet": shortcutGet(ex, q); break;
				case "Oauth2": oauth2(ex, q); break;
				case "Oauth2response": oauth2Response(ex, q); break;
				default: reply(ex, 404, "Unknown endpoint " + endpoint);
				}
			}
		} catch (IllegalArgumentException e) {
			reply(ex, 400, String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			reply(ex, 500, e.toString());
		} finally {
			ex.close();
		}
	}

	/**
	 * Decodes the query leniently: the client leaves uuids and keys unescaped, and
	 * FindR adds a bare "&<millis>". The first value of a name wins; missing names read as "".
	 */
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		if (rawQuery == null) return q;
		for (String part : rawQuery.split("&")) {
			int i = part.indexOf('=');
			String name = i < 0 ? part : part.substring(0, i);
			String value = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
			q.putIfAbsent(name, value);
		}
		return q;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text + "\n", "text/plain; charset=utf-8");
	}

	private static void reply(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, json.toString(), "application/json; charset=utf-8");
	}

	/** The Find and Ticket endpoints always answer HTTP 200 and carry their status in the JSON. */
	private static void replyStatus(HttpExchange ex, int status, String message) throws IOException {
		reply(ex, new JSONObject().put("status", status).put("message", message));
	}

	private static void send(HttpExchange ex, int code, String body, String contentType) throws IOException {
		log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String lower(String name) {
		return name.toLowerCase(Locale.ENGLISH);
	}

	private String randomName(Map<String, ?> taken) {
		String letters = "abcdefghijkmnpqrstuvwxyz23456789";
		String name;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
			name = sb.toString();
		} while (taken.containsKey(name));
		return name;
	}

	private Computer computer(String uuid) {
		if (Utils.isEmpty(uuid)) throw new IllegalArgumentException("Empty uuid");
		Computer c = computers.get(uuid);
		if (c == null) {
			c = new Computer();
			c.uuid = uuid;
			computers.put(uuid, c);
		}
		return c;
	}

	/** The computer of uuid if it has a valid session, and (when given) belongs to username. */
	private Computer session(String uuid, String username) {
		Computer c = computers.get(uuid);
		if (c == null || !c.session) return null;
		return Utils.isEmpty(username) || username.equalsIgnoreCase(c.userName) ? c : null;
	}

	private void openSession(Computer c, User u) {
		if (!c.session || !u.name.equals(c.userName)) c.serverKey = random.nextLong() & Long.MAX_VALUE;
		c.userName = u.name;
		c.session = true;
	}

	/** A new challenge for uuid; the last few stay valid for the echo key. */
	private long issueChallenge(Computer c) {
		long challenge = random.nextLong() & Long.MAX_VALUE;
		c.challenges.addFirst(challenge);
		while (c.challenges.size() > CHALLENGES_KEPT) c.challenges.removeLast();
		return challenge;
	}

	private boolean online(Computer c, long now) {
		return c != null && c.session && c.address != null && now - c.lastEcho < ONLINE_PERIOD;
	}

	private static String ip(Computer c) {
		return c.address == null ? "" : c.address.getAddress().getHostAddress();
	}

	private static String decodeBase64(String s) {
		return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+')), StandardCharsets.UTF_8);
	}

	private void register(HttpExchange ex, Map<String, String> q) throws IOException {
		String name = q.get("name"), key = q.get("key"), email = q.get("email");
		if (!Validators.isNameValid(name) || Utils.isEmpty(key) || !Validators.isEmailValid(email)) {
			reply(ex, 400, "Invalid name, key or email");
			return;
		}
		if (users.containsKey(lower(name))) {
			reply(ex, 409, "User exists");
			return;
		}
		Computer c = computer(q.get("uuid"));
		User u = new User();
		u.name = name;
		u.email = email;
		u.key = key;
		users.put(lower(name), u);
		openSession(c, u);
		reply(ex, 200, Long.toString(issueChallenge(c)));
	}

	/** The user named in the query when its key matches; otherwise answers 404 or 403 and gives null. */
	private User authenticate(HttpExchange ex, Map<String, String> q) throws IOException {
		User u = users.get(lower(q.get("name")));
		if (u == null) {
			reply(ex, 404, "Unknown user");
		} else if (!u.key.equals(q.get("key"))) {
			reply(ex, 403, "Wrong username or password");
			u = null;
		}
		return u;
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		User u = authenticate(ex, q);
		if (u == null) {
			return;
		}
		Computer c = computer(q.get("uuid"));
		openSession(c, u);
		reply(ex, 200, Long.toString(issueChallenge(c)));
	}

	private void changePassword(HttpExchange ex, Map<String, String> q) throws IOException {
		User u = authenticate(ex, q);
		if (u == null) {
			return;
		}
		if (Utils.isEmpty(q.get("newKey"))) {
			reply(ex, 400, "Empty new key");
			return;
		}
		Computer c = computer(q.get("uuid"));
		u.key = q.get("newKey");
		openSession(c, u);
		reply(ex, 200, Long.toString(issueChallenge(c)));
	}

	private void forgotPassword(HttpExchange ex, Map<String, String> q) throws IOException {
		User u = users.get(lower(q.get("name")));
		if (u == null) {
			reply(ex, 404, "Unknown user");
			return;
		}
		String password = randomName(new HashMap<String, Object>());
		u.key = Utils.encodePassword(u.name, password);
		mail(u.email, "Your RenbeZo password", "Hello " + u.name + ",\nyour new password is: " + password);
		reply(ex, 200, "Mail sent");
	}

	private void invite(HttpExchange ex, Map<String, String> q) throws IOException {
		Computer c = session(q.get("uuid"), null);
		if (c == null) {
			reply(ex, 403, "Not authorized");
			return;
		}
		String email = q.get("email");
		if (!Validators.isEmailValid(email)) {
			reply(ex, 400, "Invalid email");
			return;
		}
		mail(email, c.userName + " invites you to RenbeZo", c.userName + " would like to share files with you. Install RenbeZo and add " + c.userName + " as a friend.");
		reply(ex, 200, "Invitation sent");
	}

	private void checkPort(HttpExchange ex, Map<String, String> q) throws IOException {
		int port = Integer.parseInt(q.get("port"));
		InetSocketAddress target;
		synchronized (this) {
			Computer c = computers.get(q.get("uuid"));
			if (c == null || c.address == null) {
				reply(ex, 404, "Computer not found");
				return;
			}
			target = new InetSocketAddress(c.address.getAddress(), port);
		}
		String text;
		try (Socket socket = new Socket()) {
			socket.connect(target, 2000);
			text = "Port " + port + " on " + target.getAddress().getHostAddress() + " is open";
		} catch (IOException e) {
			text = "Port " + port + " on " + target.getAddress().getHostAddress() + " is closed (" + e.getMessage() + ")";
		}
		reply(ex, 200, text);
	}

	private void find(HttpExchange ex, Map<String, String> q) throws IOException {
		if (session(q.get("uuid"), null) == null) {
			replyStatus(ex, 403, "Not authorized");
			return;
		}
		String what = q.get("what").trim();
		if (what.isEmpty()) {
			replyStatus(ex, 400, "Nothing to find");
			return;
		}
		JSONArray content = new JSONArray();
		for (Computer c : computers.values()) {
			User u = c.userName == null ? null : users.get(lower(c.userName));
			if (u == null || c.address == null || !(what.equalsIgnoreCase(u.name) || what.equalsIgnoreCase(u.email))) continue;
			content.put(new JSONObject()
					.put("userName", u.name)
					.put("computerName", c.computerName)
					.put("email", u.email)
					.put("ip", ip(c))
					.put("uuid", c.uuid)
					.put("listeningPort", c.tcpPort)
					.put("udpPort", c.udpPort));
		}
		reply(ex, new JSONObject().put("status", 200).put("content", content).put("message", content.length() + " found"));
	}

	private void findUuid(HttpExchange ex, Map<String, String> q) throws IOException {
		if (session(q.get("uuid"), null) == null) {
			reply(ex, 403, "Not authorized");
			return;
		}
		Computer c = computers.get(q.get("uuidToFind"));
		String user = q.get("userToFind");
		if (c == null || c.address == null || c.userName == null || (!Utils.isEmpty(user) && !user.equalsIgnoreCase(c.userName))) {
			reply(ex, 404, "Peer not found");
			return;
		}
		reply(ex, 200, ip(c) + "\n" + c.tcpPort + "\n" + c.computerName);
	}

	/** The sender signed sha1hex(senderUuid + receiverUuid + senderUserName + senderKey). */
	private void verify(HttpExchange ex, Map<String, String> q) throws IOException {
		String myUuid = q.get("myuuid"), uuid = q.get("uuid"), name = q.get("name");
		if (session(myUuid, null) == null) {
			reply(ex, 403, "Not authorized");
			return;
		}
		User u = users.get(lower(name));
		if (u == null) {
			reply(ex, 404, "Unknown user");
			return;
		}
		Computer c = computers.get(uuid);
		boolean ok = (c == null || c.userName == null || c.userName.equals(u.name))
				&& Utils.makeEncodedDigest(uuid + myUuid + name + u.key).equals(q.get("sig"));
		reply(ex, ok ? 200 : 403, ok ? "Verified" : "Signature does not match");
	}

	private void ticketCreate(HttpExchange ex, Map<String, String> q) throws IOException {
		Computer c = session(q.get("uuid"), q.get("username"));
		if (c == null) {
			replyStatus(ex, 403, "Not authorized");
			return;
		}
		String to = q.get("toUsername");
		if (Utils.isEmpty(to)) {
			replyStatus(ex, 400, "No recipient");
			return;
		}
		Ticket t = new Ticket();
		t.uuid = c.uuid;
		t.toUsername = to;
		t.text = decodeBase64(q.get("text"));
		String name = randomName(tickets);
		tickets.put(name, t);
		if (Boolean.parseBoolean(q.get("sendEmail")))
			mail(to, c.userName + " sends you files", (t.text.isEmpty() ? "" : t.text + "\n") + "Enter this code in RenbeZo to receive them: " + name);
		reply(ex, new JSONObject().put("status", 200).put("content", new JSONObject().put("name", name)));
	}

	private void ticketGet(HttpExchange ex, Map<String, String> q) throws IOException {
		if (session(q.get("uuid"), q.get("username")) == null) {
			replyStatus(ex, 403, "Not authorized");
			return;
		}
		Ticket t = tickets.get(q.get("name").trim());
		if (t == null) {
			replyStatus(ex, 404, "Unknown code");
			return;
		}
		Computer c = computers.get(t.uuid);
		reply(ex, new JSONObject().put("status", 200).put("content", new JSONObject()
				.put("userName", c.userName)
				.put("uuid", c.uuid)
				.put("computerName", c.computerName)
				.put("ip", ip(c))
				.put("internalIp", c.internalIp)
				.put("port", c.tcpPort)));
	}

	private void shortcutCreate(HttpExchange ex, Map<String, String> q) throws IOException {
		Computer c = session(q.get("uuid"), q.get("username"));
		if (c == null) {
			reply(ex, 403, "Not authorized");
			return;
		}
		Shortcut s = new Shortcut();
		s.name = randomName(shortcuts);
		s.uuid = c.uuid;
		s.username = c.userName;
		s.path = decodeBase64(q.get("path64"));
		s.filename = decodeBase64(q.get("filename64"));
		if (s.path.isEmpty()) {
			reply(ex, 400, "Empty path");
			return;
		}
		shortcuts.put(s.name, s);
		reply(ex, new JSONObject().put("name", s.name));
	}

	private void shortcutUpload(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
		Computer c = session(q.get("uuid"), q.get("username"));
		Shortcut s = shortcuts.get(q.get("shortcut"));
		if (c == null || (s != null && !s.uuid.equals(c.uuid))) {
			reply(ex, 403, "Not authorized");
			return;
		}
		if (s == null || !ex.getRequestMethod().equals("POST")) {
			reply(ex, 404, "Unknown shortcut");
			return;
		}
		s.bytes = body;
		log("stored " + body.length + " bytes for shortcut " + s.name + " (" + s.filename + ")");
		reply(ex, 200, "Stored " + body.length + " bytes");
	}

	private void shortcutGet(HttpExchange ex, Map<String, String> q) throws IOException {
		if (session(q.get("uuid"), q.get("username")) == null) {
			reply(ex, 403, "Not authorized");
			return;
		}
		Shortcut s = shortcuts.get(q.get("name"));
		if (s == null) {
			reply(ex, 404, "Unknown shortcut");
			return;
		}
		reply(ex, new JSONObject()
				.put("name", s.name)
				.put("uuid", s.uuid)
				.put("username", s.username)
				.put("path", s.path)
				.put("filename", s.filename)
				.put("gcm", false));
	}

	/**
	 * Sign-in page in place of the OAuth provider: the e-mail given becomes (or finds) the account,
	 * whose name, key and a new challenge Oauth2response then hands to the waiting uuid.
	 */
	private void oauth2(HttpExchange ex, Map<String, String> q) throws IOException {
		String uuid = q.get("uuid");
		if (Utils.isEmpty(uuid)) {
			reply(ex, 400, "Empty uuid");
			return;
		}
		String email = q.get("email").trim();
		String message;
		if (q.containsKey("deny")) {
			oauth2Responses.put(uuid, new JSONObject().put("error", "Access denied by the user"));
			message = "Sign-in cancelled. You can close this window.";
		} else if (Validators.isEmailValid(email)) {
			User u = users.get(lower(email));
			if (u == null) {
				u = new User();
				u.name = email;
				u.email = email;
				byte[] key = new byte[20];
				random.nextBytes(key);
				u.key = Utils.makeEncodedDigest(email + Base64.getEncoder().encodeToString(key));
				users.put(lower(email), u);
			}
			oauth2Responses.put(uuid, new JSONObject()
					.put("name", u.name)
					.put("key", u.key)
					.put("challenge", issueChallenge(computer(uuid))));
			message = "Signed in as " + html(u.name) + ". You can close this window.";
		} else {
			message = (email.isEmpty() ? "" : "Not a valid e-mail address.<br>")
					+ "<form action=\"Oauth2\" method=\"get\">"
					+ "<input type=\"hidden\" name=\"uuid\" value=\"" + html(uuid) + "\">"
					+ "<input type=\"hidden\" name=\"provider\" value=\"" + html(q.get("provider")) + "\">"
					+ "E-mail: <input type=\"email\" name=\"email\" autofocus> "
					+ "<input type=\"submit\" value=\"Sign in\"> <input type=\"submit\" name=\"deny\" value=\"Cancel\">"
					+ "</form>";
		}
		send(ex, 200, "<!DOCTYPE html><html><head><title>RenbeZo sign-in (stand-in)</title></head><body>"
				+ "<h3>RenbeZo sign-in (local stand-in)</h3>" + message + "</body></html>", "text/html; charset=utf-8");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void oauth2Response(HttpExchange ex, Map<String, String> q) throws IOException {
		JSONObject json = oauth2Responses.remove(q.get("uuid"));
		if (json == null) {
			log("GET " + ex.getRequestURI() + " -> 204");
			ex.sendResponseHeaders(204, -1);
			return;
		}
		reply(ex, json);
	}

	// ---------------------------------------------------------------- UDP (called by UdpRelay)

	/**
	 * Records what the echo tells about the computer and computes the answer. The minimal echo
	 * (no user name) only refreshes address and udp port; a full echo also carries the tcp port,
	 * computer name, key and the peers whose online state goes into connectedPeers.
	 */
	synchronized ServerEcho echo(ClientEcho echo, InetSocketAddress from) {
		if (Utils.isEmpty(echo.uuid)) return null;
		long now = System.currentTimeMillis();
		Computer c = computer(echo.uuid);
		c.address = from;
		c.lastEcho = now;
		c.internalIp = echo.internalIp;
		c.udpPort = echo.udpPort;
		boolean ok;
		if (Utils.isEmpty(echo.userName)) {
			ok = c.session;
		} else {
			c.tcpPort = echo.tcpPort;
			c.computerName = echo.computer;
			c.peers = new ArrayList<String>(echo.peers);
			User u = users.get(lower(echo.userName));
			if (Utils.isEmpty(echo.key)) {
				ok = c.session && u != null && u.name.equals(c.userName);
			} else {
				ok = false;
				if (u != null)
					for (long challenge : c.challenges)
						ok |= Utils.makeEncodedDigest(challenge + u.key).equals(echo.key);
				if (ok) openSession(c, u);
				else c.session = false;
			}
		}
		ServerEcho reply = new ServerEcho();
		reply.code = ok ? 200 : 0;
		reply.remoteIp = from.getAddress().getHostAddress();
		reply.challenge = issueChallenge(c);
		if (ok) {
			reply.serverKey = c.serverKey;
			for (int i = 0; i < c.peers.size() && i < 32; i++)
				if (online(computers.get(c.peers.get(i)), now)) reply.connectedPeers |= 1 << i;
		}
		log("echo " + c.uuid + " " + (Utils.isEmpty(echo.userName) ? "(minimal)" : echo.userName) + " from " + from + " -> code " + reply.code + ", peers mask " + Integer.toBinaryString(reply.connectedPeers));
		return reply;
	}

	/** The observed address of the computer looked for, or null if it never echoed. */
	synchronized InetSocketAddress find(ClientFind find) {
		Computer c = computers.get(find.findUuid);
		return Utils.isEmpty(find.uuid) || c == null ? null : c.address;
	}
}
