/*
 * Lets the user search the server for another user by exact name or email, pick one of the matches
 * and add that computer to the friends list, or send an invitation email instead. Button clicks
 * start asynchronous server calls that report back through handleFind and handleInvite, which move
 * onto the Swing event thread before touching widgets. Every text change reruns enableButtons, so
 * the Find, Invite and Add buttons and the default button follow what is typed and selected. The
 * selected table row sets selectedComputer, which addFriend hands to the friends list.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.valrador.common.Validators;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.IServer;
import com.renbezo.entities.Network;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class AddFriendForm extends GridPanel implements ActionListener, ListSelectionListener, DocumentListener,IServer.IFindListener, IServer.IInviteListener {
	private static final long serialVersionUID = 1L;
	private static final String[] columns = new String[] {"user","computer","email"};
	
	private final IMain main;
	private JLabel whatLabel = new JLabel("Enter exact username or email of your friend, then Find matching users:");
	private JTextField whatValue = new JTextField(0);
	private JButton findButton = makeButton(null, "Find", "Find a friend",this);
	private JButton inviteButton = makeButton(null, "Invite", "Send an invitation email",this);
	private DefaultTableModel findModel = new DefaultTableModel(columns,0);
	private JTable findTable = new JTable(findModel);
	/**
	 * Holds the last non-empty search result; table row i matches element i, which valueChanged
	 * relies on.
	 */
	List<IServer.IFindListener.FoundComputer> findComputers;
	private IServer.IFindListener.FoundComputer selectedComputer;
	
	/**
	 * Holds the chosen user's name; whether it passes the name check alone decides if Add is
	 * enabled.
	 */
	private JTextField nameValue = new JTextField(12);
	private JButton addButton = makeButton(null, "Add", "Add friend",this);
	private JButton cancelButton = makeButton(null, "Cancel", null,this);
	private JTextField message = new JTextField();
	
	public AddFriendForm(IMain main, IComputer computer)
	{
		this.main = main;

		findTable.getSelectionModel().addListSelectionListener(this);
		findTable.setShowVerticalLines(false);
		findTable.setShowGrid(false);
		findTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		findTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		findTable.getColumnModel().getColumn(1).setPreferredWidth(50);
		findTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		whatValue.getDocument().addDocumentListener(this);
		nameValue.getDocument().addDocumentListener(this);
		findButton.setEnabled(false);
		inviteButton.setEnabled(false);
		addButton.setEnabled(false);
		message.setEditable(false);
		message.setBorder(null);

		addWithConstraint(whatLabel,0,0,4,1,1.0,0, GridBagConstraints.SOUTHWEST,GridBagConstraints.HORIZONTAL,5,9,0,5);
		addWithConstraint(whatValue,0,1,2,1,0.8,0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		addWithConstraint(findButton,2,1,1,1,0.1,0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL);
		addWithConstraint(inviteButton,3,1,1,1,0.1,0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		addWithConstraint(new JScrollPane(findTable),0,3,4,1,1.0,1, GridBagConstraints.CENTER,GridBagConstraints.BOTH);
		addWithConstraint(message,0,4,2,1,1.0,0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		addWithConstraint(addButton,2,4,1,1,0,0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		addWithConstraint(cancelButton,3,4,1,1,0,0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
		setPreferredSize(new Dimension(540,220));
		// Opening the form for a known computer searches for its user straight away.
		if (computer != null)
		{
			whatValue.setText(computer.getUserName());
			// Setting the text above fires the document listener, which may re-enable Find, so it
			// is disabled again afterwards to block a second search while this one runs.
			findButton.setEnabled(false);
			message.setText("Wait...");
			Network.getServer().find(whatValue.getText().trim(),this);
		}
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		Object source = e.getSource();
		if (source == findButton)
		{
			// Find stays disabled until handleFind calls enableButtons, so a pending search cannot
			// be started twice.
			findButton.setEnabled(false);
			message.setText("Wait...");
			Network.getServer().find(whatValue.getText().trim(),this);
		}
		else if (source == addButton)
		{
			addFriend();
		}
		else if (source == inviteButton)
		{
			// Invite stays disabled until handleInvite calls enableButtons, which blocks a second
			// invitation while one is pending.
			inviteButton.setEnabled(false);
			message.setText("Wait...");
			Network.getServer().invite(whatValue.getText(),this);
		}
		else if (source == cancelButton)
		{
			getTopLevelAncestor().setVisible(false);
		}
	}
	
	public void valueChanged(ListSelectionEvent e) 
	{
		int row = findTable.getSelectedRow();
		// Clearing the table or the selection reports row -1, which is ignored so the previous
		// choice stays.
		if (row < 0) return;
		// With no stored result list the selection maps to no computer; otherwise the row index
		// picks the matching found computer.
		selectedComputer = findComputers == null ? null : findComputers.get(row);
		nameValue.setText(findModel.getValueAt(row, 0).toString());
	}
	
	public void changedUpdate(DocumentEvent e) { enableButtons(); }
	public void insertUpdate(DocumentEvent e) { enableButtons(); }
	public void removeUpdate(DocumentEvent e) { enableButtons(); }	
	public void enableButtons() {
		// Find accepts text passing either the name or the email check, Invite only the email
		// check, and Add depends on the selected name rather than on the search text.
		findButton.setEnabled(Validators.isNameValid(whatValue.getText().trim()) || Validators.isEmailValid(whatValue.getText().trim()));
		addButton.setEnabled(Validators.isNameValid(nameValue.getText().trim()));
		inviteButton.setEnabled(Validators.isEmailValid(whatValue.getText().trim()));
		// The root pane is null until the panel sits in a window, as during construction; once it
		// does, Enter triggers Add when a valid match is selected and Find otherwise.
		if (getRootPane() != null)
			getRootPane().setDefaultButton(addButton.isEnabled() ? addButton : findButton);
	}
	
	public void handleFind(final IServer.ResponseStatus status, final List<IServer.IFindListener.FoundComputer> found)
	{
		// Server replies may arrive on another thread, so the call re-posts itself to the event
		// thread and returns; the final parameters let the anonymous class capture them.
		if (! SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(new Runnable() { public void run() { handleFind(status,found); } }); return; }
		if (status == IServer.ResponseStatus.NOT_AUTHORIZED)
			message.setText("Not authorized. Check your username and password.");
		else if (status != IServer.ResponseStatus.OK)
			message.setText("Server error, Retry later");
		else
		{
			while (findModel.getRowCount() > 0) findModel.removeRow(0);
			// Rows were cleared just above, but only for an OK reply; error replies keep the
			// previous matches and selection.
			if (found == null || found.size() == 0)
			{
				message.setText("Not found");
				// Nothing is shown to add, so the previous selection is dropped and Add is disabled.
				selectedComputer = null;
				nameValue.setText("");
			}
			else
			{
				message.setText("");
				findComputers = found;
				// An empty computer name is shown as not connected.
				for(IServer.IFindListener.FoundComputer c:found)
					findModel.addRow(new String[] {c.userName, Utils.isEmpty(c.computerName) ? "not connected" : c.computerName,c.email,c.ip,Integer.toString(c.port)});
				// Selecting the first row fires valueChanged, which fills selectedComputer and the
				// name field, so enableButtons below can enable Add at once.
				findTable.getSelectionModel().setSelectionInterval(0,0);
			}
		}
		// Runs for every outcome, which re-enables the Find button that was disabled when the
		// search started.
		enableButtons();
	}
	
	public void handleInvite(final IServer.ResponseStatus status)
	{
		if (! SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(new Runnable() { public void run() { handleInvite(status); } }); return; }
		if (status == IServer.ResponseStatus.NOT_AUTHORIZED)
			message.setText("Not authorized. Check your username and password.");
		else if (status == IServer.ResponseStatus.OK)
			message.setText("Your invitation was sent");
		else
			message.setText("Server error, Retry later");
		// Re-enables Invite, disabled when the request went out, if the field still holds a valid
		// email.
		enableButtons();
	}
	
	private void addFriend()
	{
		try {
			// Only on success is the window hidden and the main view switched to friends; any
			// exception leaves the form open with the exception message in the status line.
			Network.getFriends().addComputer(selectedComputer.userName, selectedComputer.computerName, selectedComputer.ip, selectedComputer.port, selectedComputer.uuid);
			getTopLevelAncestor().setVisible(false);
			main.selectFriends();
		}
		catch(Exception ex) {
			message.setText(ex.getMessage());
		}
	}
}
