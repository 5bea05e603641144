package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.valrador.common.Validators;
import com.renbezo.entities.Application;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Registers a new RenbeZo account, or logs in to an existing one after setLogin(). User names are
 * e-mail addresses, so the address is both the name and the e-mail of a new account.
 */
public class LoginForm extends GridPanel implements ActionListener, IServer.ILoginListener {
	private static final long serialVersionUID = 1L;

	private boolean login = false;
	private String loginName;
	private String loginKey;

	private JLabel nameLabel = new JLabel("Email: ", JLabel.TRAILING);
	private JTextField nameField = new JTextField(20);
	private JLabel passwordLabel = new JLabel("Password: ", JLabel.TRAILING);
	private JPasswordField passwordField = new JPasswordField(20);
	private JLabel confirmLabel = new JLabel("Confirm Password: ", JLabel.TRAILING);
	private JPasswordField confirmField = new JPasswordField(20);
	private JTextField message = new JTextField();
	private JButton switchButton = makeButton(null, "I have an account", "Login with an existing account", this);
	private JButton ok = makeButton(null, "Register", null, this);
	private JButton cancel = makeButton(null, "Cancel", null, this);

	public LoginForm(JFrame mainFrame) {
		// Prefilled from the stored USER_NAME property.
		nameField.setText(Application.PropertyKey.USER_NAME.get());
		message.setEditable(false);
		// Read-only and borderless, so it reads as a label while its text can still be selected.
		message.setBorder(null);

		addWithConstraint(nameLabel, 0, 0, 1, 1, 0.0, 0.5, GridBagConstraints.EAST, GridBagConstraints.NONE, 9, 9, 2, 2);
		addWithConstraint(nameField, 1, 0, 3, 1, 0.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 9, 2, 2, 9);
		addWithConstraint(passwordLabel, 0, 1, 1, 1, 0.0, 0.5, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 9, 2, 2);
		addWithConstraint(passwordField, 1, 1, 3, 1, 0.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 2, 2, 9);
		addWithConstraint(confirmLabel, 0, 2, 1, 1, 0.0, 0.5, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 9, 2, 2);
		addWithConstraint(confirmField, 1, 2, 3, 1, 0.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 2, 2, 9);
		// The message spans the label and first field column only, so that column takes the spare
		// width of the fields and the Ok and Cancel buttons stay side by side on the right.
		addWithConstraint(message, 0, 3, 2, 1, 1.0, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 2, 9, 2, 2);
		addWithConstraint(switchButton, 0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 9, 9, 2);
		addWithConstraint(ok, 2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 2, 9, 2);
		addWithConstraint(cancel, 3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2, 2, 9, 9);
	}

	/**
	 * Switches the form from registration to login: the confirm row and the switch button go away.
	 */
	public void setLogin() {
		login = true;
		confirmLabel.setVisible(false);
		confirmField.setVisible(false);
		switchButton.setVisible(false);
		// login stays true; nothing switches the form back to registration.
		ok.setText("Login");
		setMessage("");
	}

	/**
	 * Shows a message and fits the dialog to it: the message column is as wide as its text.
	 */
	private void setMessage(String text) {
		message.setText(text);
		Window window = SwingUtilities.getWindowAncestor(this);
		// Before the form is placed in a window there is nothing to fit.
		if (window != null)
			window.pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == cancel) {
			getTopLevelAncestor().setVisible(false);
		} else if (source == switchButton) {
			setLogin();
		} else if (source == ok) {
			// The name is trimmed but the password is not, so leading or trailing spaces stay part
			// of it.
			String name = nameField.getText().trim();
			String password = new String(passwordField.getPassword());
			if (!Validators.isEmailValid(name)) {
				setMessage("Enter a valid email address.");
				return;
			}
			if (Utils.isEmpty(password)) {
				setMessage("Enter a password.");
				return;
			}
			// Only registration checks the confirm field, which login mode hides.
			if (!login && !password.equals(new String(confirmField.getPassword()))) {
				setMessage("Passwords do not match.");
				return;
			}
			// The key is kept so that it is stored only once the server has accepted it.
			loginName = name;
			// Login sends this key; registration sends the plain password, with the name as user
			// name and e-mail.
			loginKey = Utils.encodePassword(name, password);
			// Stays disabled until handleLogin runs, so only one request is out at a time.
			ok.setEnabled(false);
			setMessage("Wait...");
			if (login) {
				Network.getServer().login(name, loginKey, this);
			} else {
				Network.getServer().register(name, password, name, this);
			}
		}
	}

	@Override
	public void handleLogin(final IServer.ResponseStatus status) {
		// The server may answer on another thread; the form is only touched on the event thread.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					handleLogin(status);
				}
			});
			return;
		}

		// Re-enabled for every status, so the user can retry after a failure.
		ok.setEnabled(true);
		switch (status) {
		case OK:
			// Only now are the name and key kept in actionPerformed stored.
			Network.getHome().setLogin(loginName, loginKey);
			setMessage("");
			getTopLevelAncestor().setVisible(false);
			break;
		case NOT_AUTHORIZED:
			setMessage("Wrong email or password.");
			break;
		case CONFLICT:
			setMessage("This email is already registered.");
			break;
		case ERROR:
		// Both mean no server could be reached.
		case NOT_FOUND:
			setMessage("No server found. Check network.");
			break;
		default:
			setMessage("Unexpected error. Retry later.");
			break;
		}
	}
}
