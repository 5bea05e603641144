package com.renbezo;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Drives the Swing windows of a client started in this JVM (TestClient.startHere), on the event thread. */
public class Gui {

	public static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait throws when called from the event thread, so the call runs in place.
		if (EventQueue.isDispatchThread()) return call.call();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// An exception from call is rethrown on this thread as it is; an Error reaches here
		// wrapped in InvocationTargetException.
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		// This is null for Callables that return nothing.
		return result.get();
	}

	/** For what opens a modal dialog: it would block invokeAndWait. */
	public static void later(Runnable run) {
		EventQueue.invokeLater(run);
	}

	/** The main window: the visible JFrame holding the tabs. */
	public static JFrame mainFrame() {
		for (Frame f : Frame.getFrames())
			if (f instanceof JFrame && f.isVisible() && !all(f, JTabbedPane.class).isEmpty()) return (JFrame) f;
		return null;
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, in component order, root excluded; callers taking get(0) rely on this
		// order.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type));
		}
		return found;
	}

	public static <T extends Component> T one(Container root, Class<T> type) {
		List<T> found = all(root, type);
		// Anything but exactly one match fails, with the count in the message.
		if (found.size() != 1) throw new AssertionError(found.size() + " " + type.getSimpleName() + " in " + root);
		return found.get(0);
	}

	/** Waits for a visible dialog whose content pane is of the given type. */
	public static <T extends Container> T dialog(Class<T> type) {
		// This polls for up to 30 s.
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && type.isInstance(((JDialog) w).getContentPane()))
					return type.cast(((JDialog) w).getContentPane());
			return null;
		}, type.getSimpleName());
	}

	/** Waits for a visible JOptionPane whose message holds text. */
	private static JOptionPane option(String text) {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					for (JOptionPane p : all(w, JOptionPane.class))
						if (message(p).contains(text)) return p;
			return null;
		}, "a message with " + text);
	}

	private static String message(JOptionPane pane) {
		// Wrapping flattens an array message into one text; a plain message "x" gives "[x]", so
		// contains still finds it.
		return Arrays.deepToString(new Object[] {pane.getMessage()});
	}

	/** Presses a button of the visible JOptionPane whose message holds text; returns the message. */
	public static String answer(String text, String button) {
		JOptionPane pane = option(text);
		click(pane, button);
		return message(pane);
	}

	/** Closes the window of the visible JOptionPane whose message holds text, as its close button does. */
	public static void close(String text) {
		Window w = SwingUtilities.getWindowAncestor(option(text));
		later(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Waits for a showing, enabled button with this text in root and clicks it on the event thread, without
	 * waiting for what it does (it may open a modal dialog).
	 */
	public static void click(Container root, String text) {
		AbstractButton b = waitFor(() -> {
			for (AbstractButton a : all(root, AbstractButton.class))
				if (text.equals(a.getText()) && a.isShowing() && a.isEnabled()) return a;
			return null;
		}, "button " + text);
		// This is queued so that a modal dialog opened by the click does not block the caller.
		later(b::doClick);
	}

	/** Right click on the main window's tabs, then a click on this item of the application menu (it may open a modal dialog). */
	public static void appMenu(String text) throws Exception {
		// The point (5, 5) lies on the tab strip.
		JMenuItem item = edt(() -> popup(one(mainFrame(), JTabbedPane.class), new Point(5, 5), text));
		later(item::doClick);
	}

	/** Right click on the first row of table whose cells, joined by '|', hold text, then a click on this item of its menu. */
	public static void rowMenu(JTable table, String text, String item) {
		JMenuItem found = waitFor(() -> {
			for (int row = 0; row < table.getRowCount(); row++) {
				StringBuilder cells = new StringBuilder("|");
				for (int c = 0; c < table.getColumnCount(); c++) cells.append(table.getValueAt(row, c)).append('|');
				if (!cells.toString().contains(text)) continue;
				Rectangle r = table.getCellRect(row, 0, true);
				return popup(table, new Point(r.x + 5, r.y + r.height / 2), item);
			}
			return null;
		}, "a row with " + text);
		later(found::doClick);
	}

	/** On the event thread: the item of the popup menu that a right click at p on c opens; the menu is closed again. */
	private static JMenuItem popup(Component c, Point p, String text) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
				p.x, p.y, 1, true, MouseEvent.BUTTON3));
		// The press has just opened the popup, so it heads the selected path.
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		// The menu is closed again; its items still work through doClick.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		for (JMenuItem item : all(menu, JMenuItem.class))
			if (text.equals(item.getText())) return item;
		throw new AssertionError("no item " + text);
	}

	/** Picks file in the file chooser that a modal dialog shows. */
	public static void choose(File file) {
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all(w, JFileChooser.class).isEmpty()) return all(w, JFileChooser.class).get(0);
			return null;
		}, "a file chooser");
		later(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits until find, run on the event thread, returns something. */
	public static <T> T waitFor(Callable<T> find, String what) {
		AtomicReference<T> found = new AtomicReference<>();
		TestClient.waitFor(() -> {
			try {
				// find runs on the event thread each round; an exception fails at once instead of
				// being retried.
				found.set(edt(find));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found.get() != null;
		}, 30000, what);
		return found.get();
	}
}
