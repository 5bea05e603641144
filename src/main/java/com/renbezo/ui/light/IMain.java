package com.renbezo.ui.light;

import com.renbezo.entities.IFolder;

import java.awt.TrayIcon;

import javax.swing.JFrame;

/**
 * What forms and controllers of the light UI may ask of the main window.
 */
public interface IMain {

	JFrame frame();

	void setMessageStatus(String text);

	/**
	 * messageType is the AWT tray kind, such as INFO, WARNING or ERROR.
	 */
	void displayTrayIconMessage(String mainText, String subText, TrayIcon.MessageType messageType);

	void selectCopies();

	void selectFriends();

	void refreshMyPlaces();

	void updateSelection(IFolder selectedFolder);
}
