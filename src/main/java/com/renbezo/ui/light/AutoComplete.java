/*
 * Offers completions for a text field from a list of earlier values, which can be loaded from and
 * saved to a UTF-8 file with one value per line. Each edit of the field rebuilds a popup of stored
 * values that start with the typed text, and picking an entry with the mouse or Enter copies it
 * into the field. saveValue moves the current text to the front of the list, caps the list at
 * maxValues and rewrites the file.
 */
package com.renbezo.ui.light;

import com.valrador.common.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AutoComplete implements DocumentListener, KeyListener {
	private final JTextField textField;
	private final int maxValues;
	private final String hintText;
	private JPopupMenu popup;

	private List<String> values;
	private Path valuesPath;

	public AutoComplete(JTextField textField, File file, int maxValues, String hintText)
	{
		this.textField = textField;
		this.maxValues = maxValues;
		this.hintText = hintText;
		this.textField.getDocument().addDocumentListener(this);
		this.textField.addKeyListener(this);
		// A missing or unreadable file, or a null file whose getAbsolutePath call throws, falls
		// back to an empty list, so a first run starts with no history.
		try {
			valuesPath = Paths.get(file.getAbsolutePath());
			values = Files.readAllLines(valuesPath,StandardCharsets.UTF_8);
		}
		catch(Throwable t) {
			values = new ArrayList<String>();
		}
	}
	public AutoComplete(JTextField textField, List<String> values, int maxValues, String hintText) {
		this(textField,(File)null,maxValues,hintText);
		// The null file leaves valuesPath unset here, so these values are kept in memory only.
		this.values.addAll(values);
	}
	public void saveValue()
	{
		String v = textField.getText();
		// Removing first keeps each value once, most recent first; with [a, b, c] and maxValues 3,
		// saving c gives [c, a, b] and then saving d gives [d, c, a].
		values.remove(v);
		values.add(0,v);
		while(values.size()>maxValues)
			values.remove(values.size()-1);
		try
		{
			// Write failures are ignored, so the in-memory list still holds the new value.
			Files.write(valuesPath,values,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch(Throwable t) {
			
		}
	}
	@Override public void insertUpdate(DocumentEvent e) { updatePopup(); }
	@Override public void removeUpdate(DocumentEvent e) { updatePopup(); }
	@Override public void changedUpdate(DocumentEvent e) { updatePopup(); }
	
	private void updatePopup()
	{
		String t = textField.getText();
		// An empty field or one showing the hint text offers no completions.
		if (Utils.isEmpty(t) || t.equals(hintText)) return;
		List<String> vp = new ArrayList<String>();
		for(String v:values)
			if (v.startsWith(t) && ! v.equals(t))
				vp.add(v);
		popup = Actions.getInstance().getPopupMenu();
		if (vp.isEmpty())
			popup.setVisible(false);
		else
		{
			for(final String v:vp) {
				JMenuItem menuItem = popup.add(v);
				menuItem.setName(v);
				menuItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						textField.setText(v);
					}
				});
			}
			popup.revalidate(); popup.pack(); popup.repaint();
			popup.show(textField,0,textField.getHeight());
			popup.transferFocus();
		}
		// Focus goes back to the field so typing continues while the popup shows.
		textField.requestFocus();
	}
	public void keyTyped(KeyEvent e) {
	}
	public void keyPressed(KeyEvent e) {
		if (popup == null || ! popup.isVisible()) return;
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			for(int i=0;i<popup.getComponentCount();i++) {
				JMenuItem menuItem = (JMenuItem)popup.getComponent(i); 
				// Enter picks the armed item, the one highlighted by arrow keys or the mouse; each
				// item's name was set to its value when the popup was built.
				if (menuItem.isArmed())
				{
					textField.setText(menuItem.getName());
					break;
				}
			}
		}
	}
	public void keyReleased(KeyEvent e) {
	}
	
	public static void main(String [] args)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run()
			{
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				JTextField f = new JTextField(10);
				new AutoComplete(f,Arrays.asList("aa_1", "aa_2", "bcd"),10,"hint");
				JPanel p = new JPanel();
				p.add(f);
				frame.add(p);
				frame.pack();
				frame.setVisible(true);		
			}
		});
	}
}
