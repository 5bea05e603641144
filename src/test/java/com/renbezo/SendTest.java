/*
 * Sends a file through the Send tab the way a user does. The test drops the file with the tab's
 * transfer handler, types the address, clicks Send and answers each dialog in turn. The code shown
 * in the last dialog must match the name of the only ticket in tickets.xml. A second send is then
 * cancelled while its request waits, and edits made after the cancel must not reach the ticket
 * that is still stored. fill and files build the drop in code, without a real drag.
 */
package com.renbezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renbezo.entities.Application;
import com.renbezo.entities.ITicket;
import com.renbezo.entities.Ticket;
import com.renbezo.entities.XmlFile;
import com.renbezo.ui.light.SendCtrl;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CentralServer;

/** Job 3: files dropped on the Send tab, an e-mail, Send: a code from the server, the ticket kept. */
public class SendTest {

	@TempDir
	File tmp;

	@Test
	public void sendGivesACodeAndKeepsTheTicket() throws Exception {
		try (CentralServer server = CentralServer.start(8080, TestClient.RELAY_PORT)) {
			TestClient.startHere(tmp, 5563, "frank@example.com");
			// The comma and space in the name check that such a path reaches the ticket's paths
			// unchanged.
			File file = new File(tmp, "report, q3.txt");
			Files.writeString(file.toPath(), "quarterly numbers");
			JFrame frame = Gui.mainFrame();
			fill(frame, file, "grace@example.com");
			Gui.click(frame, "Send");
			Gui.answer("About to send email to grace@example.com", "OK");
			String message = Gui.answer("Code to receive files is ", "OK");
			// This keeps the word characters between the prompt text and the next period. (?s)
			// lets .* cross line breaks, so a message like "...is Ab12.\nKeep it" yields "Ab12".
			String code = message.replaceAll("(?s).*Code to receive files is (\\w+)\\..*", "$1");

			ITicket[] tickets = XmlFile.loadFrom(Application.getRelativeFile("tickets.xml"), new Ticket[0]);
			assertEquals(1, tickets.length);
			assertEquals(code, tickets[0].getName());
			assertEquals("grace@example.com", tickets[0].getToUsername());
			// List.copyOf turns whatever getPaths returns into a List, so equals compares the
			// elements in order.
			assertEquals(List.of(file.getAbsolutePath()), List.copyOf(tickets[0].getPaths()));

			// a send cancelled while its request waits: what is edited after the cancel stays out of its ticket
			fill(frame, file, "grace@example.com");
			Gui.click(frame, "Send");
			// Per the comment above, the request waits while this block runs, so the cancel and
			// the new edits both happen before it goes on.
			synchronized (server) {
				Gui.answer("About to send email to grace@example.com", "OK");
				Gui.answer("Sending email...", "Cancel");
				fill(frame, new File(tmp, "other.txt"), "henry@example.com");
			}
			// This is polled because the second ticket is written only after the held request goes
			// on.
			TestClient.waitFor(() -> XmlFile.loadFrom(Application.getRelativeFile("tickets.xml"), new Ticket[0]).length == 2, 10000, "the second ticket");
			for (ITicket t : XmlFile.loadFrom(Application.getRelativeFile("tickets.xml"), new Ticket[0])) {
				// Each of the two tickets must keep the first address and file, which shows the
				// henry and other.txt edits never reached the cancelled send.
				assertEquals("grace@example.com", t.getToUsername());
				assertEquals(List.of(file.getAbsolutePath()), List.copyOf(t.getPaths()));
			}
		}
	}

	/** Drops file on the Send tab and types to as its address. */
	private static void fill(JFrame frame, File file, String to) throws Exception {
		Gui.edt(() -> {
			// Every scroll pane whose handler is the Send tab's gets the drop, and to is typed
			// into the single text field of that pane's parent.
			for (JScrollPane scroll : Gui.all(frame, JScrollPane.class))
				if (scroll.getTransferHandler() instanceof SendCtrl.SendTransferHandler) {
					scroll.getTransferHandler().importData(new TransferHandler.TransferSupport(scroll, files(file)));
					Gui.one(scroll.getParent(), JTextField.class).setText(to);
				}
			return null;
		});
	}

	private static Transferable files(File file) {
		// Offers only javaFileListFlavor and returns the one-element list for any flavor asked.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
	}
}
