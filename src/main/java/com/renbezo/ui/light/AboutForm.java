/*
 * Builds an about panel with the logo, the running version and a home address, plus an Ok button
 * that hides the window holding the panel.
 */
package com.renbezo.ui.light;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public class AboutForm extends GridPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JLabel logo = new JLabel();
	private JLabel version = new JLabel();
	private JLabel home = new JLabel();
	private JButton ok = makeButton(null, "Ok", null,this);

	public AboutForm()
	{
		logo.setIcon(Icons.IconType.LOGO.getIcon());
		// The version comes from the Implementation-Version attribute of the package manifest,
		// which the Java runtime reports as null when that attribute is not available.
		version.setText("Version " + getClass().getPackage().getImplementationVersion());
		home.setText("http://www.appsite.example/");
		addWithConstraint(logo,0,0,1,2,0.0,0, GridBagConstraints.WEST,GridBagConstraints.NONE);
		addWithConstraint(version,1,0,1,1,0.0,0.2, GridBagConstraints.SOUTHWEST,GridBagConstraints.NONE);
		addWithConstraint(home,1,1,1,1,0.0,0.2, GridBagConstraints.SOUTHWEST,GridBagConstraints.NONE);
		addWithConstraint(ok,0,2,2,1,0.0,0, GridBagConstraints.CENTER,GridBagConstraints.NONE);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the Ok button is handled; hiding the top-level window keeps it so it can be shown
		// again.
		Object source = e.getSource();
		if (source == ok)
			getTopLevelAncestor().setVisible(false);
	}
}
