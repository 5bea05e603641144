package com.renbezo.ui.light;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;

/**
 * Text field that shows a hint while it is empty and offers a Cut/Copy/Paste popup. The hint is
 * the field's own text, drawn in hintFont and hintColor, so getText() returns the hint while it is
 * shown; it is removed when the field gains focus and comes back when the field loses focus empty
 * or setText("") is called while the field has no focus.
 */
public class JTextFieldWithPopup extends JTextField implements DocumentListener, FocusListener {
	private static final long serialVersionUID = 1L;

	protected final Font hintFont;
	protected final Color hintColor;
	private final Font textFont;
	private final Color textColor;
	private final String hint;
	private boolean showingHint;

	public JTextFieldWithPopup(String hint) {
		this.hint = hint;
		// Normal font and colour are captured before showHint replaces them.
		textFont = getFont();
		textColor = getForeground();
		hintFont = textFont.deriveFont(Font.ITALIC);
		hintColor = Color.GRAY;

		JPopupMenu popup = new JPopupMenu();
		popup.add(new DefaultEditorKit.CutAction()).setText("Cut");
		popup.add(new DefaultEditorKit.CopyAction()).setText("Copy");
		popup.add(new DefaultEditorKit.PasteAction()).setText("Paste");
		setComponentPopupMenu(popup);

		// The hint is set before the listener is added: subclasses may override validateText with
		// code that reads fields of their outer class, which are not set yet while this runs.
		showHint();
		getDocument().addDocumentListener(this);
		addFocusListener(this);
	}

	/**
	 * Called after every change of the text, the hint included. Does nothing here.
	 */
	protected void validateText() {
	}

	@Override
	public void setText(String text) {
		// With focus, empty text gives a real empty field to type in; without focus it brings back
		// the hint.
		if ((text == null || text.isEmpty()) && !hasFocus()) {
			showHint();
		} else {
			showText(text);
		}
	}

	private void showHint() {
		showingHint = true;
		setFont(hintFont);
		setForeground(hintColor);
		// super.setText skips this class's setText; once the listener is added it still reaches
		// validateText.
		super.setText(hint);
	}

	private void showText(String text) {
		showingHint = false;
		setFont(textFont);
		setForeground(textColor);
		super.setText(text);
	}

	@Override
	public void focusGained(FocusEvent e) {
		if (showingHint) {
			// Clearing fires document events, so validateText sees the empty text.
			showText("");
		}
	}

	@Override
	public void focusLost(FocusEvent e) {
		// While the hint shows, getText returns the hint, so losing focus leaves it as is.
		if (getText().isEmpty()) {
			showHint();
		}
	}

	@Override public void insertUpdate(DocumentEvent e) { validateText(); }
	@Override public void removeUpdate(DocumentEvent e) { validateText(); }
	@Override public void changedUpdate(DocumentEvent e) { validateText(); }
}
