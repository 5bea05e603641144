/*
 * End-to-end tests of one client driven through its Swing windows, with two more clients in
 * separate JVMs reached through TestClient. Tests in this JVM act with Gui on alice's windows and
 * read results from the running entities (Network, Copies) or from XML files under each client's
 * home. The other clients run the public static steps below, called by name through run with
 * string arguments. The tests share state and depend on their order: the friendship made in order
 * 2 is used by the chat, backup, download and path tests, and order 10 removes it.
 */
package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renbezo.entities.AccessControl;
import com.renbezo.entities.Application;
import com.renbezo.entities.Computer;
import com.renbezo.entities.Copies;
import com.renbezo.entities.FileEnt;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.ICopy;
import com.renbezo.entities.IFile;
import com.renbezo.entities.IFolder;
import com.renbezo.entities.Network;
import com.renbezo.entities.XmlFile;
import com.renbezo.ui.light.Actions;
import com.renbezo.ui.light.AddFriendForm;
import com.renbezo.ui.light.ChatPanel;
import com.renbezo.ui.light.CheckPortForm;
import com.renbezo.ui.light.EditFriendsForm;
import com.renbezo.ui.light.PublishForm;
import com.renbezo.ui.light.PublishPropertiesForm;
import com.renbezo.ui.light.SendLinkForm;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/**
 * Jobs 8 to 14 between three clients: alice (this JVM), bob (her friend, another home password)
 * and carol (another user on alice's home network). Bob and carol run in JVMs of their own and
 * take their steps, the static methods below, from TestClient.run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PeersTest {

	/**
	 * Temporary folder for the whole class; it holds the three client homes and the files the
	 * tests write.
	 */
	@TempDir
	static File dir;
	static CentralServer server;
	static TestClient bob, carol;
	static File home;

	@BeforeAll
	static void start() throws Exception {
		// The stub server starts first so every client can reach it on port 8080 and the relay
		// port.
		server = CentralServer.start(8080, TestClient.RELAY_PORT);
		// Only bob gets the extra HOME_PASSWORD setting, which the first test relies on to keep
		// him off alice's home network.
		bob = new TestClient(TestAgent.class, new File(dir, "bob"), 5571, "bob@example.com", "HOME_PASSWORD=bob");
		carol = new TestClient(TestAgent.class, new File(dir, "carol"), 5572, "carol@example.com");
		home = new File(dir, "alice");
		// Alice starts in this JVM and last, so the Gui helpers drive her windows.
		TestClient.startHere(home, 5570, "alice@example.com");
	}

	@AfterAll
	static void stop() {
		bob.close();
		carol.close();
		server.close();
	}

	@Test
	@Order(1)
	public void homeNetworkTakesOnlyItsPassword() throws Exception {
		// Gui.waitFor keeps polling until the lambda returns non-null, so carol must be both
		// listed and connected.
		IComputer c = Gui.waitFor(() -> {
			IComputer found = Network.getHome().findUuid(carol.uuid);
			return found != null && found.isConnected() ? found : null;
		}, "carol on the home network");
		assertTrue(c.isHomeComputer());
		// bob broadcasts as often, with another password
		Thread.sleep(2500);
		// After the same wait, bob is still absent.
		assertNull(Network.getHome().findUuid(bob.uuid));
	}

	@Test
	@Order(2)
	public void friendIsFoundAddedAndAccepted() throws Exception {
		// appMenu right-clicks the main window's tabs and picks the item from that popup.
		Gui.appMenu("Add Friend...");
		AddFriendForm add = Gui.dialog(AddFriendForm.class);
		find(add, "bob@example.com");
		// The ternary returns null instead of false, because waitFor only stops on a non-null
		// result.
		Gui.waitFor(() -> Gui.one(add, JTable.class).getRowCount() > 0 ? true : null, "bob found");
		// row joins a row's cells with '|' and also puts '|' at both ends.
		assertEquals("|bob@example.com|bob|bob@example.com|", row(Gui.one(add, JTable.class), 0));
		// a search that finds no one leaves nothing to add
		find(add, "nobody@example.com");
		Gui.waitFor(() -> Gui.one(add, JTable.class).getRowCount() == 0 ? true : null, "no one found");
		// Finds no enabled Add button once the empty search has cleared the table.
		assertFalse(Gui.edt(() -> Gui.all(add, JButton.class).stream().anyMatch(b -> b.getText().equals("Add") && b.isEnabled())));
		find(add, "bob@example.com");
		Gui.waitFor(() -> Gui.one(add, JTable.class).getRowCount() > 0 ? true : null, "bob found again");
		Gui.click(add, "Add");
		EditFriendsForm friends = Gui.dialog(EditFriendsForm.class);
		assertEquals("|bob@example.com|bob|friend|yes|", row(Gui.one(friends, JTable.class), 0));
		Gui.click(friends, "Close");
		// saved reads friends.xml from alice's home, so this checks what was written to disk, not
		// only memory.
		assertEquals(IComputer.FRIEND_COMPUTER, saved(home, bob.user).getStatus());

		// The accept step runs in bob's JVM; its effect is then read from bob's own friends.xml.
		bob.run(PeersTest.class, "accept", "alice@example.com");
		IComputer alice = saved(bob.home, "alice@example.com");
		assertEquals(IComputer.FRIEND_COMPUTER, alice.getStatus());
		assertTrue(alice.hasWritePermission());
	}

	@Test
	@Order(3)
	public void chatLinesReachTheFriend() throws Exception {
		Gui.appMenu("Friends...");
		EditFriendsForm friends = Gui.dialog(EditFriendsForm.class);
		Gui.rowMenu(Gui.one(friends, JTable.class), bob.user, "Chat...");
		ChatPanel chat = Gui.dialog(ChatPanel.class);
		// Closing Friends leaves the chat dialog open.
		Gui.click(friends, "Close");
		Gui.edt(() -> {
			Gui.one(chat, JTextArea.class).append("hello-bob\n");
			return null;
		});
		// Checked from bob's side: his chat window with alice must show alice's line.
		bob.run(PeersTest.class, "chatShows", "alice@example.com", "hello-bob");

		bob.run(PeersTest.class, "chat", "alice@example.com", "hi-alice");
		// The same check runs here for bob's reply.
		chatShows(bob.user, "hi-alice");
	}

	@Test
	@Order(4)
	public void publishedPlaceIsBackedUp() throws Exception {
		File docs = new File(dir, "docs");
		write(new File(docs, "a.txt"), 10);
		// A file in a subfolder and a larger size test nested paths and a transfer bigger than the
		// small file.
		write(new File(docs, "sub/b.bin"), 200_000);
		// Arguments: place name, path, "1" for open to friends, and a backup target written as
		// user:computer.
		publish("docs", docs.getPath(), "1", "bob@example.com:bob");
		Gui.appMenu("Publish...");
		PublishForm places = Gui.dialog(PublishForm.class);
		Gui.edt(() -> {
			// Selects the first row so Backup applies to the new place.
			Gui.one(places, JTable.class).setRowSelectionInterval(0, 0);
			return null;
		});
		Gui.click(places, "Backup");
		// answer clicks OK on the message and returns its text.
		assertTrue(Gui.answer("found on", "OK").contains("bob@example.com:bob found on "));
		// On bob's side the backup lands under his shared folder, in user, computer, alice's UUID
		// and place name.
		File copy = new File(bob.shared, "alice@example.com/alice/" + Application.PropertyKey.UUID.get() + "/docs");
		// The test waits on the larger file, reaching its full 200_000 bytes.
		TestClient.waitFor(() -> new File(copy, "sub/b.bin").length() == 200_000, 30000, "the backup");
		for (String f : new String[] {"a.txt", "sub/b.bin"})
			assertEquals(-1, Files.mismatch(new File(docs, f).toPath(), new File(copy, f).toPath()), f);
		// the ended backup is no longer reported active
		for (ICopy c : ((Copies) Copies.getInstance()).getCopies())
			if (c.isBackup()) TestClient.waitFor(() -> !Network.getRemote().isCopyActive(c.getId()), 10000, "the backup to end");
		// the backup, once done, is removed from the copies
		ICopy backup = Gui.waitFor(() -> {
			// Copies.getCopies is polled for a completed backup, and that copy is then removed.
			for (ICopy c : ((Copies) Copies.getInstance()).getCopies())
				if (c.isBackup() && c.getStatus() == ICopy.CopyStatus.COMPLETED) return c;
			return null;
		}, "the backup done");
		Copies.getInstance().removeCopy(backup);
		// List.of over the returned array checks that the removed copy is no longer present.
		assertFalse(List.of(((Copies) Copies.getInstance()).getCopies()).contains(backup));
	}

	/** Alice browses bob's places and downloads a file, as the Download action does. */
	@Test
	@Order(5)
	public void friendsPlacesAreListedAndDownloaded() throws Exception {
		File pics = new File(bob.home, "pics");
		write(new File(pics, "photo.bin"), 100_000);
		bob.run(PeersTest.class, "publish", "pics", pics.getPath(), "1");
		IComputer b = Network.getFriends().findUuid(bob.uuid);
		// getFolders(true) starts the request; the poll then reads getFolders(false) until bob's
		// place appears. getFiles follows the same pattern below.
		b.getFolders(true);
		IFolder folder = Gui.waitFor(() -> b.getFolders(false).length > 0 ? b.getFolders(false)[0] : null, "bob's places");
		assertEquals("pics", folder.getName());
		folder.getFiles(true);
		IFile[] files = Gui.waitFor(() -> folder.getFiles(false).length > 0 ? folder.getFiles(false) : null, "bob's files");
		assertEquals("photo.bin", files[0].getName());
		assertEquals(100_000, files[0].getSize());

		Gui.edt(() -> {
			// Runs the action on the event thread, as a menu click would.
			new Actions.CopyFiles(folder, files).actionPerformed(null);
			return null;
		});
		// The download is expected under folder.getPath(), with the name photo.bin.
		File got = new File(folder.getPath(), "photo.bin");
		TestClient.waitFor(() -> got.length() == 100_000, 30000, "the download");
		assertEquals(-1, Files.mismatch(new File(pics, "photo.bin").toPath(), got.toPath()));
	}

	@Test
	@Order(6)
	public void linkSendsAFileToItsReceiver() throws Exception {
		File file = write(new File(dir, "report.bin"), 50_000);
		Gui.appMenu("Send...");
		SendLinkForm form = Gui.dialog(SendLinkForm.class);
		Gui.click(form, "Choose File");
		Gui.choose(file);
		String link = Gui.waitFor(() -> {
			// Captures the link's word-character id after /l/ from the form's text area.
			Matcher m = Pattern.compile("http://localhost/l/(\\w+)").matcher(Gui.one(form, JTextArea.class).getText());
			return m.find() ? m.group(1) : null;
		}, "the link");
		Gui.edt(() -> {
			Window w = (Window) form.getTopLevelAncestor();
			// A WINDOW_CLOSING event closes the form as its close button would.
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			return null;
		});

		// Bob opens the link through his local HTTP port; 200 is the expected status.
		assertEquals(200, bob.get("/SHORTCUT?shortcut=" + link));
		// The transfer waits in the Status tab until alice approves it from the row's menu.
		statusRow("report.bin", "Waiting for approve");
		Gui.rowMenu(statusTable(), "report.bin", "Approve");
		// The received file lands directly in bob's shared folder.
		File got = new File(bob.shared, "report.bin");
		TestClient.waitFor(() -> got.length() == 50_000, 30000, "the file at bob's");
		assertEquals(-1, Files.mismatch(file.toPath(), got.toPath()));

		// given files, as a folder's listing gives them, the form shows their links at once
		FileEnt given = new FileEnt();
		// The FileEnt points at report.bin in dir, the file already sent above.
		given.setPath(dir.getPath());
		given.setName("report.bin");
		Gui.later(() -> new Actions.SendLink(Gui.mainFrame(), new IFile[] {given}).actionPerformed(null));
		SendLinkForm links = Gui.dialog(SendLinkForm.class);
		// The text must be exactly one link followed by a newline.
		assertTrue(Gui.edt(() -> Gui.one(links, JTextArea.class).getText()).matches("http://localhost/l/\\w+\n"));
		Gui.edt(() -> {
			links.getTopLevelAncestor().setVisible(false);
			return null;
		});
	}

	/**
	 * The rule under job 12: a path or file name that leaves the place is not read, not even by a
	 * friend; nor is a file written outside the peer's shared folder.
	 */
	@Test
	@Order(7)
	public void pathOutsideAPlaceIsRefused() throws Exception {
		write(new File(bob.home, "secret/key.txt"), 10);
		write(new File(bob.home, "secret/key2.txt"), 10);
		// to is alice's own shared folder, where each of these copies would write.
		File to = new File(Application.PropertyKey.SHARED_DIRECTORY.get());
		IComputer b = Network.getFriends().findUuid(bob.uuid);
		// The folder path leaves the place through "..", while the file name stays plain.
		Copies.getInstance().add(b, "pics/../secret", Network.getThisComputer(), to.getPath(), new String[] {"key.txt"}, true, false);
		assertTrue(statusRow("key.txt", "Can't read from path").contains("|failed|"));
		assertFalse(new File(to, "key.txt").exists());
		// This time the place is valid, but the file name climbs out of it.
		Copies.getInstance().add(b, "pics", Network.getThisComputer(), to.getPath(), new String[] {"../secret/key2.txt"}, true, false);
		assertTrue(statusRow("../secret/key2.txt", "Can't read from path").contains("|failed|"));
		assertFalse(new File(to, "key2.txt").exists());

		File mine = write(new File(dir, "mine.txt"), 10);
		// Reverse direction: alice writes into bob's home, which is outside his shared folder.
		Copies.getInstance().add(Network.getThisComputer(), dir.getPath(), b, bob.home.getPath(), new String[] {"mine.txt"}, true, false);
		assertTrue(statusRow("mine.txt", "Permission denied").contains("|failed|"));
		assertFalse(new File(bob.home, mine.getName()).exists());
		// AccessControl keeps to the same rules: no path out of the shared folder, nothing for a stranger
		assertFalse(AccessControl.isWritable(to.getPath() + "/../secret/key.txt"));
		// "-other" starts with the same string as the shared path but names a sibling folder, so
		// the check must work on whole path elements.
		assertFalse(AccessControl.isWritable(to.getPath() + "-other/key.txt"));
		// An unknown UUID gets neither read nor write access.
		assertFalse(AccessControl.isReadable("no-such-uuid", to.getPath(), "key.txt"));
		assertFalse(AccessControl.isWritable("no-such-uuid", to.getPath(), "key.txt"));
	}

	/** The rule under job 12: carol, on alice's home network but no friend of hers, lists only what is open to all. */
	@Test
	@Order(8)
	public void placeOpenToFriendsIsRefusedToAStranger() throws Exception {
		// Each entry is a place name and its access level, split on the space: "1" friends, "2"
		// all.
		for (String place : new String[] {"friends 1", "all 2"}) {
			File f = new File(carol.home, place.split(" ")[0]);
			f.mkdirs();
			carol.run(PeersTest.class, "publish", place.split(" ")[0], f.getPath(), place.split(" ")[1]);
		}
		IComputer c = Network.getHome().findUuid(carol.uuid);
		c.getFolders(true);
		IFolder[] folders = Gui.waitFor(() -> c.getFolders(false).length > 0 ? c.getFolders(false) : null, "carol's places");
		// Alice is not carol's friend, so only the place open to all is listed.
		assertEquals(1, folders.length);
		assertEquals("all", folders[0].getName());
	}

	@Test
	@Order(9)
	public void checkPortAndVerification() throws Exception {
		Gui.appMenu("Check Port...");
		CheckPortForm form = Gui.dialog(CheckPortForm.class);
		Gui.click(form, "Check");
		// The second text area holds the result; 5570 is the port alice was started on.
		Gui.waitFor(() -> Gui.all(form, JTextArea.class).get(1).getText().contains("Port 5570 on 127.0.0.1 is open") ? true : null, "the answer");
		Gui.click(form, "Ok");

		// Verification is on at this point; each menu click toggles it, and the waits see each
		// change.
		assertTrue(Network.isVerificationOn());
		Gui.appMenu("Verification");
		TestClient.waitFor(() -> !Network.isVerificationOn(), 5000, "verification off");
		Gui.appMenu("Verification");
		TestClient.waitFor(Network::isVerificationOn, 5000, "verification on");
	}

	@Test
	@Order(10)
	public void removedFriendIsForgotten() throws Exception {
		Gui.appMenu("Friends...");
		EditFriendsForm friends = Gui.dialog(EditFriendsForm.class);
		JTable table = Gui.one(friends, JTable.class);
		Gui.rowMenu(table, bob.user, "Remove");
		// The row leaves the table once the removal is done.
		Gui.waitFor(() -> table.getRowCount() == 0 ? true : null, "bob removed");
		Gui.click(friends, "Close");
		// bob's entry is gone from friends.xml on disk.
		assertNull(saved(home, bob.user));
	}

	// ---- steps, run by a client of its own or here

	/** Accepts user in the Friends dialog, then approves its copies automatically. */
	public static void accept(String... user) throws Exception {
		Gui.appMenu("Friends...");
		EditFriendsForm friends = Gui.dialog(EditFriendsForm.class);
		JTable table = Gui.one(friends, JTable.class);
		// the only one, and not a friend before this
		Gui.rowMenu(table, "|pending|", "Accept");
		// The trailing '|' limits the match to a cell that ends with the user name.
		Gui.rowMenu(table, user[0] + "|", "Auto Approve");
		// The step waits until Auto Approve has given the friend write permission.
		Gui.waitFor(() -> Network.getFriends().findUser(user[0]).hasWritePermission() ? true : null, "write approval");
		Gui.click(friends, "Close");
	}

	/** Opens the chat with user from the Friends dialog and types a line. */
	public static void chat(String... userLine) throws Exception {
		Gui.appMenu("Friends...");
		EditFriendsForm friends = Gui.dialog(EditFriendsForm.class);
		// Same cell-ending match as in accept.
		Gui.rowMenu(Gui.one(friends, JTable.class), userLine[0] + "|", "Chat...");
		ChatPanel chat = Gui.dialog(ChatPanel.class);
		Gui.click(friends, "Close");
		Gui.edt(() -> {
			Gui.one(chat, JTextArea.class).append(userLine[1] + "\n");
			return null;
		});
	}

	/** Waits for the chat window with user, shown or not, to hold a line. */
	public static void chatShows(String... userText) {
		// Windows are matched by the title "Chat " plus the user, with no isShowing check, so a
		// hidden chat window also counts.
		Gui.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && ((JDialog) w).getTitle().equals("Chat " + userText[0])
						&& Gui.one(w, JTextPane.class).getText().contains(userText[1]))
					return true;
			return null;
		}, userText[1]);
	}

	/** Publishes a place: name, path, open to (0 me, 1 friends, 2 all), and a backup target if given. */
	public static void publish(String... place) throws Exception {
		Gui.appMenu("Publish...");
		PublishForm places = Gui.dialog(PublishForm.class);
		Gui.click(places, "Add");
		PublishPropertiesForm form = Gui.dialog(PublishPropertiesForm.class);
		Gui.edt(() -> {
			List<JTextField> fields = Gui.all(form, JTextField.class);
			// Fields by position: name first, then path, then the backup target.
			fields.get(0).setText(place[0]);
			fields.get(1).setText(place[1]);
			if (place.length > 3) fields.get(2).setText(place[3]);
			return null;
		});
		// place[2] indexes the three option labels, so "0", "1" and "2" pick each label in turn.
		Gui.click(form, new String[] {"Open to my devices only", "Open to me and my friends", "Open to everyone"}[Integer.parseInt(place[2])]);
		// The backup option is clicked only when a target was given, to match the filled field.
		if (place.length > 3) Gui.click(form, "Backup to: ");
		Gui.click(form, "Apply");
		// Waits until the form has closed and the place is listed.
		Gui.waitFor(() -> Gui.one(places, JTable.class).getRowCount() > 0 && !form.isShowing() ? true : null, "the place listed");
		Gui.click(places, "Close");
	}

	// ----

	/** Types what in the Add Friend form and presses Find. */
	static void find(AddFriendForm add, String what) throws Exception {
		Gui.edt(() -> {
			// The first text field of the form holds the search text.
			Gui.all(add, JTextField.class).get(0).setText(what);
			return null;
		});
		Gui.click(add, "Find");
	}

	static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] bytes = new byte[size];
		// The Random seed is the size, so files of equal size get the same bytes on every run.
		new Random(size).nextBytes(bytes);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** The computer of user in friends.xml of a client's home, or null. */
	static IComputer saved(File home, String user) {
		// Computer[0] gives loadFrom the element type; a missing user gives null.
		for (IComputer c : XmlFile.loadFrom(new File(home, ".renbezo/friends.xml"), new Computer[0]))
			if (c.getUserName().equals(user)) return c;
		return null;
	}

	static String row(JTable table, int row) throws Exception {
		return Gui.edt(() -> {
			StringBuilder cells = new StringBuilder("|");
			// Same '|' framing as in Gui.rowMenu, so text found in either matches the other.
			for (int c = 0; c < table.getColumnCount(); c++) cells.append(table.getValueAt(row, c)).append('|');
			return cells.toString();
		});
	}

	static JTable statusTable() {
		// one fails unless the main window holds exactly one JTable.
		return Gui.one(Gui.mainFrame(), JTable.class);
	}

	/** Waits for the Status tab's row of name to hold text. */
	static String statusRow(String name, String text) {
		JTable table = statusTable();
		return Gui.waitFor(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				if (row(table, r).startsWith("|" + name + "|") && row(table, r).contains(text)) return row(table, r);
			return null;
		}, name + " " + text);
	}
}
