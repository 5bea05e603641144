/*
 * Asks the server to check whether this computer's listening port can be reached and shows the
 * outcome in a dialog. The form starts with a description plus Check and Cancel. Pressing Check
 * adds a result area and an Ok button, repacks the dialog and sends the request; handleCheckPort
 * later appends the server's answer and repacks again.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;

public class CheckPortForm extends GridPanel implements ActionListener, IServer.ICheckPortListener {
	private static final long serialVersionUID = 1L;
	private JTextArea description;
	private JTextArea result;
	private JButton check = makeButton(null, "Check", "Checks port", this);
	private JButton ok = makeButton(null, "Ok", "Closes dialog", this);
	private JButton cancel = makeButton(null, "Cancel", "Cancels action", this);
	
	public CheckPortForm()
	{
		description = new JTextArea();
		String text = "Check if your listening port can be reached by your friends.\n";
		text += "Send request to RenbeZo server to connect to your ip and port...";
		description.setText(text);
		description.setFont(Font.decode("Arial-12"));

		result = new JTextArea();
		result.setFont(Font.decode("Arial-12"));
		result.setText("Checking...\n");
		
		addWithConstraint(description,0,0,2,1,0.0,0.9,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		addWithConstraint(check,0,1,1,1,0.25,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
		addWithConstraint(cancel,1,1,1,1,0.25,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
	}
	
	@Override public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == check)
		{
			// Both buttons are disabled so the check runs once and the dialog is closed with Ok;
			// the enclosing window must be a JDialog for the pack call below.
			check.setEnabled(false); cancel.setEnabled(false);

			addWithConstraint(result,0,2,2,1,0.0,0.9,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
			addWithConstraint(ok,0,3,2,1,0.25,0,GridBagConstraints.CENTER,GridBagConstraints.NONE);
			((JDialog)getTopLevelAncestor()).pack();
			
			Network.getServer().checkPort(this);
		}
		else if (source == ok) {
			getTopLevelAncestor().setVisible(false);
		}
		else if (source == cancel) {
			getTopLevelAncestor().setVisible(false);
		}
	}
	
	@Override public void handleCheckPort(final IServer.ResponseStatus status, final String msg)
	{
		// The reply may come from another thread, so the method re-posts itself to the event queue
		// before touching the text area.
		if (! EventQueue.isDispatchThread()) { EventQueue.invokeLater(new Runnable() { public void run() { handleCheckPort(status, msg); } }); return; }

		// The answer is appended after the initial Checking line; only an OK reply shows the
		// server's message, and every other status shows a fixed text.
		String text = result.getText();
		if (status == IServer.ResponseStatus.ERROR)
			text += "Can't connect to server.";
		else if (status == IServer.ResponseStatus.NOT_FOUND)
			text += "Unexpected error - Your computer was not found.";
		else if (status == IServer.ResponseStatus.OK)
			text += msg;
		else
			text += "Unexpected error.";
		result.setText(text);
		((JDialog)getTopLevelAncestor()).pack();
	}
}
