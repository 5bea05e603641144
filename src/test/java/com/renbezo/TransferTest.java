package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renbezo.entities.Application;
import com.renbezo.entities.Copies;
import com.renbezo.entities.Copy;
import com.renbezo.entities.ICopy;
import com.valrador.common.Utils;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/**
 * Jobs 4, 5 and 7: alice's client (its own JVM) sends by code through its loopback POST /SEND; bob's
 * client (this JVM) receives through its loopback GET /RECV, and its Status tab lists the copies.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TransferTest {

	/**
	 * Static, as the ordered tests build on each other: rows in the Status tab and files in bob's
	 * shared folder carry over.
	 */
	@TempDir
	static File dir;
	static CentralServer server;
	static TestClient alice;
	static File shared;
	static JTable table;

	@BeforeAll
	static void start() throws Exception {
		server = CentralServer.start(8080, TestClient.RELAY_PORT);
		// another home password: alice is not on bob's home network
		alice = new TestClient(TestAgent.class, new File(dir, "alice"), 5565, "alice@example.com", "HOME_PASSWORD=alice");
		// Bob runs in this JVM, so Gui and Copies.getInstance() here refer to bob's client.
		TestClient.startHere(new File(dir, "bob"), 5566, "bob@example.com");
		TestClient.waitFor(() -> alice.log().contains("server response status = OK"), 20000, "alice online");
		shared = new File(dir, "bob/shared");
		table = Gui.one(Gui.mainFrame(), JTable.class);
	}

	@AfterAll
	static void stop() {
		alice.close();
		server.close();
	}

	@Test
	@Order(1)
	public void receivesByCodeFromTheLoopback() throws Exception {
		// 300,000 random bytes and 20 random bytes: one larger file and one small one in the same
		// ticket.
		File a = file("a.bin", 300_000), b = file("b.txt", 20);
		receive(send(a, b));
		String question = Gui.answer("Receive files?", "Yes");
		assertTrue(question.contains("a.bin") && question.contains("b.txt"), question);
		// Rows are the cells joined by '|', so "|100%|" and "|completed|" match whole cells.
		TestClient.waitFor(() -> rows().stream().filter(r -> r.contains("|100%|") && r.contains("|completed|")).count() == 2, 20000, "two copies completed");
		// Files.mismatch returns -1 only when the two files are identical.
		for (File f : new File[] {a, b}) assertEquals(-1, Files.mismatch(f.toPath(), new File(shared, f.getName()).toPath()), f.getName());
	}

	@Test
	@Order(2)
	public void wrongCodeOrAClosedQuestionCopiesNothing() throws Exception {
		List<String> before = List.of(shared.list());
		receive("nosuchcd");
		assertTrue(Gui.answer("Unknown code", "OK").contains("404"));
		// the question closed by its window's close button refuses, as No does
		receive(send(file("c.txt", 20)));
		Gui.close("Receive files?");
		// Nothing can be waited for when nothing should happen, so it waits 2 s and then checks
		// that there is no row and that the folder is unchanged.
		Thread.sleep(2000);
		assertEquals("", row("c.txt"));
		assertEquals(before, List.of(shared.list()));
	}

	@Test
	@Order(3)
	public void showBringsTheWindowBack() throws Exception {
		JFrame frame = Gui.mainFrame();
		Gui.edt(() -> {
			frame.setVisible(false);
			return null;
		});
		assertEquals(200, TestClient.http("GET", "http://127.0.0.1:5566/SHOW", null).status);
		TestClient.waitFor(frame::isShowing, 10000, "the window");
	}

	@Test
	@Order(4)
	public void statusTabPausesAndResumes() throws Exception {
		// 60,000,000 bytes, so the copy is still running when it is paused.
		File big = file("big1.bin", 60_000_000);
		// The partial file is ".tmp." plus the name in bob's shared folder; it is gone once the
		// copy completes.
		File tmp = new File(shared, ".tmp.big1.bin");
		receive(send(big));
		Gui.answer("Receive files?", "Yes");
		TestClient.waitFor(() -> tmp.length() > 0 && row("big1.bin").contains("|in progress|"), 20000, "the copy to start");
		click(item(row("big1.bin"), "Pause"));
		pausedLength(tmp, "big1.bin");

		click(item(row("big1.bin"), "Resume"));
		TestClient.waitFor(() -> row("big1.bin").contains("|completed|"), 30000, "the copy to complete");
		assertFalse(tmp.exists());
		assertEquals(-1, Files.mismatch(big.toPath(), new File(shared, "big1.bin").toPath()));
	}

	/** The rule under pause and resume: the copy goes on from the bytes already written. */
	@Test
	@Order(5)
	public void resumedCopyGoesOnWhereItStopped() throws Exception {
		File big = file("big2.bin", 60_000_000);
		File tmp = new File(shared, ".tmp.big2.bin"), done = new File(shared, "big2.bin");
		String code = send(big);
		receive(code);
		Gui.answer("Receive files?", "Yes");
		// bob's own copy of the ticket, the one Copies pauses and resumes
		ICopy copy = Gui.waitFor(() -> {
			for (ICopy c : ((Copies) Copies.getInstance()).getCopies())
				if (c.isOriginator() && code.equals(c.getTicket())) return c;
			return null;
		}, "bob's copy");
		// Waits for more than 5,000,000 bytes so that the pause falls in the middle of the file.
		TestClient.waitFor(() -> tmp.length() > 5_000_000, 20000, "some bytes");
		Copies.getInstance().pauseCopy(copy);
		long paused = pausedLength(tmp, "big2.bin");

		Copies.getInstance().resumeCopy(copy);
		long least = paused;
		// Tracks the smallest partial length seen every 5 ms; a restart from zero would pull it
		// below the paused length. A missing partial file counts as the paused length.
		while (!done.exists()) {
			least = Math.min(least, tmp.exists() ? tmp.length() : paused);
			Thread.sleep(5);
		}
		assertEquals(paused, least, "the copy started over");
		assertEquals(-1, Files.mismatch(big.toPath(), done.toPath()));
	}

	@Test
	@Order(6)
	public void removedCopiesLeaveTheStatusTab() throws Exception {
		// Relies on the rows left by the earlier tests.
		int before = rows().size();
		String first = rows().get(0);
		// The row starts with '|', so element 0 is empty and element 1 is the first cell, the file
		// name.
		ICopy gone = copyOf(first.split("\\|")[1]);
		click(item(first, "Remove"));
		assertEquals(before - 1, rows().size());
		assertFalse(rows().contains(first));

		click(item(null, "Remove all completed"));
		assertTrue(rows().stream().noneMatch(r -> r.contains("|completed|")), rows().toString());
		click(item(null, "Remove all"));
		// late acknowledgements from alice must not bring them back
		((Copies) Copies.getInstance()).copyAck(gone.getId(), "alice@example.com", gone.getFromComputerUuid(), gone.getToComputerUuid(), "", "",
				gone.getFromPath(), gone.getToPath(), "", gone.getFileName(), 1, gone.getFileSize(), gone.getFileSize(), null, true, false, false);
		Thread.sleep(3000);
		assertEquals(List.of(), rows());
	}

	/** A copy that fails before any progress is tried again within the back-off's limit, each time. */
	@Test
	@Order(7)
	public void failedCopyIsRetriedWithinTheLimit() {
		ICopy copy = new Copy();
		// Forty errors in a row on one copy: every computed delay, measured from the call, must
		// lie between 0 and AUTO_RESUME_TIMEOUT.
		for (int i = 0; i < 40; i++) {
			long start = System.currentTimeMillis();
			copy.setError("Timeout");
			long delay = copy.getAutoResumeTime() - start;
			assertTrue(delay >= 0 && delay <= Application.PropertyKey.AUTO_RESUME_TIMEOUT.getInt(), "retry " + i + " after " + delay + " ms");
		}
	}

	/** The upload limit (bytes per second) holds the sender back: 600 KB at 100 KB/s take at least 5 s. */
	@Test
	@Order(8)
	public void uploadLimitSlowsTheSender() throws Exception {
		// 600,000 bytes at 100,000 bytes per second take 6 s, which leaves a 1 s margin over the 5
		// s asserted.
		try (TestClient carol = new TestClient(new File(dir, "carol"), 5567, "carol@example.com", "HOME_PASSWORD=carol", "UDP_UPLOAD_LIMIT=100000")) {
			TestClient.waitFor(() -> carol.log().contains("server response status = OK"), 20000, "carol online");
			File f = new File(carol.shared, "slow.bin");
			Files.write(f.toPath(), new byte[600_000]);
			String body = new JSONObject().put("from", "carol@example.com").put("to", "bob@example.com")
					.put("paths", new JSONArray().put(f.getAbsolutePath())).toString();
			String code = new JSONObject(TestClient.http("POST", "http://127.0.0.1:5567/SEND", body).body).getString("code");
			receive(code);
			Gui.answer("Receive files?", "Yes");
			// Timed from the Yes, so the wait for the question is not counted.
			long start = System.currentTimeMillis();
			TestClient.waitFor(() -> new File(shared, "slow.bin").exists(), 30000, "the copy");
			assertTrue(System.currentTimeMillis() - start >= 5000, "600 KB in " + (System.currentTimeMillis() - start) + " ms");

			// a file that shrinks while it is sent: the copy stops and, resumed, brings what is left
			File shrinking = new File(carol.shared, "shrinking.bin");
			Files.write(shrinking.toPath(), new byte[3_000_000]);
			// Reuses the previous body and changes only the paths.
			body = new JSONObject(body).put("paths", new JSONArray().put(shrinking.getAbsolutePath())).toString();
			receive(new JSONObject(TestClient.http("POST", "http://127.0.0.1:5567/SEND", body).body).getString("code"));
			Gui.answer("Receive files?", "Yes");
			TestClient.waitFor(() -> new File(shared, ".tmp.shrinking.bin").length() > 0, 20000, "the copy to start");
			try (RandomAccessFile r = new RandomAccessFile(shrinking, "rw")) {
				// Cuts the file to 200,000 bytes while it is being sent; that is the size the copy
				// must end with.
				r.setLength(200_000);
			}
			TestClient.waitFor(() -> new File(shared, "shrinking.bin").length() == 200_000, 30000, "what is left of the file");
		}
	}

	/**
	 * A file inside a received folder: the Status tab's Open, Open Containing Folder and Print act on
	 * it where it landed, and on the sender where it was sent from.
	 */
	@Test
	@Order(9)
	public void fileOfAReceivedFolderIsFoundUnderItsPath() throws Exception {
		File inner = new File(alice.shared, "sub/inner");
		inner.mkdirs();
		Files.write(new File(inner, "deep.bin").toPath(), new byte[1000]);
		// The folder is sent whole; its file lands at shared/sub/inner/deep.bin.
		receive(send(new File(alice.shared, "sub")));
		Gui.answer("Receive files?", "Yes");
		File received = new File(shared, "sub/inner/deep.bin");
		TestClient.waitFor(received::exists, 20000, "the file of the folder");
		assertEquals(received.getCanonicalFile(), copyOf("deep.bin").getFile().getCanonicalFile());
		// Runs on alice's side, in her JVM, against her copy of the same file.
		alice.run(TransferTest.class, "fileOfCopyIs", "sub", "deep.bin", new File(inner, "deep.bin").getPath());
	}

	/** A POST /SEND body sent in chunks is read whole. */
	@Test
	@Order(10)
	public void sendReadsAChunkedBody() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5565/SEND").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// 16-byte chunks, so the body arrives in many pieces.
		c.setChunkedStreamingMode(16);
		c.getOutputStream().write(new JSONObject().put("from", "alice@example.com").put("to", "bob@example.com")
				.put("paths", new JSONArray().put(file("c.txt", 20).getAbsolutePath())).toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		assertTrue(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).has("code"));
	}

	/** Step: once this client's Status row of name[0] is removed, the file of its copy of name[1] is name[2]. */
	public static void fileOfCopyIs(String... name) throws Exception {
		JTabbedPane tabs = Gui.one(Gui.mainFrame(), JTabbedPane.class);
		Gui.edt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab("Status"));
			return null;
		});
		Gui.rowMenu(Gui.one(Gui.mainFrame(), JTable.class), "|" + name[0] + "|", "Remove");
		// Null keeps waiting while a row with no file name and the folder's name remains; true
		// once it is gone.
		Gui.waitFor(() -> {
			for (ICopy c : ((Copies) Copies.getInstance()).getCopies())
				if (Utils.isEmpty(c.getFileName()) && name[0].equals(c.getName())) return null;
			return true;
		}, "the row of " + name[0] + " removed");
		assertEquals(new File(name[2]).getCanonicalFile(), copyOf(name[1]).getFile().getCanonicalFile());
	}

	static ICopy copyOf(String name) {
		return Gui.waitFor(() -> {
			for (ICopy c : ((Copies) Copies.getInstance()).getCopies())
				if (name.equals(c.getFileName())) return c;
			return null;
		}, "the copy of " + name);
	}

	/** A file of random bytes in alice's shared folder. */
	static File file(String name, int size) throws Exception {
		// Overwrites any earlier file of the same name, e.g. c.txt in tests 2 and 10.
		File f = new File(alice.shared, name);
		byte[] bytes = new byte[size];
		// Seeded with the size, so a given size always gives the same bytes.
		new Random(size).nextBytes(bytes);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Alice's loopback POST /SEND: the code of a ticket for bob. */
	static String send(File... files) throws Exception {
		JSONArray paths = new JSONArray();
		for (File f : files) paths.put(f.getAbsolutePath());
		String body = new JSONObject().put("from", "alice@example.com").put("to", "bob@example.com").put("text", "for you")
				.put("sendEmail", false).put("paths", paths).toString();
		TestClient.Response r = TestClient.http("POST", "http://127.0.0.1:5565/SEND", body);
		assertEquals(200, r.status, r.body);
		return new JSONObject(r.body).getString("code");
	}

	/** Bob's loopback GET /RECV. */
	static void receive(String code) throws Exception {
		assertEquals(200, TestClient.http("GET", "http://127.0.0.1:5566/RECV?code=" + code, null).status);
	}

	/** Once the copy shows paused: the length of its partial file, which then stays put. */
	static long pausedLength(File tmp, String name) throws Exception {
		TestClient.waitFor(() -> row(name).contains("|paused|"), 10000, "the copy to pause");
		long paused = tmp.length();
		Thread.sleep(1000);
		assertEquals(paused, tmp.length(), "the paused copy went on writing");
		assertFalse(new File(shared, name).exists());
		return paused;
	}

	/** The Status tab's rows, their cells joined by '|'. */
	static List<String> rows() {
		try {
			return Gui.edt(() -> {
				List<String> rows = new ArrayList<>();
				for (int r = 0; r < table.getRowCount(); r++) {
					StringBuilder row = new StringBuilder("|");
					for (int c = 0; c < table.getColumnCount(); c++) row.append(table.getValueAt(r, c)).append('|');
					rows.add(row.toString());
				}
				return rows;
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String row(String name) {
		for (String row : rows())
			if (row.startsWith("|" + name + "|")) return row;
		// "" when no row starts with the name.
		return "";
	}

	/** The item of the Status tab's popup menu, opened by a right click on the row (null: below the rows). */
	static JMenuItem item(String row, String text) throws Exception {
		return Gui.edt(() -> {
			JTabbedPane tabs = Gui.one(Gui.mainFrame(), JTabbedPane.class);
			tabs.setSelectedIndex(tabs.indexOfTab("Status"));
			int index = rows().indexOf(row);
			// With no row index, the rectangle of the row after the last one is used, plus 2
			// pixels, so the click lands below the rows.
			Rectangle r = index < 0 ? table.getCellRect(table.getRowCount(), 0, true) : table.getCellRect(index, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
					r.x + 5, r.y + r.height / 2 + (index < 0 ? 2 : 0), 1, true, MouseEvent.BUTTON3));
			// The popup opened by the right click is the first element of the selected menu path.
			JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (JMenuItem item : Gui.all(menu, JMenuItem.class))
				if (text.equals(item.getText())) return item;
			throw new AssertionError("no item " + text);
		});
	}

	static void click(JMenuItem item) throws Exception {
		// doClick on a disabled item fires no action, so a disabled item is reported rather than
		// silently ignored.
		assertTrue(item.isEnabled(), item.getText() + " is disabled");
		Gui.edt(() -> {
			item.doClick();
			return null;
		});
	}
}
