/*
 * A first-run wizard that shows one HTML page and up to two buttons per step. The steps are
 * WizardPanel objects in a fixed array, login then finish. The current step fills the page text
 * and the two shared buttons, receives every button click and reports when it is done. After each
 * click or focus gain, the form asks the current step whether it is completed; if so, it moves on,
 * or hides the window after the last step.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.Application;
import com.renbezo.entities.IPlace;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;
import com.renbezo.entities.Place;
import com.renbezo.entities.Places;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

public class WelcomeForm extends GridPanel implements ActionListener, FocusListener {
	private static final long serialVersionUID = 1L;
	
	private final IMain main;
	private JEditorPane text;
	HTMLEditorKit kit;
	private JButton button1;
	private JButton button2;
	/**
	 * Wizard steps in order; currentPanel indexes the active one.
	 */
	private WizardPanel[] panels;
	private int currentPanel = 0;
	
	public WelcomeForm(IMain main) {
		this.main = main;
		text =  new JEditorPane();
		kit = new HTMLEditorKit();
		button1 = makeButton(null, "", null, this);
		button2 = makeButton(null, "", null, this);
		panels = new WizardPanel[] {
				new LoginPanel(),
				new FinishPanel(),
		};
		text.setEditable(false);
		text.setEditorKit(kit);
		text.setPreferredSize(new Dimension(320, 180));
		addWithConstraint(text, 0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH);
		addWithConstraint(button1, 0, 1, 1, 1, 0.9, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		addWithConstraint(button2, 1, 1, 1, 1, 0.1, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		addFocusListener(this);
		// Shows the first step right away.
		panel().setTextAndButtons();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The step handles the click first, so next() sees any completion the click caused.
		panel().actionPerformed(e);
		next();
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Completion can happen outside this form, such as a login finished in another window, so
		// regaining focus checks it again.
		next();
	}
	
	@Override
	public void focusLost(FocusEvent e) {
	}

	/**
	 * Reads the named HTML from the classpath, or else from a file path, as one string; the \Z
	 * delimiter makes Scanner return the whole stream as one token. It fills the text with
	 * String.format and swaps a freshly parsed document into the pane. Any literal percent sign in
	 * the HTML must be written as %%. On an IOException the error is logged and the previous page
	 * stays shown.
	 */
	protected void setHtml(String fileName, Object... replacements) {
		try {
			InputStream stream = this.getClass().getClassLoader().getResourceAsStream(fileName);
			if (stream == null)
				stream = new FileInputStream(fileName);
			String content = new Scanner(stream).useDelimiter("\\Z").next();
			content = String.format(content, replacements);
			Document doc = kit.createDefaultDocument();
			kit.read(new StringReader(content), doc, 0);
			text.setDocument(doc);
		} catch (IOException e) {
			Application.logger().log(Level.WARNING, "error loading " + fileName, e);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null label hides the button, so a step can show only one of the two.
	 */
	protected static void setButton(JButton button, String text) {
		if (text == null)
			button.setVisible(false);
		else {
			button.setText(text);
			button.setVisible(true);
		}
	}
	
	/**
	 * Returns early until the current step reports completion, so calling it repeatedly has no
	 * effect before then.
	 */
	protected void next() {
		if (!panel().isCompleted())
			return;
		// Once past the last panel the window is hidden, and panel() must not be called again
		// because currentPanel would be out of range.
		currentPanel++;
		if (currentPanel < panels.length)
			panel().setTextAndButtons();
		else
			getTopLevelAncestor().setVisible(false);
	}

	protected WizardPanel panel() {
		return panels[currentPanel];
	}
	
	public interface WizardPanel extends ActionListener {
		void setTextAndButtons();
		boolean isCompleted();
	}
	
	/**
	 * Counts as completed once the server echo status is OK, whichever login path led there; the
	 * two buttons only launch the login actions.
	 */
	public class LoginPanel implements WizardPanel, ActionListener {
		public void setTextAndButtons() {
			setHtml("images/welcome_login.html");
			setButton(button1, "Login with Google Account ...");
			setButton(button2, "Login with RenbeZo Account ...");
		}

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == button1) {
				new Actions.GoogleAccount(main.frame()).actionPerformed(e);
			} else if (source == button2) {
				new Actions.LoginOther(main.frame()).actionPerformed(e);
			}
		}

		public boolean isCompleted() {
			return Network.getServer().getEchoStatus() == IServer.ResponseStatus.OK;
		}
	}
	
	public class PublishFoldersPanel implements WizardPanel, ActionListener {
		private static final String HOME = "home";
		private boolean completed = false;

		public void setTextAndButtons() {
			addPlace();
			setHtml("images/welcome_publish.html", System.getProperty("user.home"));
			setButton(button1, "Edit Published Folders ...");
			setButton(button2, " Next ");
		}
		
		private void addPlace() {
			String path = System.getProperty("user.home");
			if (path == null)
				return;
			if (!Places.getInstance().hasName(HOME)) {
				IPlace place = new Place();
				place.setName(HOME);
				place.setPath(path);
				place.setOpenTo(0);
				Places.getInstance().add(place);
			}
		}

		public boolean isCompleted() {
			return completed;
		}

		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == button1) {
				new Actions.Publish(main).actionPerformed(e);
			} else if (source == button2) {
				completed = true;
			}
		}
	}
	
	/**
	 * The final step; only the Finish button (button2) completes it, after which next() hides the
	 * window.
	 */
	public class FinishPanel implements WizardPanel, ActionListener {
		private boolean completed = false;
		public void setTextAndButtons() {
			// The user name, computer name and shared directory fill the page's format
			// placeholders in this order.
			setHtml("images/welcome_finish.html", Application.PropertyKey.USER_NAME.get(), Application.PropertyKey.COMPUTER_NAME.get(), Application.PropertyKey.SHARED_DIRECTORY.get());
			setButton(button1, null);
			setButton(button2, "Finish");
		}
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == button2) {
				completed = true;
			}
		}
		public boolean isCompleted() {
			return completed;
		}
		
	}
}
