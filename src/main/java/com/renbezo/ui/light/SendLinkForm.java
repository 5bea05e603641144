/*
 * Builds a panel that creates server-side shortcut links to local files and hands them to the
 * default mail client. Files given to the constructor get a link each at once, shown in a
 * read-only area beside an Open Email button. With none, a Choose File button lets the user pick
 * one file, whose link fills an HTML template. Open Email builds a mailto URI from that text,
 * opens it with Desktop and hides the enclosing window.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IFile;
import com.renbezo.entities.Network;
import com.renbezo.server.ShortcutCreateR;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class SendLinkForm extends GridPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Static and created on first use, so every form shares one chooser and its state.
	 */
	private static JFileChooser fileChooser;
	private final JFrame mainFrame;

	private JLabel message;
	private JTextArea linksArea;
	private JButton chooseFile;
	private JButton email;
	/**
	 * Template text whose {name} and {link} placeholders getEmailText fills.
	 */
	private String body = "";
	private File file;
	private String ticket;

	public SendLinkForm(JFrame mainFrame, IFile[] files) {
		this.mainFrame = mainFrame;
		
		// create a shortcut link for each given file
		String links = "";
		if (files != null) {
			// Each file's location is its path joined with its name. On any failure the error is
			// shown and the constructor returns before the template is loaded or any component is
			// added.
			try {
				for (int i = 0; i < files.length; i++) {
					String ticket = createShortcut(new File(files[i].getPath(), files[i].getName()));
					links += getLink(ticket) + "\n";
				}
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(this, 
						t.getMessage(), "Send link error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		StringBuilder bodyBuilder = new StringBuilder();
		String fileName = "images/send_link.html";
		// The template is looked up on the classpath first, then as a path relative to the working
		// directory; an IOException from the second try is ignored. Lines are joined with CRLF.
		InputStream stream = getClass().getClassLoader().getResourceAsStream(
				fileName);
		try {
			if (stream == null) {
				stream = new FileInputStream(fileName);
			}
		} catch (IOException e1) {
		}
		Scanner scanner = new Scanner(stream);
		while (scanner.hasNext()) {
			bodyBuilder.append(scanner.nextLine()).append("\r\n");
		}
		scanner.close();
		body = bodyBuilder.toString();

		chooseFile = makeButton(null, "Choose File", "Opens file chooser", this);
		email = makeButton(null, "Open Email", "Opens default email client", this);
		// Open Email is usable only when the desktop supports mail and at least one link was made.
		email.setEnabled(Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.MAIL) && !Utils.isEmpty(links));

		message = new JLabel("Choose file and send link to upload it using RenbeZo.");
		message.setFont(Font.decode("Arial-Bold-12"));

		linksArea = new JTextArea();
		linksArea.setSize(400, 100);
		linksArea.setWrapStyleWord(true);
		linksArea.setEditable(false);
		linksArea.setFont(Font.decode("Arial-12"));

		addWithConstraint(message, 0, 0, 1, 1, 0.0, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		// Links made for the given files are shown at once, with Open Email in Choose File's cell.
		if (Utils.isEmpty(links)) {
			addWithConstraint(chooseFile, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		} else {
			linksArea.setText(links);
			addWithConstraint(linksArea, 0, 1, 2, 1, 0.0, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			addWithConstraint(email, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == email) {
			openEmailClient();
		} else if (source == chooseFile) {
			openFileChooser();
		}
	}

	/**
	 * A single file is picked. If the shortcut fails, an error is shown and the form stays as it
	 * was. Otherwise the filled template goes into the area, the window is packed, and Open Email
	 * replaces Choose File in the same cell. The cast requires the form to sit in a JDialog.
	 */
	private void openFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);
		}

		int returnVal = fileChooser.showOpenDialog(mainFrame);

		 if (returnVal == JFileChooser.APPROVE_OPTION) {
			 file = fileChooser.getSelectedFile();
			 try {
				 ticket = createShortcut(file);
			 } catch (Throwable t) {
					JOptionPane.showMessageDialog(this, 
							t.getMessage(), "Send link error", JOptionPane.ERROR_MESSAGE);
					return;
			 }
			 String bodyText = getEmailText();
			 linksArea.setText(bodyText);
			 addWithConstraint(linksArea, 0, 1, 2, 1, 0.0, 0.9, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
			 ((JDialog) this.getTopLevelAncestor()).pack();
			 remove(chooseFile);
			 addWithConstraint(email, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
			 email.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL));
		 }
	}

	private void openEmailClient() {
		try {
			// With no file chosen, the mail holds the links made for the given files.
			String bodyText = file == null ? linksArea.getText() : getEmailText();
			// The multi-argument URI constructor quotes characters that are illegal in a query,
			// such as spaces and line breaks, so the body reaches the mail client intact.
			URI uri = new URI("mailto", null, null,
					"SUBJECT=Renbezo Link&BODY=" + bodyText, null);
			Desktop.getDesktop().mail(uri);
			getTopLevelAncestor().setVisible(false);
	    } catch (Exception e1) {
			// A failure is logged, and Open Email is disabled so it is not retried.
			Application.logger().log(Level.WARNING, "Error opening email: ", e1);
			email.setEnabled(false);
	    }
	}

	private String getEmailText() {
		// Requires file and ticket, which openFileChooser sets; every occurrence of each
		// placeholder is replaced.
		return body.replace("{name}", file.getName()).replace("{link}", getLink(ticket));
	}

	/**
	 * Sends this computer's uuid and user name with the file's absolute path and name, and returns
	 * the shortcut name the server gives back.
	 */
	private String createShortcut(File file) throws Throwable {
		ShortcutCreateR.ShortcutCreateResult result = new ShortcutCreateR().execute(
				Network.getThisComputer().getUuid(),
				Network.getThisComputer().getUserName(), 
				file.getAbsolutePath(), 
				file.getName());
		if (!result.success()) { result.rethrow(); }
		return result.name;
	}

	private String getLink(String shortcut) {
		return String.format("http://%s/l/%s", Application.PropertyKey.SERVER_IP.get(), shortcut);
	}

}
