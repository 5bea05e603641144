package com.renbezo.ui.light;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Base of the forms: a panel with a GridBagLayout where each addWithConstraint call adds exactly
 * one child, so children keep the order in which they were added.
 */
public class GridPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Space kept around a child added without explicit insets.
	 */
	private static final int INSET = 4;

	public GridPanel() {
		super(new GridBagLayout());
	}

	/**
	 * Any of icon, text and toolTip may be null.
	 */
	public static JButton makeButton(Icon icon, String text, String toolTip, ActionListener listener) {
		// JButton takes a null text or icon; a null tooltip turns the tooltip off.
		JButton button = new JButton(text, icon);
		button.setToolTipText(toolTip);
		button.addActionListener(listener);
		return button;
	}

	public void addWithConstraint(Component component, int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill) {
		// The long form with INSET on all four sides.
		addWithConstraint(component, gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, INSET, INSET, INSET, INSET);
	}

	public void addWithConstraint(Component component, int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill, int top, int left, int bottom, int right) {
		// No internal padding: ipadx and ipady are 0.
		GridBagConstraints c = new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty,
				anchor, fill, new Insets(top, left, bottom, right), 0, 0);
		// A new constraints object per call, so children never share constraints.
		add(component, c);
	}
}
