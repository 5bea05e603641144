/*
 * Exercises the tray menu's Properties and About items against a client started in this JVM, with
 * a temporary folder as its home. The Properties test edits the form's fields, saves them with
 * Update, then reads .renbezo/properties.xml back and checks the stored keys. The home and server
 * are static and are set up once before the tests run.
 */
package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renbezo.ui.light.AboutForm;
import com.renbezo.ui.light.Actions;
import com.renbezo.ui.light.PropertiesForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/** Job 6: the Properties and About items of the tray menu. */
public class PropertiesTest {

	/**
	 * Static so the home is created once for the class; startHere points the process-wide system
	 * properties at it.
	 */
	@TempDir
	static File home;
	static CentralServer server;

	@BeforeAll
	static void start() throws Exception {
		// Started before the client so the client has a server to reach at startup.
		server = CentralServer.start(8080, TestClient.RELAY_PORT);
		TestClient.startHere(home, 5564, "henry@example.com");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	public void propertiesAreSaved() throws Exception {
		File folder = new File(home, "incoming");
		folder.mkdirs();
		// Queued with Gui.later so the test thread goes on and finds the form with Gui.dialog.
		Gui.later(() -> new Actions.AppProperties(Gui.mainFrame()).actionPerformed(null));
		PropertiesForm form = Gui.dialog(PropertiesForm.class);
		Gui.edt(() -> {
			// the rows: user name, computer name, home password, TCP port, UDP port, home ip, internet ip, files location
			List<JTextField> fields = Gui.all(form, JTextField.class);
			// The indices follow the row order listed above: 1 is computer name, 3 is TCP port and
			// 7 is files location.
			fields.get(1).setText("studio");
			fields.get(3).setText("5599");
			fields.get(7).setText(folder.getPath());
			return null;
		});
		Gui.click(form, "Update");
		// Update brings up a restart prompt, and the file is read only after that prompt is
		// answered.
		Gui.answer("Restart the application", "OK");

		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".renbezo/properties.xml"))) {
			p.loadFromXML(in);
		}
		assertEquals("studio", p.getProperty("COMPUTER_NAME"));
		assertEquals("5599", p.getProperty("LISTENING_PORT"));
		// The typed value is getPath, but the stored value is expected to be the absolute path.
		assertEquals(folder.getAbsolutePath(), p.getProperty("SHARED_DIRECTORY"));
	}

	@Test
	public void aboutOpensAndCloses() throws Exception {
		Gui.later(() -> new Actions.About(Gui.mainFrame()).actionPerformed(null));
		AboutForm about = Gui.dialog(AboutForm.class);
		Gui.click(about, "Ok");
		TestClient.waitFor(() -> !about.isShowing(), 10000, "the about box to close");
	}
}
