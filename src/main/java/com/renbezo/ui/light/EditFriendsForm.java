/*
 * Shows the Friends network's computers in a read-only table and opens per-computer actions on
 * right click. fill() rebuilds the computers list and the table model together from
 * Network.getFriends(), so a row index always finds its computer. The form observes the network
 * from ancestorAdded to ancestorRemoved. Each ComputerEvent it receives queues a full refill on
 * the event thread. The Close button only hides the top-level window.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.IComputer;
import com.renbezo.entities.INetwork;
import com.renbezo.entities.Network;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableModel;

/**
 * Table of the computers of the Friends network; a right click on a row opens the actions for
 * that computer. Row i of the table is computers.get(i).
 */
public class EditFriendsForm extends GridPanel implements ActionListener, Observer, AncestorListener {
	private static final long serialVersionUID = 1L;
	private static final String[] columns = new String[] {"user", "computer", "status", "online"};

	private final IMain main;
	/**
	 * Every cell is read-only: the table only displays, and all changes go through the popup
	 * actions.
	 */
	private DefaultTableModel model = new DefaultTableModel(columns, 0) {
		private static final long serialVersionUID = 1L;
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private JTable table = new JTable(model);
	private List<IComputer> computers = new ArrayList<IComputer>();
	private JLabel hint = new JLabel("Right click a computer for its actions.");
	private JButton addButton = new JButton();
	private JButton closeButton = makeButton(null, "Close", null, this);

	public EditFriendsForm(IMain main) {
		this.main = main;
		addButton.setAction(new Actions.AddFriend(main));

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowVerticalLines(false);
		table.setShowGrid(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setFillsViewportHeight(true);
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(50);
		table.getColumnModel().getColumn(3).setPreferredWidth(40);
		table.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { handlePopup(e); }
			@Override public void mouseReleased(MouseEvent e) { handlePopup(e); }
		});

		addWithConstraint(hint, 0, 0, 3, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 9, 0, 5);
		addWithConstraint(new JScrollPane(table), 0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 5, 9, 5, 9);
		addWithConstraint(addButton, 0, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 9, 9, 5);
		addWithConstraint(closeButton, 2, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 0, 5, 9, 9);
		setPreferredSize(new Dimension(480, 260));

		// The friends network is observed only while the form is shown, so a closed form is not
		// kept alive by the network.
		addAncestorListener(this);
		// Fills once so the table has rows before the form is first shown; ancestorAdded fills
		// again to catch changes made while nothing was observed.
		fill();
	}

	private void fill() {
		// The list and the model are emptied together, so refilled rows line up with their
		// computers by index.
		computers.clear();
		while (model.getRowCount() > 0) model.removeRow(0);
		for (IComputer c : Network.getFriends().getComputers()) {
			computers.add(c);
			// A friend shows "friend" even if blocked; a computer that is neither a friend nor
			// blocked shows "pending".
			model.addRow(new String[] {
					c.getUserName(),
					c.getName(),
					c.isFriend() ? "friend" : c.isBlocked() ? "blocked" : "pending",
					c.isConnected() ? "yes" : "no"
			});
		}
	}

	private void handlePopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int row = table.rowAtPoint(e.getPoint());
		// A click in the empty area below the last row gives -1, and then no menu opens.
		if (row < 0) {
			return;
		}
		// The clicked row is selected so the user sees which computer the menu acts on; in single
		// selection mode this replaces any earlier selection.
		table.setRowSelectionInterval(row, row);
		IComputer computer = computers.get(row);

		JPopupMenu menu = Actions.getInstance().getPopupMenu();
		Actions.AcceptFriend accept = new Actions.AcceptFriend(computer);
		// Only a computer that is not a friend yet can be accepted.
		accept.setEnabled(!computer.isFriend());
		menu.add(accept);
		menu.add(new Actions.ApproveWrite(computer));
		menu.add(new Actions.FindComputer(computer));
		menu.add(new Actions.Chat(main, computer));
		menu.add(new Actions.AddFriend(main, computer));
		menu.addSeparator();
		menu.add(new Actions.RemoveComputer(computer));
		menu.show(table, e.getX(), e.getY());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == closeButton) {
			// Hiding the window fires ancestorRemoved, which stops observing the network.
			getTopLevelAncestor().setVisible(false);
		}
	}

	/**
	 * The network notifies from any thread; the table is rebuilt on the event thread.
	 */
	@Override
	public void update(Observable o, Object arg) {
		// Only ComputerEvent notifications matter, and any one of them rebuilds the whole table
		// rather than one row.
		if (!(arg instanceof INetwork.ComputerEvent)) {
			return;
		}
		// The refill is always queued, even when the notification arrives on the event thread, so
		// fill never runs inside the network's notification.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fill();
			}
		});
	}

	@Override
	public void ancestorAdded(AncestorEvent event) {
		// Observable.addObserver ignores an observer already in its set, so repeated ancestorAdded
		// calls cannot double the updates.
		Network.getFriends().getObservable().addObserver(this);
		fill();
	}

	@Override
	public void ancestorRemoved(AncestorEvent event) {
		Network.getFriends().getObservable().deleteObserver(this);
	}

	/**
	 * A move changes nothing shown, so it needs no refill.
	 */
	@Override
	public void ancestorMoved(AncestorEvent event) {
	}
}
