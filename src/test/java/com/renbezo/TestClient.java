package com.renbezo;

import com.renbezo.ui.light.Main;
import com.valrador.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A client started as a user starts it: the main class in a JVM of its own, with its own home (the
 * working directory, which holds .renbezo), LISTENING_PORT and SHARED_DIRECTORY, pointed at the
 * stand-in servers by -DSERVER_IP=localhost. The account is registered on the stand-in first.
 */
public class TestClient implements Closeable {
	public static final String SERVER = "http://localhost:8080/PCopyServer/";
	public static final int RELAY_PORT = 4190;

	public final File home;
	public final File shared;
	public final int port;
	/**
	 * A fresh UUID for each client; the constructor registers it when user is not null.
	 */
	public final String uuid = UUID.randomUUID().toString();
	public final String user;
	private final Process process;
	private int steps;

	/** user null: the first launch, no properties and no account */
	public TestClient(File home, int port, String user, String... props) throws IOException {
		this(Main.class, home, port, user, props);
	}

	/** main: Main, or TestAgent for a client that runs steps (see run) */
	public TestClient(Class<?> main, File home, int port, String user, String... props) throws IOException {
		this.home = home;
		this.port = port;
		this.user = user;
		this.shared = new File(home, "shared");
		shared.mkdirs();
		if (user != null) account(home, uuid, user);
		// Uses Surefire's test class path when it is set, so that the child JVM also finds test
		// classes such as TestAgent.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Duser.home=" + home, "-DSERVER_IP=localhost", "-DSERVER_UDP_PORT=" + RELAY_PORT,
				"-DLISTENING_PORT=" + port, "-DSHARED_DIRECTORY=" + shared));
		for (String prop : props) cmd.add("-D" + prop);
		cmd.add(main.getName());
		// Standard output and error both go to home/out.log, which log() and run() read.
		process = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "out.log")).start();
		// Returns only once the client's loopback GET /SHOW answers 200; otherwise throws
		// AssertionError after 30 s.
		waitFor(() -> get("/SHOW") == 200, 30000, "loopback interface on " + port);
	}

	/** Registers user (password "secret") on the stand-in and names the account in home's properties.xml. */
	static void account(File home, String uuid, String user) throws IOException {
		String key = Utils.encodePassword(user, "secret");
		http("GET", SERVER + "Register?uuid=" + uuid + "&name=" + user + "&key=" + key + "&email=" + user + "&verify=true", null);
		Properties p = new Properties();
		p.setProperty("UUID", uuid);
		p.setProperty("USER_NAME", user);
		p.setProperty("USER_KEY", key);
		// The computer name is the home folder's name, e.g. "alice" for dir/alice.
		p.setProperty("COMPUTER_NAME", home.getName());
		new File(home, ".renbezo").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(home, ".renbezo/properties.xml"))) {
			p.storeToXML(out, "");
		}
	}

	/**
	 * Starts the program in this JVM as the main class does (one client per JVM: its parts are
	 * singletons), with home as its data folder and home/shared as SHARED_DIRECTORY; user null: no
	 * account. Returns when its main window shows.
	 */
	public static void startHere(File home, int port, String user) throws Exception {
		new File(home, "shared").mkdirs();
		if (user != null) account(home, UUID.randomUUID().toString(), user);
		// These are properties of this whole JVM, so a second startHere would overwrite the first
		// client's settings.
		System.setProperty("user.dir", home.getPath());
		System.setProperty("user.home", home.getPath());
		System.setProperty("SERVER_IP", "localhost");
		System.setProperty("SERVER_UDP_PORT", String.valueOf(RELAY_PORT));
		System.setProperty("LISTENING_PORT", String.valueOf(port));
		System.setProperty("SHARED_DIRECTORY", new File(home, "shared").getPath());
		Main.main(new String[0]);
		waitFor(() -> Gui.mainFrame() != null, 30000, "main window");
	}

	public int get(String path) {
		try {
			return http("GET", "http://127.0.0.1:" + port + path, null).status;
		} catch (IOException e) {
			// -1 for any I/O failure, such as a refused connection while the client starts, so
			// that waitFor keeps polling.
			return -1;
		}
	}

	/** Runs steps.step(args), a static method taking String..., in this client (started with TestAgent); returns when it ends. */
	public void run(Class<?> steps, String step, String... args) throws IOException {
		// Step numbers start at 1 and rise with each call, so a reply to an earlier step is never
		// taken for this one.
		int n = ++this.steps;
		OutputStream in = process.getOutputStream();
		// Arguments are joined by single spaces to match TestAgent's split, so an argument with a
		// space would be cut in two.
		in.write((n + " " + steps.getName() + " " + step + " " + String.join(" ", args) + "\n").getBytes(StandardCharsets.UTF_8));
		in.flush();
		// The "\n" after "done n" and the space after "failed n" keep step 1 from matching the
		// replies of step 12.
		waitFor(() -> log().contains("done " + n + "\n") || log().contains("failed " + n + " "), 60000, step);
		String log = log();
		int failed = log.indexOf("failed " + n + " ");
		// The error message runs from "failed n" to the end of the log, stack trace included.
		if (failed >= 0) throw new AssertionError(step + ": " + log.substring(failed));
	}

	public String log() {
		try {
			return new String(Files.readAllBytes(new File(home, "out.log").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void close() {
		// Waits for the forced exit so the port and out.log are released; an interrupt only ends
		// the wait.
		process.destroyForcibly();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
		}
	}

	public static class Response {
		public int status;
		public String body;
	}

	public static Response http(String method, String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(3000);
		c.setReadTimeout(10000);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		// At status 400 or above the error stream is read; it may be null, and then the body is
		// "".
		try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) in.transferTo(out);
			r.body = out.toString(StandardCharsets.UTF_8);
		}
		return r;
	}

	/**
	 * Checks the condition first, then every 200 ms; e.g. 30000 ms allows about 150 checks before
	 * the AssertionError.
	 */
	public static void waitFor(BooleanSupplier condition, long millis, String what) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
