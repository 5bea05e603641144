package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/** Job 1: the first launch, as a user starts the main class, with no account yet. */
public class StartTest {

	@TempDir
	File tmp;

	@Test
	public void firstLaunchListensAndEchoesTheRelay() throws Exception {
		// The client runs in a JVM of its own with user null, so it starts with no properties.xml
		// and no account.
		try (CentralServer server = CentralServer.start(8080, TestClient.RELAY_PORT);
				TestClient client = new TestClient(tmp, 5561, null)) {
			// the constructor waited for GET /SHOW on the loopback interface to answer 200
			TestClient.waitFor(() -> client.log().contains("server response status = NOT_AUTHORIZED"), 20000, "the relay's echo");
			String log = client.log();
			assertTrue(log.contains("Listening on udp port "), log);
			assertTrue(log.contains("Listening on port 5561"), log);

			Properties p = new Properties();
			try (InputStream in = new FileInputStream(new File(tmp, ".renbezo/properties.xml"))) {
				p.loadFromXML(in);
			}
			// Throws on a missing or malformed value, so the first launch must have written a
			// UUID.
			UUID.fromString(p.getProperty("UUID"));
		}
	}
}
