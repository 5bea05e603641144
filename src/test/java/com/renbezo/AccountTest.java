package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renbezo.entities.Application.PropertyKey;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;
import com.renbezo.ui.light.Actions;
import com.renbezo.ui.light.LoginForm;
import com.renbezo.ui.light.Oauth2Form;
import com.renbezo.ui.light.WelcomeForm;
import com.valrador.common.Utils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/** Job 2: a first launch in this JVM signs in with Google from the Welcome wizard, then registers and logs in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AccountTest {

	/**
	 * Static, so all ordered tests share one home, and saved() reads its properties file from it.
	 */
	@TempDir
	static File home;
	static CentralServer server;

	@BeforeAll
	static void start() throws Exception {
		// The stub server and relay come up before the client that connects to them.
		server = CentralServer.start(8080, TestClient.RELAY_PORT);
		// This is set before the client starts in this JVM. The 2500 ms wait in
		// registersFromTheLoginMenu is sized to this period.
		System.setProperty("SERVER_ECHO_PERIOD", "1000");
		// No user name is given, so this is a first launch, which welcomeSignsInWithGoogle expects
		// to open the Welcome wizard.
		TestClient.startHere(home, 5562, null);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	@Order(1)
	public void welcomeSignsInWithGoogle() throws Exception {
		// the first launch opens the Welcome wizard over the main window
		WelcomeForm welcome = Gui.dialog(WelcomeForm.class);
		JTabbedPane tabs = Gui.one(Gui.mainFrame(), JTabbedPane.class);
		// Tab order is part of the check, not just the tab count.
		assertEquals(List.of("Send", "Receive", "Status"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
		Gui.click(welcome, "Login with Google Account ...");
		// without a browser (Xvfb) the form says so, then polls the server anyway
		if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Gui.answer("Can't open browser", "OK");
		Gui.dialog(Oauth2Form.class);
		// the browser's part: the stand-in's sign-in page, given an e-mail
		TestClient.Response page = TestClient.http("GET", TestClient.SERVER + "Oauth2?uuid=" + PropertyKey.UUID.get()
				+ "&provider=google&email=carol@example.com", null);
		assertEquals(200, page.status);
		// The properties file is written after the poll succeeds, so this polls; saved() gives
		// empty properties until then.
		TestClient.waitFor(() -> "carol@example.com".equals(saved().getProperty("USER_NAME")), 10000, "Google sign-in");
		// signed in, the wizard goes on to its last page
		Gui.click(welcome, "Finish");
		TestClient.waitFor(() -> !welcome.isShowing(), 10000, "the wizard to close");
	}

	@Test
	@Order(2)
	public void registersFromTheLoginMenu() throws Exception {
		// The action opens a modal dialog, so it is queued rather than run through invokeAndWait.
		Gui.later(() -> new Actions.Login(Gui.mainFrame()).actionPerformed(null));
		LoginForm form = Gui.dialog(LoginForm.class);
		Gui.edt(() -> {
			field(form).setText("erin@example.com");
			// Every password field gets the same text, so a confirmation field matches too.
			for (JPasswordField p : Gui.all(form, JPasswordField.class)) p.setText("pw1");
			return null;
		});
		Gui.click(form, "Register");
		TestClient.waitFor(() -> !form.isShowing(), 10000, "registration");
		Properties p = saved();
		assertEquals("erin@example.com", p.getProperty("USER_NAME"));
		// The saved key is derived from user and password, never the password itself.
		assertEquals(Utils.encodePassword("erin@example.com", "pw1"), p.getProperty("USER_KEY"));
		// the relay takes the echoes signed with the saved key
		Thread.sleep(2500);
		assertEquals(IServer.ResponseStatus.OK, Network.getServer().getEchoStatus());
	}

	@Test
	@Order(3)
	public void wrongPasswordIsRefused() throws Exception {
		// This is read before the attempt, so the refused login can be shown to leave the key
		// unchanged.
		String key = PropertyKey.USER_KEY.get();
		Gui.later(() -> new Actions.LoginOther(Gui.mainFrame()).actionPerformed(null));
		LoginForm form = Gui.dialog(LoginForm.class);
		Gui.edt(() -> {
			field(form).setText("erin@example.com");
			Gui.all(form, JPasswordField.class).get(0).setText("wrong");
			return null;
		});
		Gui.click(form, "Login");
		JTextField message = Gui.waitFor(() -> Gui.all(form, JTextField.class).stream()
				.filter(f -> f.getText().equals("Wrong email or password.")).findFirst().orElse(null), "the refusal");
		assertTrue(form.isShowing());
		// the whole message shows: its field is as wide as its text
		assertTrue(Gui.edt(() -> message.getWidth() >= message.getPreferredSize().width), "message cut off");
		assertEquals(key, saved().getProperty("USER_KEY"));
		Gui.click(form, "Cancel");
	}

	@Test
	@Order(4)
	public void cancelledGoogleSignInIsDropped() throws Exception {
		Gui.later(() -> new Actions.GoogleAccount(Gui.mainFrame()).actionPerformed(null));
		if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Gui.answer("Can't open browser", "OK");
		Oauth2Form form = Gui.dialog(Oauth2Form.class);
		// Cancel while a poll waits on the server (it polls each second)
		synchronized (server) {
			Thread.sleep(1500);
			Gui.click(form, "Cancel");
			TestClient.waitFor(() -> !form.isShowing(), 5000, "the form to close");
		}
		// then the browser side approves: the cancelled form neither polls on nor logs in
		TestClient.http("GET", TestClient.SERVER + "Oauth2?uuid=" + PropertyKey.UUID.get() + "&provider=google&email=dave@example.com", null);
		// Three poll periods, giving any poll left over a chance to log dave in.
		Thread.sleep(3000);
		// The name is still erin, from registersFromTheLoginMenu.
		assertEquals("erin@example.com", saved().getProperty("USER_NAME"));
	}

	/** The e-mail field: the first editable text field that is not a password. */
	private static JTextField field(LoginForm form) {
		// JPasswordField is a JTextField, and the refusal message sits in a read-only field, so
		// both are skipped.
		for (JTextField f : Gui.all(form, JTextField.class))
			if (!(f instanceof JPasswordField) && f.isEditable()) return f;
		throw new AssertionError("no e-mail field");
	}

	private static Properties saved() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, ".renbezo/properties.xml"))) {
			p.loadFromXML(in);
		} catch (Exception e) {
			// not written yet, or being written
		}
		// Empty on any read failure, so callers poll with waitFor instead of asserting once.
		return p;
	}
}
