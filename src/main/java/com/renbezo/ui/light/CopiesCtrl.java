package com.renbezo.ui.light;

import com.renbezo.entities.Copies;
import com.renbezo.entities.ICopiesListener;
import com.renbezo.entities.ICopy;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Status panel: one table row per copy reported by Copies, in the order the copies were added,
 * with a popup menu acting on the selected rows.
 */
public class CopiesCtrl implements ICopiesListener {

	/**
	 * The order matches the cases of getValueAt; index 7, Error, is its default case.
	 */
	private static final String[] columns = new String[] {"Name", "From", "To", "Size", "Progress", "Rate", "Status", "Error"};

	/**
	 * Row i of the table is copies.get(i); it is only read and changed on the event thread.
	 */
	private List<ICopy> copies = new ArrayList<ICopy>();
	private CopiesModel model = new CopiesModel();
	private JTable table = new JTable(model);
	private JScrollPane scroll = new JScrollPane(table);

	private class CopiesModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return copies.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			ICopy copy = copies.get(row);
			switch (column) {
			case 0: return copy.getName();
			case 1: return copy.getFromComputerName();
			case 2: return copy.getToComputerName();
			case 3: return formatSize(copy.getFileSize());
			// The cast truncates, so 0.999 shows as 99% and only a full 1.0 shows 100%.
			case 4: return (int) (copy.getCompleted() * 100) + "%";
			// the rate is a moving average that is only meaningful while bytes flow
			case 5: return copy.getStatus() == ICopy.CopyStatus.IN_PROGRESS ? formatSize(copy.getRate()) + "/s" : "";
			// For example PAUSED_APPROVE shows as "paused approve".
			case 6: return copy.getStatus().name().toLowerCase().replace('_', ' ');
			default: return copy.getError() == null ? "" : copy.getError();
			}
		}
	}

	public CopiesCtrl(IMain main) {
		table.setShowVerticalLines(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		// Column 7 is Error.
		table.getColumnModel().getColumn(7).setPreferredWidth(100);
		// The table fills the whole scroll pane, so a right click below the last row still opens
		// the popup with its "Remove all" items.
		table.setFillsViewportHeight(true);
		table.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { handlePopup(e); }
			@Override public void mouseReleased(MouseEvent e) { handlePopup(e); }
		});
		Copies.getInstance().addListener(this);
	}

	public JComponent getComponent() {
		return scroll;
	}

	/**
	 * Copies calls this from network and timer threads; the change is reposted to the event thread
	 * before the list and table are touched.
	 */
	@Override
	public void copyChanged(final ICopy copy, final ChangeType event) {
		// Re-enters this method on the event thread, so the code below runs only there.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					copyChanged(copy, event);
				}
			});
			return;
		}

		// Found by equals; -1 when the copy has no row.
		int row = copies.indexOf(copy);
		switch (event) {
		case COPY_ADDED:
			// A repeated COPY_ADDED is ignored, so a copy never has two rows.
			if (row < 0) {
				copies.add(copy);
				// Appended, so the new row is the last index.
				model.fireTableRowsInserted(copies.size() - 1, copies.size() - 1);
			}
			break;
		case COPY_CHANGED:
			// Changes and removals of a copy without a row are ignored.
			if (row >= 0) {
				model.fireTableRowsUpdated(row, row);
			}
			break;
		case COPY_REMOVED:
			if (row >= 0) {
				// The list shrinks before the event, so the table already sees the new row count.
				copies.remove(row);
				model.fireTableRowsDeleted(row, row);
			}
			break;
		}
	}

	private void handlePopup(MouseEvent e) {
		// Called on both press and release because the popup trigger comes on press on some
		// platforms and on release on others.
		if (!e.isPopupTrigger()) {
			return;
		}
		// A right click on a row outside the selection selects that row alone, as file managers do.
		int row = table.rowAtPoint(e.getPoint());
		if (row >= 0 && !table.isRowSelected(row)) {
			table.setRowSelectionInterval(row, row);
		} else if (row < 0) {
			// A click below the last row drops the selection, leaving only the general items.
			table.clearSelection();
		}

		int[] rows = table.getSelectedRows();
		ICopy[] selected = new ICopy[rows.length];
		for (int i = 0; i < rows.length; i++) {
			selected[i] = copies.get(rows[i]);
		}

		JPopupMenu menu = Actions.getInstance().getPopupMenu();
		// The single-copy items are offered only when exactly one row is selected.
		if (selected.length == 1) {
			ICopy copy = selected[0];
			menu.add(new Actions.Open(copy));
			menu.add(new Actions.OpenContainingFolder(copy));
			menu.add(new Actions.Print(copy, true));
			menu.addSeparator();
			Actions.ApproveCopy approve = new Actions.ApproveCopy(copy);
			// Offered for a single copy but enabled only while it waits for approval.
			approve.setEnabled(copy.getStatus() == ICopy.CopyStatus.PAUSED_APPROVE);
			menu.add(approve);
			menu.add(new Actions.PauseCopy(copy));
			// Resume acts on the copy started here, which may differ from the listed row.
			menu.add(new Actions.ResumeCopy(startedHere(copy)));
		}
		if (selected.length > 0) {
			menu.add(new Actions.RemoveCopies(selected));
			menu.addSeparator();
		}
		menu.add(new Actions.RemoveAllCompleted());
		menu.add(new Actions.RemoveAll());
		menu.addSeparator();
		menu.add(new UploadLimitMenu());
		menu.show(table, e.getX(), e.getY());
	}

	/**
	 * The copy this computer started under the row's id, else the row: a received ticket is
	 * started as one copy that is listed per file, and only the started copy can be resumed.
	 */
	private static ICopy startedHere(ICopy row) {
		for (ICopy c : ((Copies) Copies.getInstance()).getCopies()) {
			// The first originator with the same id wins.
			if (c.getId() == row.getId() && c.isOriginator()) {
				return c;
			}
		}
		return row;
	}

	/**
	 * Bytes as a short text with one decimal above a kilobyte, for example 1536 gives "1.5 KB".
	 */
	private static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		// Starts at -1 because bytes >= 1024 makes the loop divide at least once.
		int unit = -1;
		// Stops at TB, so larger sizes show as many TB, e.g. 2^50 bytes gives "1024.0 TB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.1f %s", value, units[unit]);
	}
}
