package com.renbezo.ui.light;

import java.awt.Image;

import javax.swing.ImageIcon;

public class Icons {

	/**
	 * Each icon is read from the class path under images/ on first use and then kept, so the same
	 * ImageIcon and Image objects are returned every time and may be compared by reference.
	 */
	public enum IconType {
		TRAY_DEFAULT("tray_default.png"),
		TRAY_PROGRESS("tray_progress.png"),
		SEND("send.png"),
		RECV("recv.png"),
		STATUS_DEFAULT("status_default.png"),
		STATUS_UPLOAD("status_upload.png"),
		LOGO("logo.png"),
		OK_SMALL("ok_small.png"),
		NO_SMALL("no_small.png"),
		RIGHT_ARROW("right_arrow.png"),
		LEFT_ARROW("left_arrow.png"),
		;

		private final String fileName;
		private ImageIcon icon;

		IconType(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * Synchronized so threads racing on first use still create and keep a single ImageIcon.
		 */
		public synchronized ImageIcon getIcon() {
			if (icon == null) {
				// Resolved from the class path root, e.g. images/logo.png.
				icon = new ImageIcon(Icons.class.getClassLoader().getResource("images/" + fileName));
			}
			return icon;
		}

		/**
		 * Goes through getIcon, so the Image always belongs to the one kept icon.
		 */
		public Image getImage() {
			return getIcon().getImage();
		}
	}
}
