/*
 * A Swing panel for choosing which friends may read a space, or read and write it. The constructor
 * fills three sorted list models: all friends, the current read users and the current write users.
 * It lays them out with arrow buttons between them, and the arrow handlers only move names between
 * the models. Nothing reaches the space until Ok, which replaces its read and write user sets with
 * the model contents, saves the spaces and hides the enclosing window; Cancel just hides it.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.ISpace;
import com.renbezo.entities.Network;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SpaceFriendsForm extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Base gap in pixels; the outer left edge of the Friends column and the Friends label's top
	 * use twice this value.
	 */
	private static final int PADDING = 5;
	private JList allFriends;
	private JList readOnly;
	private JList readWrite;
	private JButton addToReadOnly;
	private JButton removeFromReadOnly;
	private JButton addToReadWrite;
	private JButton removeFromReadWrite;
	private JButton ok;
	private JButton cancel;
	
	/**
	 * Each model stays sorted by toString and holds no repeats, because every insertion goes
	 * through addInOrder; the three JLists built below are views over these models.
	 */
	private DefaultListModel allFriendsModel = new DefaultListModel();
	private DefaultListModel readOnlyModel = new DefaultListModel();
	private DefaultListModel readWriteModel = new DefaultListModel();

	private ISpace space;

	public SpaceFriendsForm(ISpace space) {
		super(new GridBagLayout());
		this.space = space;
		addToReadOnly = GridPanel.makeButton(Icons.IconType.RIGHT_ARROW.getIcon(), null, "Adds selected friends to read only list", this);
		removeFromReadOnly = GridPanel.makeButton(Icons.IconType.LEFT_ARROW.getIcon(), null, "Removes selected friends from read only list", this);
		addToReadWrite = GridPanel.makeButton(Icons.IconType.RIGHT_ARROW.getIcon(), null, "Adds selected friends to read write list", this);
		removeFromReadWrite = GridPanel.makeButton(Icons.IconType.LEFT_ARROW.getIcon(), null, "Removes selected friends from read write list", this);
		ok = GridPanel.makeButton(null, "  Ok  ", null, this);
		cancel = GridPanel.makeButton(null, "Cancel", null, this);
		
		// Loading through addInOrder sorts each list no matter what order the source returns names
		// in, and drops repeated names.
		for (String user : Network.getFriends().getFriendUsers())
			addInOrder(allFriendsModel, user);
		
		for (String user : space.getReadUsers())
			addInOrder(readOnlyModel, user);
		
		for (String user : space.getWriteUsers())
			addInOrder(readWriteModel, user);
		
		allFriends = new JList(allFriendsModel);
		readOnly = new JList(readOnlyModel);
		readWrite = new JList(readWriteModel);
		
		// Grid layout: column 0 holds the Friends label and the friends list, which spans rows 1
		// to 5. Column 1 holds the arrow buttons. Column 2 holds Read Only in rows 1 and 2 and
		// Read & Write in rows 4 and 5, under their labels in rows 0 and 3. Ok and Cancel sit in
		// row 6.
		GridBagConstraints c;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(PADDING*2, PADDING*2, 0, PADDING);
		this.add(new JLabel("Friends"), c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 0;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(PADDING, PADDING, 0, PADDING);
		this.add(new JLabel("Read Only"), c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(PADDING, PADDING, 0, PADDING);
		this.add(new JLabel("Read & Write"), c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridheight = 5;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.insets = new Insets(PADDING, PADDING*2, PADDING, PADDING);
		this.add(new JScrollPane(allFriends), c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.gridheight = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(new JScrollPane(readOnly), c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 4;
		c.gridheight = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(new JScrollPane(readWrite), c);
		
		// Weight 0.25 with a SOUTH anchor here and a NORTH anchor on the matching remove button
		// pulls each add/remove pair together at the middle of its list's two rows.
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.weighty = 0.25;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(addToReadOnly, c);
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = 0.25;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(removeFromReadOnly, c);
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 4;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.weighty = 0.25;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(addToReadWrite, c);
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 5;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.NORTH;
		c.weighty = 0.25;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(removeFromReadWrite, c);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 6;
		c.gridheight = 1;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(ok, c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 6;
		c.gridheight = 1;
		c.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
		this.add(cancel, c);
		
		this.setPreferredSize(new Dimension(280, 280));
	}

	/**
	 * Dispatches by comparing the event source against each button by identity.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == ok) {
			// The space's sets are emptied first so that users removed from the lists are dropped;
			// the models are then written back in their sorted order.
			space.clearReadUsers();
			space.clearWriteUsers();
			Enumeration<?> elements = readOnlyModel.elements();
			while (elements.hasMoreElements()) {
				space.addReadUser((String)elements.nextElement());
			}
			
			elements = readWriteModel.elements();
			while (elements.hasMoreElements()) {
				space.addWriteUser((String)elements.nextElement());
			}
			// Saves through the home object and then hides whatever top-level window contains this
			// panel.
			Network.getHome().saveSpaces();
			getTopLevelAncestor().setVisible(false);
		} else if (source == cancel) {
			// Cancel writes nothing to the space, but moves already made stay in the models, so
			// they show again if this same panel is displayed again.
			getTopLevelAncestor().setVisible(false);			
		} else if (source == addToReadOnly) {
			// Adding to one access list also takes the same names out of the other. For example,
			// moving bob to Read Only while he is in Read & Write leaves him only in Read Only.
			for (Object v : allFriends.getSelectedValues()) {
				addInOrder(readOnlyModel, v);
				readWriteModel.removeElement(v);
			}
			allFriends.clearSelection();
		} else if (source == addToReadWrite) {
			for (Object v : allFriends.getSelectedValues()) {
				addInOrder(readWriteModel, v);
				readOnlyModel.removeElement(v);
			}
			allFriends.clearSelection();
		} else if (source == removeFromReadOnly) {
			// Removal only touches the access list; the name stays in the friends list on the
			// left.
			for (Object v : readOnly.getSelectedValues()) {
				readOnlyModel.removeElement(v);
			}
		} else if (source == removeFromReadWrite) {
			for (Object v : readWrite.getSelectedValues()) {
				readWriteModel.removeElement(v);
			}
		}
	}
	
	/**
	 * Inserts before the first entry whose text sorts after the new one, or appends, and skips the
	 * insert when an equal text exists. This relies on the model already being sorted. Example:
	 * [ann, cid] plus bob gives ann<bob (continue), then cid>bob, so bob is inserted at index 1:
	 * [ann, bob, cid]. Adding ann again hits compare 0 and returns.
	 */
	private void addInOrder(DefaultListModel model, Object object) {
		for (int i = 0; i < model.getSize(); i++) {
			int compare = model.get(i).toString().compareTo(object.toString());
			if (compare == 0)
				return;
			
			if (compare > 0) {
				model.add(i, object);
				return;
			}
		}
		model.addElement(object);
	}		
}
