/*
 * A menu of radio items for the upload rate limit stored under UDP_UPLOAD_LIMIT. The constructor
 * marks the item matching the stored limit. Picking an item writes its byte rate back to the
 * properties and saves them.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.Application;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class UploadLimitMenu extends JMenu implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constants run from highest to lowest value, and the constructor's default selection depends
	 * on that order. Each constant also holds the item built for it; since constants are shared,
	 * the last menu constructed owns these references.
	 */
	private enum Options {
		Unlimited("Unlimited", Integer.MAX_VALUE),
		K100("100KB/sec",  100000),
		K60("60KB/sec",   60000),
		K40("40KB/sec",   40000),
		K20("20KB/sec",   20000),
		K10("10KB/sec",   10000),
		;
		
		private String label;
		private int value;
		private JRadioButtonMenuItem button;
		Options(String label, int value) {
			this.label = label;
			this.value = value;
		}
		public String getLabel() {
			return label;
		}
		public int getValue() {
			return value;
		}
		
		private JRadioButtonMenuItem getButton() {
			return button;
		}
		private void setButton(JRadioButtonMenuItem button) {
			this.button = button;
		}
	}
	
	private JRadioButtonMenuItem[] buttons = new JRadioButtonMenuItem[Options.values().length];
	
	public UploadLimitMenu() {
		super("Upload Limit");
		
		ButtonGroup group = new ButtonGroup();
		
		int defaultValue = Application.PropertyKey.UDP_UPLOAD_LIMIT.getInt();
		boolean isDefault = false; 
		
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = new JRadioButtonMenuItem(Options.values()[i].getLabel());
			// Selects the first option not above the stored limit, which is the largest such one.
			// A stored 50000 skips Unlimited, 100000 and 60000 and selects 40KB/sec. A limit under
			// 10000 leaves no item selected.
			if (!isDefault && Options.values()[i].getValue() <= defaultValue) {
				isDefault = true;
				buttons[i].setSelected(true);
			}
			buttons[i].addActionListener(this);
			group.add(buttons[i]);
			add(buttons[i]);
			Options.values()[i].setButton(buttons[i]);
		}
	}

	public void actionPerformed(ActionEvent arg0) {
		for (Options option : Options.values()) {
			if (option.getButton() == arg0.getSource()) {
				option.getButton().setSelected(true);
				// Stores the byte rate as a decimal string and saves the properties immediately.
				Application.PropertyKey.UDP_UPLOAD_LIMIT.set(String.valueOf(option.getValue()));
				Application.saveProperties();
				break;
			}
		}
	}
}
