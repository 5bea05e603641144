/*
 * Handles receiving files by code. The user enters a code and presses Receive, which opens a modal
 * "Connecting" dialog and runs a background worker. The worker asks the server which peer holds
 * the ticket, asks that peer for it, and then waits for a matching TicketResponseEvent. The Home
 * and Friends network observables deliver these events through update into a bounded queue, which
 * the worker polls until its deadline. On the event thread, done reports an error or a timeout, or
 * lists the offered files and on Yes starts a copy for each path.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.valrador.common.Validators;
import com.renbezo.entities.Application;
import com.renbezo.entities.Copies;
import com.renbezo.entities.INetwork.TicketResponseEvent;
import com.renbezo.entities.Network;
import com.renbezo.server.TicketGetR;
import com.renbezo.server.TicketGetR.TicketGetResult;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;

public class RecvCtrl implements ActionListener, Observer {

	/**
	 * Milliseconds the worker waits for the peer's ticket response, 20 seconds.
	 */
	static final int TIMEOUT = 20000;

	private final IMain main;
	private JPanel mainPanel;
	private JPanel dummyPanel;
	private JScrollPane dummyScroll;
	private SpringLayout mainLayout;
	private JButton recvFromButton = new JButton("Receive");
	/**
	 * The Receive button is enabled only while the entered code passes the name validator.
	 */
	private JTextField recvFromText = new JTextFieldWithPopup("Enter Code") {
		protected void validateText() {
			String code = getText();
			recvFromButton.setEnabled(Validators.isNameValid(code));
		};
	};
	/**
	 * Holds at most 5 events between update and the worker; offer drops any event that arrives
	 * while it is full.
	 */
	private ArrayBlockingQueue<TicketResponseEvent> ticketResponseEvents =
			new ArrayBlockingQueue<TicketResponseEvent>(5);
	
	public RecvCtrl(IMain main) {
		this.main = main;
		
		mainPanel = new JPanel();
		mainLayout = new SpringLayout();
		mainPanel.setLayout(mainLayout);
		dummyPanel = new JPanel();
		dummyScroll = new JScrollPane(dummyPanel);
		mainPanel.add(dummyScroll);
		mainPanel.add(recvFromText);
		mainPanel.add(recvFromButton);
		// The scroll pane fills the panel above the code field and button, which share the bottom
		// edge, with the field stretching up to the button.
		mainLayout.putConstraint(SpringLayout.NORTH, dummyScroll, 0, SpringLayout.NORTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.EAST, dummyScroll, 0, SpringLayout.EAST, mainPanel);
		mainLayout.putConstraint(SpringLayout.WEST, dummyScroll, 0, SpringLayout.WEST, mainPanel);
		mainLayout.putConstraint(SpringLayout.SOUTH, dummyScroll, 0, SpringLayout.NORTH, recvFromText);
		mainLayout.putConstraint(SpringLayout.SOUTH, dummyScroll, 0, SpringLayout.NORTH, recvFromButton);
		mainLayout.putConstraint(SpringLayout.SOUTH, recvFromText, 0, SpringLayout.SOUTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.SOUTH, recvFromButton, 0, SpringLayout.SOUTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.WEST, recvFromText, 0, SpringLayout.WEST, mainPanel);
		mainLayout.putConstraint(SpringLayout.EAST, recvFromText, 0, SpringLayout.WEST, recvFromButton);
		mainLayout.putConstraint(SpringLayout.EAST, recvFromButton, 0, SpringLayout.EAST, mainPanel);
		recvFromButton.setEnabled(false);
		recvFromButton.addActionListener(this);
		
		// Registers for events from both the Friends and Home networks, so a ticket response can
		// arrive from either.
		Network.getFriends().getObservable().addObserver(this);
		Network.getHome().getObservable().addObserver(this);
	}

	public JComponent getComponent() {
		return mainPanel;
	}
	
	/**
	 * Fills in the code and runs the same path as pressing Receive, skipping the button's enabled
	 * check.
	 */
	public void enterCodeAndRecv(String code) {
		recvFromText.setText(code);
		actionPerformed(null);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		JOptionPane optionPane = new JOptionPane(
				"Connecting to peer...",
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, new Object[] {"Cancel"});
		// Built before the worker starts, so done can dispose it.
		final JDialog dialog = optionPane.createDialog(getComponent(), "Receive files");
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			Throwable t;
			TicketResponseEvent ticketResponseEvent;
			@Override
			public Void doInBackground() {
				try {
					// Send TicketGet through Server to peer that manage the ticket
					String name = recvFromText.getText().trim();
					Application.logger().fine("TicketGet " + name);
					// The server call identifies this computer by its uuid and user name and
					// returns the peer's uuid, user name and computer name.
					TicketGetResult result = new TicketGetR()
							.execute(Network.getThisComputer().getUuid(), Network.getThisComputer().getUserName(), name);
					Application.logger().fine(result.toString());
					if (!result.success()) { result.rethrow(); }

					// Request ticket directly from peer
					Application.logger().fine("Requesting ticket from peer");
					Network.getRemote().receiveTicket(name, result.uuid, result.userName, result.computerName);
					try {
						// wait for ticket response from peer
						long timeout = System.currentTimeMillis() + TIMEOUT;
						do {
							ticketResponseEvent = ticketResponseEvents.poll(timeout - System.currentTimeMillis(),
									TimeUnit.MILLISECONDS);
						} while (ticketResponseEvent != null && !name.equals(ticketResponseEvent.ticket));
					} catch (InterruptedException e) {}
					// A null event here means the wait ran out, and an event with an empty reason
					// means success. Only a non-empty reason becomes an error.
					if (ticketResponseEvent == null || Utils.isEmpty(ticketResponseEvent.reason)) {
					} else {
						Application.logger().fine("TicketGet timeout " + name);
						throw new IOException(ticketResponseEvent.reason);
					}
				} catch (Throwable t) {
					this.t = t; 
				}
				return null;
			}
			@Override
			public void done() {
				// A cancelled receive shows nothing, since the user already closed the dialog.
				if (isCancelled())
					return;
				dialog.dispose();
				if (t != null) {
					JOptionPane.showMessageDialog(
							getComponent(),
							t.getMessage(),
							"Receive files",
							JOptionPane.ERROR_MESSAGE);
				} else if (t == null && ticketResponseEvent != null) {
					StringBuilder str = new StringBuilder();
					str.append("Receive files?\r\n\r\n");
					// Only the last name element of each offered path is listed in the prompt.
					for (String p : ticketResponseEvent.paths) {
						str.append(new File(p).getName());
						str.append("\r\n");
					}
					int option = JOptionPane.showConfirmDialog(
							main.frame(),
							new Object[] {str},
							"Receive files",
							JOptionPane.YES_NO_OPTION);
					// Only Yes receives; No and closing the dialog both refuse.
					if (option != JOptionPane.YES_OPTION)
						return;
					// One copy is started per offered path, from the computer named in the
					// response.
					for (String p : ticketResponseEvent.paths)
						Copies.getInstance().copyTicket(ticketResponseEvent.computer, ticketResponseEvent.ticket, p);
					main.selectCopies();
					
				} else {
					// Reached when there is no error and no event, which happens when the deadline
					// passed.
					JOptionPane.showMessageDialog(
							getComponent(),
							"Connect timeout. Please retry.",
							"Receive files",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		
		// done runs on the event thread, so when this method runs there it can only dispose the
		// dialog after setVisible has started the dialog's modal loop.
		worker.execute();
		dialog.setVisible(true);
		// The dialog closed while the worker was still running, so the user aborted; interrupting
		// stops the poll.
		if (!worker.isDone()) {
			worker.cancel(true);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof TicketResponseEvent) {
			Application.logger().fine(arg.toString());
			// Non-blocking, so the notifying thread never waits on this queue.
			ticketResponseEvents.offer((TicketResponseEvent)arg);
		}
	}

}
