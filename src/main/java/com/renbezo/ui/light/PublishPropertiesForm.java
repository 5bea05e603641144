/*
 * Edits one IPlace in a modal dialog: its name, folder path, who it is open to, its backup target
 * and its daily backup hour, with the last backup result shown read-only. The constructor fills
 * the fields from the place. Apply validates the input, writes it back into the same IPlace and
 * then adds or updates it in the Places store. A caller opens the form in a modal dialog and reads
 * isOk after the dialog closes to learn whether the place was saved. Errors appear in a red status
 * line that any edit or toggle clears.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;
import com.renbezo.entities.IPlace;
import com.renbezo.entities.Places;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class PublishPropertiesForm extends GridPanel implements ItemListener, CaretListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance shares one chooser, created on first Browse. Sharing it keeps the
	 * last browsed directory between dialogs.
	 */
	private static JFileChooser fileChooser;
	
	private JLabel nameLabel = new JLabel("Name: ", SwingConstants.TRAILING);
	private JTextField nameField = new JTextField(10);
	private JLabel pathLabel = new JLabel("Path: ", SwingConstants.TRAILING);
	private JTextField pathField = new JTextField(20);
	/**
	 * The whole name must be one or more word characters, so "docs_2" passes while "my docs" or an
	 * empty string fails.
	 */
	private static final Pattern namePattern = Pattern.compile("^[\\d\\w]+$");
	private JButton browse = makeButton(null, "Browse", null, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			browse();
		}
	});
	private JButton apply = makeButton(null, "Apply", null, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			apply();
		}
	});
	private JButton cancel = makeButton(null, "Cancel", null, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			PublishPropertiesForm.this.getTopLevelAncestor().setVisible(false);
		}
	});
	private ButtonGroup openToGroup = new ButtonGroup();
	private JRadioButton openToMe = new JRadioButton("Open to my devices only");
	private JRadioButton openToFriends = new JRadioButton("Open to me and my friends");
	private JRadioButton openToAll = new JRadioButton("Open to everyone");
	private JCheckBox backup = new JCheckBox("Backup to: ");
	private JTextField backupTarget = new JTextField();
	private JCheckBox backupAuto = new JCheckBox("Auto Daily Backup at: ");
	/**
	 * The list index equals the hour of day: index 0 is "12 am", index 13 is "01 pm".
	 * getBackupHour and the constructor both rely on this order.
	 */
	private SpinnerListModel hoursModel = new SpinnerListModel(new String[]{
			"12 am", "01 am", "02 am", "03 am", "04 am", "05 am",
			"06 am", "07 am", "08 am", "09 am", "10 am", "11 am",
			"12 pm", "01 pm", "02 pm", "03 pm", "04 pm", "05 pm",
			"06 pm", "07 pm", "08 pm", "09 pm", "10 pm", "11 pm"
	});
	private JSpinner backupHour = new JSpinner(hoursModel);
	private JLabel lastBackupLabel = new JLabel("Last Backup: ", SwingConstants.TRAILING);
	private JTextField lastBackupTime = new JTextField(10);
	private JTextField lastBackupMsg = new JTextField(20);
	private JTextField message = new JTextField();

	private final JFrame mainFrame;
	private final IPlace place;
	/**
	 * True when the place had no name on entry, which is how PublishForm's Add passes a fresh
	 * Place.
	 */
	private boolean newPlace;
	/**
	 * Set only after a successful Apply; Cancel or a failed validation leaves it false.
	 */
	private boolean ok;
	
	public PublishPropertiesForm(JFrame mainFrame, IPlace place) {
		this.mainFrame = mainFrame;
		this.place = place;
		this.newPlace = place.getName() == null;

		nameField.addCaretListener(this);
		nameField.setText(place.getName() == null ? "" : place.getName());
		nameLabel.setLabelFor(nameField);
		addWithConstraint(nameLabel,
				0, 0, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE);
		addWithConstraint(nameField, 
				1, 0, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		pathField.addCaretListener(this);
		pathField.setText(place.getPath() == null ? "" : place.getPath());
		pathLabel.setLabelFor(pathField);
		addWithConstraint(pathLabel,
				0, 1, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE);
		addWithConstraint(pathField, 
				1, 1, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		addWithConstraint(browse, 
				3, 1, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE);

		openToMe.addItemListener(this);
		openToFriends.addItemListener(this);
		openToAll.addItemListener(this);
		openToGroup.add(openToMe);
		openToGroup.add(openToFriends);
		openToGroup.add(openToAll);
		// openTo 1 selects friends and 2 selects everyone; any other value, including 0, falls
		// back to "my devices only".
		switch (place.getOpenTo()) {
		case 1:
			openToFriends.setSelected(true);
			break;
		case 2:
			openToAll.setSelected(true);
			break;
		default:
			openToMe.setSelected(true);
		}
		// Disabled so the user can't type in it; the disabled text colour is what makes error
		// messages red.
		message.setEnabled(false);
		message.setDisabledTextColor(Color.RED);
		addWithConstraint(openToMe,
				0, 2, 4, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE, 10, 5, 5, 5);
		addWithConstraint(openToFriends,
				0, 3, 4, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE);
		addWithConstraint(openToAll,
				0, 4, 4, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 10, 5);

		backup.setSelected(place.getBackup());
		if (place.getBackupTarget() != null)
			backupTarget.setText(place.getBackupTarget());
		backup.addItemListener(this);
		// The target field is editable only while Backup is checked, and itemStateChanged keeps
		// this in step.
		backupTarget.setEnabled(backup.isSelected());
		backupTarget.setToolTipText("user_name:computer_name");
		addWithConstraint(backup,
				0, 5, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 5, 5);
		addWithConstraint(backupTarget,
				2, 5, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 5, 5, 5);
		
		backupAuto.setSelected(place.isBackupDaily());
		backupAuto.addItemListener(this);
		backupHour.setEnabled(backupAuto.isSelected());
		backupHour.setToolTipText("backup hour");
		// Clamps negative hours to 0 and wraps values above 23, so the stored -1 (no daily backup)
		// shows "12 am" and 25 would show "01 am".
		backupHour.setValue(hoursModel.getList().get(Math.max(0, place.getBackupHour()) % 24));
		addWithConstraint(backupAuto,
				0, 6, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 5, 5);
		addWithConstraint(backupHour,
				2, 6, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 5, 5, 5);
		
		lastBackupTime.setEnabled(false);
		lastBackupMsg.setEnabled(false);
		// A last backup time of 0 means no backup has run, so both fields stay blank.
		if (place.getLastBackup() != 0) {
			lastBackupTime.setText(
					new SimpleDateFormat("E, dd MMM yyyy HH:mm").format(new Date(place.getLastBackup())));
			lastBackupMsg.setText(place.getLastBackupMsg());
		}
		addWithConstraint(lastBackupLabel,
				0, 7, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 5, 5);
		addWithConstraint(lastBackupTime,
				1, 7, 1, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 5, 5, 5);
		addWithConstraint(lastBackupMsg,
				2, 7, 2, 1, 0.5, 0.5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5, 5, 10, 5);

		addWithConstraint(apply,
				2, 8, 1, 1, 0.5, 0.5, GridBagConstraints.EAST, GridBagConstraints.NONE);
		addWithConstraint(cancel,
				3, 8, 1, 1, 0.5, 0.5, GridBagConstraints.EAST, GridBagConstraints.NONE);
		
		addWithConstraint(message,
				0, 9, 4, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
	}
	
	/**
	 * Read by the caller after the modal dialog returns; true only if Apply reached the save step.
	 */
	public boolean isOk() {
		return ok;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getItem() == backup)
			backupTarget.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		else if (e.getItem() == backupAuto)
			backupHour.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
		message.setText("");
	}
	
	/**
	 * DIRECTORIES_ONLY restricts the choice to folders; the path field changes only when the user
	 * approves a selection.
	 */
	private void browse() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setApproveButtonText("Select");
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);
		}
		int returnVal = fileChooser.showOpenDialog(mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION)
			pathField.setText(fileChooser.getSelectedFile().getAbsolutePath());
	}
	
	private void apply() {
		// Checks run in order (name present, name pattern, then path readable), and the first
		// failure is shown and stops Apply.
		if (Utils.isEmpty(nameField.getText())) {
			message.setText("name required");
			return;
		} else if (!namePattern.matcher(nameField.getText()).matches()) {
			message.setText("invalid name: only word characters and digits are allowed");
			return;
		} else if (Utils.isEmpty(pathField.getText()) || !new File(pathField.getText()).canRead()) {
			message.setText("path not exist or not readable");
			return;
		}
		// The place is changed before the duplicate-name check below, so a rejected new place
		// already holds the typed values but is not stored, and ok stays false.
		place.setName(nameField.getText());
		place.setPath(pathField.getText());

		place.setBackup(backup.isSelected());
		// The target text is saved even when Backup is unchecked, so it comes back if backup is
		// turned on again.
		place.setBackupTarget(backupTarget.getText());
		place.setBackupHour(getBackupHour());

		// Encodes the radio choice as 0, 1 or 2, the same indexes PublishForm's getRow uses for
		// its labels.
		place.setOpenTo(openToMe.isSelected() ? 0 : (openToFriends.isSelected() ? 1 : 2));

		// Only new places are checked for an existing name; an edited place is passed to update
		// without that check.
		if (newPlace) {
			if (Places.getInstance().hasName(place.getName())) {
				message.setText("name already exist");
				return;
			} else {
				Places.getInstance().add(place);
			}
		} else {
			Places.getInstance().update(place);
		}
		ok = true;

		// Close PublishPropertiesForm
		getTopLevelAncestor().setVisible(false);
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		message.setText("");
	}
	
	/**
	 * Returns -1 when daily backup is off; otherwise the selected entry's list index, which is the
	 * hour 0–23.
	 */
	private int getBackupHour() {
		if (!backupAuto.isSelected())
			return -1;
		Object value = backupHour.getValue();
		return hoursModel.getList().indexOf(value);
	}
}
