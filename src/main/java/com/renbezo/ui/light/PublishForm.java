/*
 * Lists the shared published folders from the Places store in a table and lets the user add, edit,
 * remove or back up the selected folder. Add and Edit open a modal PublishPropertiesForm that
 * edits an IPlace and saves it to Places; this panel then only mirrors the result in its table.
 * The places list and the table model are kept in parallel, so list index i always describes table
 * row i. Table selection drives selectedPlace, and enableButtons sets button state from it
 * whenever the selection changes or this panel's window becomes active.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.IComputer;
import com.renbezo.entities.IPlace;
import com.renbezo.entities.Network;
import com.renbezo.entities.Place;
import com.renbezo.entities.Places;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class PublishForm extends GridPanel implements ListSelectionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Column order must match the order of values returned by getRow, because edit copies those
	 * values into the model by position.
	 */
	private static final String[] columns = new String[] {"name", "path", "open to", "password"};

	private final IMain main;
	/**
	 * Owner of the modal property dialogs, so they block input to the main window while open.
	 */
	private final JFrame mainFrame;
	private JButton addButton = makeButton(null, "Add", "Add new folder", new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			add();
		}
	});
	private JButton editButton = makeButton(null, "Edit", "Edit folder properties", new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			edit();
		}
	});
	private JButton removeButton = makeButton(null, "Remove", "Remove folder", new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			remove();
		}
	});
	private JButton backupButton = makeButton(null, "Backup", "Backup now", new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			backup();
		}
	});
	/**
	 * Only hides the enclosing window, so the same panel and its state can be shown again.
	 */
	private JButton cancelButton = makeButton(null, "Close", null, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			getTopLevelAncestor().setVisible(false);
		}
	});
	private DefaultTableModel model = new DefaultTableModel(columns, 0);
	private JTable table = new JTable(model);
	/**
	 * Parallel to the table model: add, remove and valueChanged all rely on list index and row
	 * index being equal.
	 */
	List<IPlace> places = new ArrayList<IPlace>();
	/**
	 * Null whenever no row is selected; only valueChanged sets it, and every button handler reads
	 * it.
	 */
	private IPlace selectedPlace;
	private JTextField message = new JTextField();

	public PublishForm(final IMain main, JFrame mainFrame) {
		this.main = main;
		this.mainFrame = mainFrame;
		
		table.getSelectionModel().addListSelectionListener(this);
		table.setColumnSelectionAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowVerticalLines(false);
		table.setShowGrid(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.getColumnModel().getColumn(0).setPreferredWidth(40);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(40);
		table.getColumnModel().getColumn(3).setPreferredWidth(30);

		// Listening on the global focus manager lets propertyChange see every window activation,
		// including this panel's own window.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener(this);

		// Both stay off until a row is selected, since edit and remove act on selectedPlace.
		editButton.setEnabled(false);
		removeButton.setEnabled(false);
		
		message.setEditable(false);
		message.setBorder(null);

		addWithConstraint(new JScrollPane(table),
				0, 0, 1, 4, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 5, 9, 0, 5);
		addWithConstraint(addButton,
				1, 0, 1, 1, 0.1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addWithConstraint(editButton,
				1, 1, 1, 1, 0.1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addWithConstraint(removeButton,
				1, 2, 1, 1, 0.1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addWithConstraint(backupButton,
				1, 3, 1, 1, 0.1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
		addWithConstraint(cancelButton,
				1, 4, 1, 1, 0.1, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL);
		
		// Loads rows in the store's order, so list and model start aligned.
		for (IPlace p : Places.getInstance().get()) {
			places.add(p);
			model.addRow(getRow(p));
		}
		// The panel has no root pane yet here, so only the enable states take effect; the default
		// button is set later from propertyChange.
		enableButtons();
		this.setPreferredSize(new Dimension(540, 220));
	}

	/**
	 * Creates an empty Place, which makes the properties form treat it as new and add it to Places
	 * on Apply. The dialog is modal, so setVisible blocks until the form hides it.
	 */
	private void add() {
		IPlace place = new Place();
		PublishPropertiesForm propertiesForm = new PublishPropertiesForm(mainFrame, place);
		final JDialog dialog = new JDialog(mainFrame, "Publish Properties", true);
		dialog.setLocationByPlatform(true);
		dialog.setContentPane(propertiesForm);
		dialog.pack();
		dialog.setVisible(true);
		
		// Cancel or closing the dialog leaves isOk false, and the unsaved Place is simply dropped.
		if (propertiesForm.isOk()) {
			model.addRow(getRow(place));
			places.add(place);
		}
	}

	/**
	 * The properties form changes selectedPlace in place, so the row is rebuilt from the same
	 * object after a successful Apply.
	 */
	private void edit() {
		PublishPropertiesForm propertiesForm = new PublishPropertiesForm(mainFrame, selectedPlace);
		final JDialog dialog = new JDialog(mainFrame, "Publish Properties", true);
		dialog.setLocationByPlatform(true);
		dialog.setContentPane(propertiesForm);
		dialog.pack();
		dialog.setVisible(true);
		
		if (propertiesForm.isOk()) {
			// column advances in step with getRow's values, so value k goes into column k.
			int column = 0;
			for (Object value : getRow(selectedPlace))
				model.setValueAt(value, table.getSelectedRow(), column++);
			model.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
		}
	}

	private void remove() {
		Places.getInstance().delete(selectedPlace);
		// Removing from the list before the model matters: removeRow fires a selection change, and
		// valueChanged must then find the list already shortened to match.
		places.remove(selectedPlace);
		model.removeRow(table.getSelectedRow());
	}

	/**
	 * Runs only when the selected place has backup enabled. It checks the target format, that the
	 * local path exists and that the target computer can be found, and then asks for confirmation
	 * before starting.
	 */
	private void backup() {
		if (selectedPlace != null && selectedPlace.getBackup()) {
			String backupTarget = selectedPlace.getBackupTarget();
			// A target such as "alice:laptop" splits into two parts; "alice" or "a:b:c" do not and
			// are rejected. A trailing colon also fails, since split drops trailing empty strings.
			String[] parts = backupTarget.split(":");
			if (parts.length != 2) {
				String msg = "Invalid backup target " + backupTarget;
				msg += "\nPlease use USER_NAME:COMPUTER_NAME format";
				JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			if (!new File(selectedPlace.getPath()).exists()) {
				String msg = "Path not exists: " + selectedPlace.getPath();
				JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// The first part is used as the user name and the second as the computer name.
			IComputer computer = Network.find(parts[0], parts[1]);
			if (computer == null) {
				String msg = "Can't find " + backupTarget;
				msg += "\nPlease verify that it is in your Home or Friends networks";
				JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			String msg = backupTarget + " found on " + computer.getIp();
			msg += "\nStart backup?";
			// With OK_CANCEL_OPTION, OK returns OK_OPTION, which has the same value (0) as
			// YES_OPTION, so the check below matches OK.
			int choice = JOptionPane.showConfirmDialog(this, msg, null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice == JOptionPane.YES_OPTION) {
				// Runs the backup action directly, passing a null event.
				new Actions.Backup(selectedPlace, computer).actionPerformed(null);
				// Close PublishForm and select the Status tab
				getTopLevelAncestor().setVisible(false);
				main.selectCopies();
			}
		} else {
			// No usable selection: refresh the buttons so Backup is hidden again.
			enableButtons();
		}
	}

	/**
	 * getSelectedRow is -1 when nothing is selected, which maps to a null selectedPlace.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int row = table.getSelectedRow();
		selectedPlace = row < 0 ? null : places.get(row);
		enableButtons();
	}

	private String[] getRow(IPlace p) {
		// Indexes 0, 1 and 2 match the radio button order in PublishPropertiesForm; an openTo
		// value outside 0–2 would throw an ArrayIndexOutOfBoundsException here.
		String[] openTo = {"me", "friends", "all"};
		return new String[] {
				p.getName(),
				p.getPath(),
				openTo[p.getOpenTo()],
				(p.getPassword() != null ? "\u2713" : "")	// password
		};
	}
	
	/**
	 * Edit and Remove need a selection. Backup is hidden rather than disabled unless the selected
	 * place has backup turned on.
	 */
	public void enableButtons() {
		editButton.setEnabled(selectedPlace != null);
		removeButton.setEnabled(selectedPlace != null);
		backupButton.setVisible(selectedPlace != null && selectedPlace.getBackup());
		// The root pane is null until the panel is inside a window; once it exists, Enter triggers
		// Edit when a row is selected and Close otherwise.
		if (getRootPane() != null)
			getRootPane().setDefaultButton(editButton.isEnabled() ? editButton : cancelButton);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Reacts only when the active window actually changes to this panel's own window, so the
		// default button is set once a root pane exists.
		if (evt.getPropertyName().equals("activeWindow")
				&& (evt.getNewValue() != evt.getOldValue())
				&& (evt.getNewValue() == getTopLevelAncestor())) {
			enableButtons();
		}
	}

}
