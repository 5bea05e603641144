/*
 * Shows a chat with one remote computer: a read-only transcript whose names and text are styled
 * per side, and a two-row input area that sends its contents when a line break is typed. Incoming
 * lines arrive through update; if the chat window is hidden, a tray message is shown and the panel
 * is remembered in a static field, so the static setVisible can reopen it. Showing the window
 * clears that field through componentShown, which the ancestor listener attaches to the window
 * itself.
 */
package com.renbezo.ui.light;

import com.renbezo.entities.Application;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.Network;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.TrayIcon;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.logging.Level;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class ChatPanel extends GridPanel implements DocumentListener, ComponentListener, AncestorListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Styles for the local user; the name style adds italics to the same family, size and colour
	 * as the message text.
	 */
	static SimpleAttributeSet MY_MESSAGES = new SimpleAttributeSet(); 
	static SimpleAttributeSet MY_NAME = new SimpleAttributeSet();
	static
	{
		StyleConstants.setForeground(MY_MESSAGES, Color.darkGray);
		StyleConstants.setFontFamily(MY_MESSAGES, "Arial");
		StyleConstants.setFontSize(MY_MESSAGES, 12);
		StyleConstants.setForeground(MY_NAME, Color.darkGray);
		StyleConstants.setItalic(MY_NAME, true);
		StyleConstants.setFontFamily(MY_NAME, "Arial");
		StyleConstants.setFontSize(MY_NAME, 12);
	}
	/**
	 * Friend styles mirror the local ones in blue, so the two sides differ by colour.
	 */
	static SimpleAttributeSet FRIEND_MESSAGES = new SimpleAttributeSet(); 
	static SimpleAttributeSet FRIEND_NAME = new SimpleAttributeSet();
	static
	{
		StyleConstants.setForeground(FRIEND_MESSAGES, Color.blue);
		StyleConstants.setFontFamily(FRIEND_MESSAGES, "Arial");
		StyleConstants.setFontSize(FRIEND_MESSAGES, 12);
		StyleConstants.setForeground(FRIEND_NAME, Color.blue);
		StyleConstants.setItalic(FRIEND_NAME, true);
		StyleConstants.setFontFamily(FRIEND_NAME, "Arial");
		StyleConstants.setFontSize(FRIEND_NAME, 12);
	}

	private JTextPane allMessages = new JTextPane();
	private JTextArea myMessages = new JTextArea();
	
	private final IMain main;
	private IComputer computer;
	/**
	 * Shared by every chat panel: it holds the most recent hidden chat that got a message, so only
	 * that one window is reopened by setVisible.
	 */
	private static ChatPanel chatToSetVisible;

	public ChatPanel(IMain main, IComputer computer)
	{
		this.main = main;
		this.computer = computer;
		addComponentListener(this);
		addAncestorListener(this);
		
		allMessages.setEditable(false);
		allMessages.setFont(Font.decode("Arial-12"));
		myMessages.setRows(2);
		myMessages.setFont(Font.decode("Arial-12"));
		myMessages.setLineWrap(true);
		myMessages.getDocument().addDocumentListener(this);
		
		addWithConstraint(new JScrollPane(allMessages),0,0,1,1,1.0,0.8, GridBagConstraints.CENTER,GridBagConstraints.BOTH,2,1,2,1);
		addWithConstraint(myMessages,0,1,1,1,1.0,0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,2,1,2,1);
		
		setPreferredSize(new Dimension(200, 250));
	}
	private void insertText(JTextPane textPane, String text, AttributeSet set)
	{
		// Inserting at the document length always appends to the end of the transcript.
		try { textPane.getDocument().insertString(textPane.getDocument().getLength(), text, set); }
		catch (BadLocationException e) { e.printStackTrace(); }
	}
	public void update(String line)
	{
		addLine(line,false);
		// A hidden window gets a tray notice; a later message to another hidden chat replaces the
		// remembered panel.
		if ( ! getTopLevelAncestor().isVisible()) {
			main.displayTrayIconMessage("Chat", computer.getUserName(), TrayIcon.MessageType.INFO);
			chatToSetVisible = this;
		}
	}

	@Override public void changedUpdate(DocumentEvent e) {
	}
	@Override public void insertUpdate(DocumentEvent e)
	{
		// If the inserted text cannot be read, the newline default treats the insertion as a
		// finished line.
		String text = "\n";
		try { text = myMessages.getText(e.getOffset(), e.getLength()); }
		catch (BadLocationException e1) { Application.logger().log(Level.WARNING, "", e1); }
		// Enter, or a paste ending in a line break, sends the whole input, trailing line break
		// included, so each transcript entry ends its own line.
		if (text.endsWith("\n"))
		{
			// Length and text are captured now because the work below runs later, after further
			// edits may have happened.
			final int length = myMessages.getDocument().getLength();
			final String line = myMessages.getText();
			Runnable r = new Runnable() {
				@Override public void run()
				{
					try
					{
						// The document cannot be changed while it is notifying listeners, hence
						// invokeLater; the minimum keeps the removal inside the document if it
						// shrank meanwhile, and text typed after the captured length stays in the
						// input.
						int l = Math.min(length, myMessages.getDocument().getLength());
						myMessages.getDocument().remove(0, l);
						addLine(line,true);
						// A send failure is only logged; by then the line is already in the
						// transcript and gone from the input.
						Network.getRemote().sendChat(computer,line);
					}
					catch(Exception ex) {
						Application.logger().log(Level.WARNING, "", ex);
					}
				}
			};
			SwingUtilities.invokeLater(r);
		}
	}
	@Override public void removeUpdate(DocumentEvent e) {
	}
	private void addLine(String line, boolean me)
	{
		if (me)
		{
			insertText(allMessages,Network.getThisComputer().getUserName() + ": ",MY_NAME);
			insertText(allMessages,line,MY_MESSAGES);
		}
		else
		{
			insertText(allMessages,computer.getUserName() + ": ",FRIEND_NAME);
			insertText(allMessages,line,FRIEND_MESSAGES);
		}
	}
	@Override public void componentHidden(ComponentEvent e) { }
	@Override public void componentMoved(ComponentEvent e) { }
	@Override public void componentResized(ComponentEvent e) { }
	/**
	 * Clears the remembered panel once its window is shown by any means.
	 */
	@Override public void componentShown(ComponentEvent e) { if (chatToSetVisible == this) chatToSetVisible = null; }
	/**
	 * The component listener goes on the window so componentShown fires when the window opens, not
	 * just this panel. This fires on every show, so the listener is removed first to stay added once.
	 */
	@Override public void ancestorAdded(AncestorEvent event) { getTopLevelAncestor().removeComponentListener(this); getTopLevelAncestor().addComponentListener(this); }
	@Override public void ancestorMoved(AncestorEvent event) { }
	@Override public void ancestorRemoved(AncestorEvent event) { }
	
	/**
	 * Does nothing when no hidden chat has received a message since it was last shown.
	 */
	public static void setVisible() { if (chatToSetVisible != null) chatToSetVisible.getTopLevelAncestor().setVisible(true); }
}
