/*
 * Builds a Swing panel for sending files by email: the user drops, pastes or right-click-pastes
 * files and folders into a scrollable list, types an address and presses Send. Each added path
 * becomes a pair of buttons in filesPanel: a name button carrying the absolute path as its
 * component name, then a remove button. setConstraints re-stacks the pairs after every change, and
 * enableSend ties the Send button to there being at least one file and a valid address. Send asks
 * for an optional message, then a SwingWorker creates a ticket on the server and records it
 * locally while a modal dialog waits.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.valrador.common.Validators;
import com.renbezo.entities.Application;
import com.renbezo.entities.IFolder;
import com.renbezo.entities.ITicket;
import com.renbezo.entities.Network;
import com.renbezo.entities.Ticket;
import com.renbezo.entities.Tickets;
import com.renbezo.server.TicketCreateR;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class SendCtrl implements ActionListener {
	public static final String HINT_TEXT = "Enter email";
	
	private final IMain main;
	private JScrollPane filesScroll;
	private JPanel mainPanel;
	private SpringLayout mainLayout;
	private JPanel filesPanel;
	private SpringLayout filesLayout;
	private JLabel hintLabel = new JLabel("Drag and Drop files or folders"); 
	private JButton sendToButton = new JButton("Send");
	/**
	 * The field's validateText hook re-checks the Send button, so the button follows what is typed
	 * in the address field.
	 */
	private JTextFieldWithPopup sendToText = new JTextFieldWithPopup(HINT_TEXT) {
		@Override
		protected void validateText() {
			enableSend();
		}
	};
	/**
	 * Suggestions are kept in a file resolved by Application.getRelativeFile; saveValue in
	 * actionPerformed records an address only after a send is confirmed.
	 */
	private AutoComplete sendToAutoComplete = new AutoComplete(sendToText, 
			Application.getRelativeFile("sendToAutoComplete.txt"), 10, HINT_TEXT);
	private Map<IFolder, Long> pendingFolderRequests = new HashMap<IFolder, Long>();
	
	public class SendDropHandler implements DropTargetListener {

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
		}

		@Override
		public void drop(DropTargetDropEvent dtde) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

	}

	/**
	 * Installed on filesScroll, it accepts transfers whose flavors Actions.Paste accepts and
	 * inserts each file of the transferred list.
	 */
	public class SendTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		public SendTransferHandler() {
			super();
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
			return Actions.Paste.hasFlavor(transferFlavors);
		}

		@Override
		public boolean importData(JComponent comp, Transferable transferable) {
			// If getTransferData throws, for example when the transfer holds no file list, the
			// import is reported as failed by returning false.
			try {
				@SuppressWarnings("unchecked")
				List<File> files = (List<File>)
				transferable.getTransferData(DataFlavor.javaFileListFlavor);
				for (File file : files) {
					insert(file);
				}
				return true;
			} catch (Exception e) {
				// do nothing - just cant import
				return false;
			}
		}

		@Override
		public int getSourceActions(JComponent c) {
			// The list only offers copying when it acts as a transfer source.
			return COPY;
		}		
	}

	public SendCtrl(IMain main) {
		this.main = main;
		filesLayout = new SpringLayout();
		filesPanel = new JPanel();
		// The popup trigger is checked on both press and release because platforms differ on which
		// of the two events is the trigger.
		filesPanel.addMouseListener(new MouseListener() {
			@Override public void mouseReleased(MouseEvent arg0) { handleFilesPopup(arg0); }
			@Override public void mousePressed(MouseEvent arg0) { handleFilesPopup(arg0); }
			@Override public void mouseExited(MouseEvent arg0) { }
			@Override public void mouseEntered(MouseEvent arg0) { }
			@Override public void mouseClicked(MouseEvent arg0) { }
		});
		filesPanel.setLayout(filesLayout);
		filesScroll = new JScrollPane(filesPanel);
		filesScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		filesScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		mainPanel = new JPanel();
		mainLayout = new SpringLayout();
		mainPanel.setLayout(mainLayout);
		mainPanel.add(hintLabel);
		mainPanel.add(filesScroll);
		mainPanel.add(sendToText);
		mainPanel.add(sendToButton);

		// The hint label is pinned to all four edges, so it spans the whole panel.
		mainLayout.putConstraint(SpringLayout.NORTH, hintLabel, 0, SpringLayout.NORTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.SOUTH, hintLabel, 0, SpringLayout.SOUTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.WEST, hintLabel, 0, SpringLayout.WEST, mainPanel);
		mainLayout.putConstraint(SpringLayout.EAST, hintLabel, 0, SpringLayout.EAST, mainPanel);

		mainLayout.putConstraint(SpringLayout.NORTH, filesScroll, 0, SpringLayout.NORTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.EAST, filesScroll, 0, SpringLayout.EAST, mainPanel);
		mainLayout.putConstraint(SpringLayout.WEST, filesScroll, 0, SpringLayout.WEST, mainPanel);
		// The list's bottom edge is tied to the address field's top edge, so the list takes all
		// height above the address row.
		mainLayout.putConstraint(SpringLayout.SOUTH, filesScroll, 0, SpringLayout.NORTH, sendToText);
		
		mainLayout.putConstraint(SpringLayout.SOUTH, sendToText, 0, SpringLayout.SOUTH, mainPanel);
		mainLayout.putConstraint(SpringLayout.SOUTH, sendToButton, 0, SpringLayout.SOUTH, mainPanel);
		
		mainLayout.putConstraint(SpringLayout.WEST, sendToText, 0, SpringLayout.WEST, mainPanel);
		// The field stretches from the left edge up to the Send button, so the button keeps its
		// own width and the field takes the rest.
		mainLayout.putConstraint(SpringLayout.EAST, sendToText, 0, SpringLayout.WEST, sendToButton);
		mainLayout.putConstraint(SpringLayout.EAST, sendToButton, 0, SpringLayout.EAST, mainPanel);
		
		hintLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		hintLabel.setHorizontalAlignment(SwingConstants.CENTER);
		hintLabel.setFont(sendToText.hintFont);
		hintLabel.setForeground(sendToText.hintColor);
		// Send stays disabled until enableSend sees at least one file and a valid address.
		sendToButton.setEnabled(false);
		
		filesScroll.setTransferHandler(new SendTransferHandler());
		sendToButton.addActionListener(this);
	}

	/**
	 * On a popup trigger, reads the system clipboard as a file list and offers a Paste item in the
	 * shared Actions popup menu at the mouse position. Any failure while reading, such as empty
	 * contents or another data flavor, leaves files null.
	 */
	private void handleFilesPopup(MouseEvent e) {
		if (e.isPopupTrigger() == false) {
			return;
		}
		
		JPopupMenu menu = Actions.getInstance().getPopupMenu();
		// read data...
		List<File> files = null;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable transferable = clipboard.getContents(null);
			@SuppressWarnings("unchecked")
			List<File> fil = (List<File>)
			transferable.getTransferData(DataFlavor.javaFileListFlavor);
			files = fil;
		} catch (Throwable t) { }
		
		// The anonymous action needs an effectively final reference, so Paste inserts the list the
		// clipboard held when the menu opened.
		final List<File> finalFiles = files;
		JMenuItem paste = menu.add(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (File file : finalFiles) {
					insert(file);
				}
			}			
		});
		paste.getAction().putValue(AbstractAction.NAME, "Paste");
		// Paste is disabled for a null or empty list, so the action never loops over null.
		paste.setEnabled(files != null && !files.isEmpty());
		menu.show(filesPanel, e.getX(), e.getY());
	}

	public JComponent getComponent() {
		return mainPanel;
	}

	/**
	 * Each listed file adds two components, so a count above zero means at least one file; the
	 * address is trimmed before it is validated.
	 */
	private void enableSend() {
		String to = sendToText.getText().trim();
		sendToButton.setEnabled((filesPanel.getComponentCount() > 0 && Validators.isEmailValid(to)));
	}

	private Icon getIcon(File file) {
		if (file.isDirectory()) {
			return UIManager.getIcon("FileView.directoryIcon");
		}
		return UIManager.getIcon("FileView.fileIcon");
	}

	/**
	 * In insert only the name buttons are given a name, their absolute path, so the check keeps
	 * one entry per listed file.
	 */
	private List<String> getPaths() {
		List<String> paths = new ArrayList<String>();
		for (Component c : filesPanel.getComponents()) {
			if (!Utils.isEmpty(c.getName())) {
				paths.add(c.getName());
			}
		}
		return paths;
	}

	/**
	 * Components come in pairs: name button at even index i, remove button at i+1. After clearing
	 * all constraints, each name button sits 5 px from the left edge and its remove button 5 px
	 * from the right edge on the same row. Each row is 5 px below the previous name button. With 3
	 * files (6 components) the rows start at i=0, 2 and 4, and the panel's bottom edge follows
	 * component 4 (6-2). The early return avoids index -2 on an empty panel.
	 */
	private void setConstraints() {
		if (filesPanel.getComponentCount() == 0) {
			return;
		}
		for (int i=0;i<filesPanel.getComponentCount();i++) {
			filesLayout.removeLayoutComponent(filesPanel.getComponent(i));
		}
		// Clearing the panel's own constraints drops its old bottom anchor, which may point at a
		// button that has just been removed.
		filesLayout.removeLayoutComponent(filesPanel);
		for (int i=0;i<filesPanel.getComponentCount();i+=2) {
			filesLayout.putConstraint(SpringLayout.WEST, filesPanel.getComponent(i), 5, SpringLayout.WEST, filesPanel);
			// i+1 always exists because insert adds and the remove action removes components two
			// at a time.
			filesLayout.putConstraint(SpringLayout.EAST, filesPanel.getComponent(i+1), -5, SpringLayout.EAST, filesPanel);
			filesLayout.putConstraint(SpringLayout.NORTH, filesPanel.getComponent(i+1), 0, SpringLayout.NORTH, filesPanel.getComponent(i));
			if (i > 0) {
				filesLayout.putConstraint(SpringLayout.NORTH, filesPanel.getComponent(i), 5, SpringLayout.SOUTH, filesPanel.getComponent(i-2));	
			} else {
				filesLayout.putConstraint(SpringLayout.NORTH, filesPanel.getComponent(i), 5, SpringLayout.NORTH, filesPanel);	
			}
		}
		// Anchoring the panel's bottom 5 px below the last row gives the panel a height the scroll
		// pane can scroll.
		filesLayout.putConstraint(SpringLayout.SOUTH, filesPanel, 5, SpringLayout.SOUTH, filesPanel.getComponent(filesPanel.getComponentCount()-2));	
	}
	
	/**
	 * An absolute path already held by a name button is silently skipped. Otherwise a flat name
	 * button and its remove button are appended, and the layout and Send state are refreshed.
	 */
	private void insert(File file) {
		// disallow duplicates...
		for (Component c : filesPanel.getComponents()) {
			if (file.getAbsolutePath().equals(c.getName())) {
				return;
			}
		}

		final JButton fileUi = new JButton(file.getName());
		fileUi.setHorizontalAlignment(SwingConstants.LEFT);
		fileUi.setMargin(null);
		fileUi.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 5));
		fileUi.setContentAreaFilled(false);
		fileUi.setIcon(getIcon(file));
		// The component name carries the absolute path that the duplicate check above and getPaths
		// read back.
		fileUi.setName(file.getAbsolutePath());
		
		final JButton remove = new JButton("remove");
		remove.setHorizontalAlignment(SwingConstants.RIGHT);
		remove.setIcon(Icons.IconType.NO_SMALL.getIcon());
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The index is looked up on each click because earlier removals shift positions.
				// Removing at n twice takes the name button, then its remove button, which has
				// slid into n. With [A,a,B,b] and B removed, n=2: remove(2) leaves [A,a,b], and
				// remove(2) again leaves [A,a].
				int n = -1;
				for (int i=0;i<filesPanel.getComponentCount();i++) {
					if (fileUi == filesPanel.getComponent(i)) {
						n = i;
						break;
					}
				}
				filesLayout.removeLayoutComponent(fileUi);
				filesLayout.removeLayoutComponent(remove);
				filesPanel.remove(n);
				filesPanel.remove(n);
				// If this was the last row, setConstraints returns at once on the empty panel.
				setConstraints();
				filesPanel.revalidate();
				filesPanel.repaint();
				enableSend();
			}
		});
		
		filesPanel.add(fileUi);
		filesPanel.add(remove);
		setConstraints();
		filesPanel.revalidate();
		filesPanel.repaint();
		enableSend();
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		String message = String.format("About to send email to %s.\nYou can add short message...", sendToText.getText());
		final JTextArea userMessage = new JTextArea(3, 30);
		userMessage.setLineWrap(true);
		userMessage.setWrapStyleWord(true);
		JScrollPane userMessageScroll = new JScrollPane(userMessage);
		int option = JOptionPane.showConfirmDialog(main.frame(), 
				new Object[] { message, userMessageScroll }, "Send files", JOptionPane.OK_CANCEL_OPTION);
		if (option != JOptionPane.OK_OPTION) { return; }
		
		sendToAutoComplete.saveValue();
		
		// The dialog from createDialog is modal and offers only Cancel. setVisible below blocks
		// until done disposes it or the user presses Cancel.
		JOptionPane optionPane = new JOptionPane(
				"Sending email...", JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null,
                new Object[] { "Cancel" });
		final JDialog dialog = optionPane.createDialog(getComponent(), "Send files");
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// The address, message and paths are read here on the event thread, so edits made after a
		// cancel, while the request still runs, don't reach the ticket.
		final String to = sendToText.getText();
		final String text = userMessage.getText();
		final List<String> paths = getPaths();
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			Throwable t;
			TicketCreateR.TicketCreateResult ticketResult;
			// Creates the ticket with this computer's uuid and user name, the trimmed address and
			// the message. A failed result is rethrown, and any throwable is kept in t for done,
			// which runs on the event thread. On success, a local Ticket stores the name the
			// server returned, the address and the listed paths.
			@Override
			public Void doInBackground() {
				try {
					ticketResult = new TicketCreateR().execute(
							Network.getThisComputer().getUuid(),
							Network.getThisComputer().getUserName(),
							to.trim(),
							text,
							true);
					if (!ticketResult.success()) { ticketResult.rethrow(); }
					ITicket ticket = new Ticket();
					ticket.setName(ticketResult.name);
					ticket.setToUsername(to);
					ticket.setPaths(paths);
					Tickets.getInstance().add(ticket);
				} catch (Throwable t) {
					this.t = t;
				}
				return null;
			}
			@Override
			public void done() {
				if (isCancelled()) { return; }
				dialog.dispose();
				if (t != null) {
					JOptionPane.showMessageDialog(
							getComponent(), t.getMessage(), 
							"Send files", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(
							getComponent(), 
							"Code to receive files is " + ticketResult.name + ".\n" +
							"An email with this code was sent to " + sendToText.getText() + ".\n" +
							"Please leave your computer online to allow secure peer-to-peer connection.", 
							"Send files", JOptionPane.INFORMATION_MESSAGE);
					filesPanel.removeAll();
					filesPanel.revalidate();
					filesPanel.repaint();
					sendToText.setText("");
					sendToButton.setEnabled(false);
				}
			}
		};

		worker.execute();
		dialog.setVisible(true);
		// if worker is still working then we were cancelled by cancel button
		// cancel the worker interrupting the thread making huge assumption that
		// it will respond to interrupts...
		if (!worker.isDone()) {
			worker.cancel(true);
		}
	}

}
