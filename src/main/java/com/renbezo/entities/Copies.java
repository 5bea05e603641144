/*
 * Keeps a process-wide registry of file copy and backup transfers, keyed by strings built from the
 * copy id plus a file name or relative path, and reports each add, change or removal to registered
 * listeners. Local requests (add, backup, copyShortcut, copyTicket) create originator entries,
 * while copyAck and backupAck create or update entries from progress messages sent by the peer.
 * The periodic onTimer call loads saved copies on its first run, starts due daily backups,
 * auto-resumes at most one copy per call, fails stalled transfers and updates this computer's
 * upload and download counts. Unfinished originator copies are written to copies.xml by saveCopies
 * and read back by loadCopies.
 */
package com.renbezo.entities;

import com.valrador.common.Utils;
import com.renbezo.entities.ICopiesListener.ChangeType;
import com.renbezo.entities.ICopy.CopyStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class Copies implements ICopies {

	/**
	 * Process-wide counter giving every new or loaded entry the next serial number, in creation
	 * order.
	 */
	private static long serial = 0;
	/**
	 * Two minutes in milliseconds (2 * 60 * 1000 = 120000); onTimer fails a starting or
	 * in-progress copy whose last update is older than this.
	 */
	private static long copyTimeout = 2 * 60 * 1000;
	private static ICopies instance = null;
	private static Random rand = new Random();
	/**
	 * Creates the default instance on first call unless setInstance has already supplied one.
	 */
	public static ICopies getInstance()
	{
		if (instance == null)
		{
			instance = new Copies();
		}
		return instance;
	}
	/**
	 * Later getInstance calls return the given object instead of building a Copies.
	 */
	public static void setInstance(ICopies i) {
		instance = i; 
	}

	
	private Set <ICopiesListener> listeners = new HashSet<ICopiesListener>();
	private boolean loaded = false;
	
	private Copies() {
		
	}
	
	/**
	 * Keys are the id alone for whole-path and originator backup copies, id + fileName for
	 * per-file copies, id + relativePath/fileName for acknowledged files inside a folder, and "s"
	 * + id for non-master backups; getCopies snapshots this map from unsynchronized callers too.
	 */
	private Map<String, ICopy> copies = new ConcurrentHashMap<String, ICopy>();
	/**
	 * Ids of removed copies; copyAck drops progress for such an id instead of recreating its
	 * entry.
	 */
	private Set<Long> removedCopies = new HashSet<Long>();
	
	public synchronized void onTimer()
	{
		// The first call loads saved copies, so listeners registered before it receive COPY_ADDED
		// for each restored entry.
		if (!loaded) {
			loaded = true;
			loadCopies();
		}
		
		// check daily backups
		IPlace[] places = Places.getInstance().get();
		for (IPlace place : places) {
			if (place.getBackup() && place.isBackupDaily()) {
				// A daily backup runs only when more than 23 hours (82,800,000 ms) have passed and
				// the current hour equals the configured one; e.g. a run at 10:59 yesterday still
				// allows 10:00 today (23h01m later), while backup() stamping the time keeps the
				// rest of this hour from repeating it.
				if (System.currentTimeMillis() - place.getLastBackup() > 23 * 60 * 60 * 1000) {
					if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == place.getBackupHour()) {
						backup(place);
					}
				}
			}
		}
		
		// calculate upload/download and handle stuck copies
		int uploads = 0, downloads = 0;
		ICopy copies[] = getCopies();
		IComputer thisComputer = Network.getThisComputer();
		long time = System.currentTimeMillis();
		// copying becomes true when any locally started copy is starting or in progress, so no
		// auto-resume happens while one is running.
		boolean copying = false;
		for (ICopy copy: copies) {
			if (copy.isOriginator() && (copy.getStatus() == CopyStatus.IN_PROGRESS || copy.getStatus() == CopyStatus.STARTING))
				copying = true;
		}
		for (ICopy copy : copies) {
			// Only the first resumable copy whose auto-resume time has passed is resumed; setting
			// copying stops the rest in this call.
			if (!copying && isResumable(copy) && copy.getAutoResumeTime() < time) {
				copying = true;
				resumeCopy(copy);
			}
			// A stalled in-progress copy fails as Aborted when there is no remote or the remote
			// does not report it active; the next check then fails any remaining stalled starting
			// or in-progress copy as Timeout, which covers copies the remote still reports active.
			if (copy.getStatus() == CopyStatus.IN_PROGRESS && time > copy.getLastUpdateTime() + copyTimeout && (Network.getRemote() == null || !Network.getRemote().isCopyActive(copy.getId()))) {
				copy.setStatus(CopyStatus.FAILED);
				copy.setError("Aborted");
				notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
			}
			if ((copy.getStatus() == CopyStatus.IN_PROGRESS || copy.getStatus() == CopyStatus.STARTING) && time > copy.getLastUpdateTime() + copyTimeout) {
				copy.setStatus(CopyStatus.FAILED);
				copy.setError("Timeout");
				notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
			}
			// Only in-progress per-file transfers (non-empty file name) are counted; a copy from
			// this computer to itself counts as neither upload nor download.
			if (copy.getStatus() == CopyStatus.IN_PROGRESS && !Utils.isEmpty(copy.getFileName())) {
				IComputer from = copy.getFromComputer();
				IComputer to = copy.getToComputer();
				if (from == thisComputer && to != thisComputer)
					uploads++;
				if (to == thisComputer && from != thisComputer)
					downloads++;
			}
		}
		Network.getThisComputer().setNumUploads(uploads);
		Network.getThisComputer().setNumDownloads(downloads);
	}
	
	/**
	 * With files null one entry keyed by the id alone covers the whole path; otherwise each file
	 * gets its own entry, random id and key id + name. The print flag is stored only on per-file
	 * entries, and the list is saved at once only when isImmediate is set.
	 */
	public synchronized void add(IComputer fromComputer, String fromPath, IComputer toComputer, String toPath, String files[], boolean isImmediate, boolean print) {
		if (files == null) {
			ICopy copy = new Copy();
			copy.setOriginator(true);
			copy.setSerial(serial++);
			copy.setId(rand.nextLong());
			copy.setFromComputer(fromComputer);
			copy.setFromPath(fromPath);
			copy.setToComputer(toComputer);
			copy.setToPath(toPath);
			copies.put(Long.toString(copy.getId()), copy);
			notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
		} else {
			for(String file: files) {
				ICopy copy = new Copy();
				copy.setOriginator(true);
				copy.setSerial(serial++);
				copy.setId(rand.nextLong());
				copy.setFromComputer(fromComputer);
				copy.setFromPath(fromPath);
				copy.setToComputer(toComputer);
				copy.setToPath(toPath);
				copy.setFileName(file);
				copy.setPrint(print);
				copies.put(copy.getId() + file, copy);
				notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
			}
		}		
		if (isImmediate) saveCopies();
	}
	
	public void backup(IPlace place) {
		// The time is stamped before the target is checked, so a malformed target or unknown
		// computer still counts as this day's attempt and onTimer waits another 23 hours.
		place.setLastBackup(System.currentTimeMillis());
		place.setLastBackupMsg("Not started");
		Places.getInstance().update(place);
		String split[] = place.getBackupTarget().split(":");
		// The target must split into exactly two colon-separated parts, e.g. "a:b", which are
		// passed to Network.find.
		if (split.length != 2) return;
		IComputer computer = Network.find(split[0], split[1]);
		if (computer == null) return;
		
	    Copy copy = new Copy();
		copy.setOriginator(true);
		copy.setSerial(serial++);
		copy.setId(rand.nextLong());
		copy.setFromComputer(Network.getThisComputer());
		copy.setFromPath(place.getPath());
		copy.setFileName(place.getName());
		copy.setToComputer(computer);
		copy.setToPath(null);
		copy.setBackup(true);
		copies.put(Long.toString(copy.getId()), copy);
		
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
		
	}
	
	public void copyShortcut(IComputer fromComputer, String shortcut, String path,
			String filename) {
		// Registers a per-file download to this computer keyed by id + filename, without starting
		// it.
		Copy copy = new Copy();
		copy.setOriginator(true);
		copy.setSerial(serial++);
		copy.setId(rand.nextLong());
		copy.setFromComputer(fromComputer);
		copy.setFromPath(path);
		copy.setToComputer(Network.getThisComputer());
		copy.setFileName(filename);
		copy.setShortcut(shortcut);
		copies.put(copy.getId() + filename, copy);
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
	}
	
	public void copyTicket(IComputer fromComputer, String ticket, String path)
	{
		Copy copy = new Copy();
		copy.setOriginator(true);
		copy.setSerial(serial++);
		copy.setId(rand.nextLong());
		copy.setFromComputer(fromComputer);
		copy.setFromPath(path);
		copy.setToComputer(Network.getThisComputer());
		copy.setTicket(ticket);
		copy.setFileName("");
		
		// Not-started entries count as active, so a new ticket copy is resumed at once only when
		// no queued or running copy already comes from the same computer.
		boolean autoResume = true;
		for (ICopy c: copies.values()) {
			if (fromComputer == c.getFromComputer() && isActive(c)) {
				autoResume = false;
				break;
			}
		}
		
		copies.put(String.valueOf(copy.getId()), copy);
		
		if (autoResume) 
			resumeCopy(copy);
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);	
	}
	/**
	 * Returns a snapshot array, so callers may remove entries while iterating it.
	 */
	public ICopy[] getCopies() {
		return copies.values().toArray(new ICopy[0]);
	}
	
	public synchronized void copyAck(long id, String fromUser, String fromUuid, String toUuid,
			String fromIp, String toIp, String fromPath, String toPath, 
			String filePath, String fileName, int totalFiles, long totalSize,
			long bytesWritten, String failMessage, boolean isEnd, boolean isResumable, boolean print) {
		
		boolean newCopy = false;
		Application.logger().info(String.format("%s %s %s %s", isEnd, bytesWritten, totalFiles, totalFiles));
		
		// A null name becomes empty so an ack for a whole-path copy maps to the id-only key, e.g.
		// id 42 with no file gives "42", matching the key add used.
		if (fileName == null) fileName = "";
		boolean isRelative = !Utils.isEmpty(filePath);
		String key = isRelative ? id + filePath + '/' + fileName : id + fileName;
		ICopy copy = copies.get(key);
		
		// Acks for a removed id create nothing; an entry that still exists under that id is still
		// updated.
		if (copy == null && removedCopies.contains(id)) 
			return;
		
		// On the receiving side an unknown key creates a non-originator entry; a peer not found
		// among home computers or friends gets a temporary connected Computer holding only its
		// uuid and, for the sender, the user name.
		if (copy == null) {
			copy = new Copy();
			copy.setSerial(serial++);
			copy.setOriginator(false);
			copy.setId(id);
			copy.setFromPath(fromPath);
			copy.setToPath(toPath);
			copy.setFileName(fileName);
			copy.setFileRelativePath(filePath);
			copy.setPrint(print);
			
			IComputer fromComputer = Network.getHome().findUuid(fromUuid);
			if (fromComputer == null)
				fromComputer = Network.getFriends().findUuid(fromUuid);
			if (fromComputer == null) {
				fromComputer = new Computer();
				fromComputer.setUserName(fromUser);
				fromComputer.setConnected(true);
				fromComputer.setUuid(fromUuid);
				fromComputer.setStatus(IComputer.TEMP);
			}
			copy.setFromComputer(fromComputer);
			
			IComputer toComputer = Network.getHome().findUuid(toUuid);
			if (toComputer == null) 
				toComputer = Network.getFriends().findUuid(toUuid);
			if (toComputer == null) {
				toComputer = new Computer();
				toComputer.setUserName("");
				toComputer.setConnected(true);
				toComputer.setUuid(toUuid);
				toComputer.setStatus(IComputer.TEMP);
			}
			copy.setToComputer(toComputer);
			
			copies.put(key, copy);
			newCopy = true;
		}
		
		// The id-only entry is the parent of per-file entries in the same transfer; it is cleared
		// when it is this very entry, so a whole-path ack does not update itself twice.
		ICopy parentCopy = this.copies.get(Long.toString(id));
		if (parentCopy == copy) parentCopy = null;
		
		long prevFileSize = copy.getFileSize();
		copy.setFileSize(totalSize);
		// Originator copies are saved whenever the total size changes, so copies.xml holds the
		// latest known size.
		if (copy.isOriginator() && prevFileSize != totalSize)
			saveCopies();

		
		copy.setFilesNum(totalFiles);
		copy.setCopiedSize(bytesWritten);
		if (parentCopy != null)
			parentCopy.setCopiedSize(filePath, fileName, bytesWritten);
		if (!Utils.isEmpty(failMessage)) {
			copy.setError(failMessage);
			if (parentCopy != null)
				parentCopy.setError(failMessage);
		}
		
		if (isEnd) {
			if (copy.getStatus() == CopyStatus.IN_PROGRESS) 
				Application.logger().warning("isEnd and status is in progress");
			if (parentCopy != null && parentCopy.getStatus() == CopyStatus.IN_PROGRESS)
				Application.logger().warning("isEnd and parent status is in progress");
		}

		if (newCopy)
			notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
		else
			notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
		if (parentCopy != null)
			notifyListeners(parentCopy, ICopiesListener.ChangeType.COPY_CHANGED);
		// The peer's resumable flag is kept only at the end, and the list is saved when this entry
		// or its parent was started here.
		if (isEnd) {
			copy.setResumable(isResumable);
			if (copy.isOriginator() || (parentCopy != null && parentCopy.isOriginator()))
				saveCopies();
		}
		
	}
	
	public void backupAck(long id, String placeName, IComputer peerComputer,
			String message, boolean isMaster, boolean isEnd) {
		// Master messages use the id as key and others "s" + id, the same two forms removeCopy
		// rebuilds from the originator flag.
		String key = isMaster ? Long.toString(id) : "s" + id;

		ICopy copy = copies.get(key);
		if (copy == null) { 
			copy = new Copy();
			copy.setOriginator(false);
			copy.setSerial(serial++);
			copy.setId(id);
			copy.setFromComputer(peerComputer);
			copy.setFromPath(null);
			copy.setFileName(placeName);
			copy.setToComputer(Network.getThisComputer());
			copy.setToPath(null);
			copy.setBackup(true);
			copies.put(key, copy);
			notifyListeners(copy, ICopiesListener.ChangeType.COPY_ADDED);
		}
		// At the end sizes are zeroed and the message stored as the error, without notifying
		// listeners.
		if (isEnd) {
			copy.setFileSize(0);
			copy.setCopiedSize(0);
			copy.setError(message);
		}
	}
	
	public void backupAck(long id, String path, String name, long progress,
			long progressMax, int numFiles, String message, boolean isMaster,
			boolean isEnd) {
		String key = isMaster ? Long.toString(id) : "s" + id;
		ICopy copy = copies.get(key);
		// Progress is applied only to an existing backup entry; unknown keys are ignored.
		if (copy == null) return;
		
		// Keeps the place name before the first colon and appends the current item, e.g.
		// "Docs:old" with name "a.txt" becomes "Docs:a.txt"; a null name or "." falls back to the
		// path.
		String placeName = copy.getFileName().split(":")[0];
		String newName = placeName;
		if (name != null && !name.equals(".")) 
			newName += ":" + name;
		else if (path != null)
			newName += ":" + path;
		copy.setFileName(newName);
			
		// A message takes priority; at the end the copied size is set to the total to show
		// completion, otherwise sizes change only when progressMax is positive.
		if (message != null) {
			copy.setError(message);
		} else if (isEnd) {
			copy.setCopiedSize(copy.getFileSize());
		} else {
			if (progressMax > 0) {
				copy.setFileSize(progressMax);
				copy.setCopiedSize(progress);
			}
		}
		
		// The place is looked up by the name part, and its message becomes e.g. "Ok. Files
		// updated: 3" at the end or "Started" before.
		IPlace p = Places.getInstance().get(placeName);
		if (p != null) {
			p.setLastBackupMsg(message != null ? message : (
					isEnd ? "Ok. Files updated: " + numFiles : "Started"));
			//save backup message for daily backup
			Places.getInstance().update(p);
		}
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
	}
	
	/**
	 * Only the first copy with this id whose peer (either end) is the given computer is reset to
	 * not started.
	 */
	public void copyResume(long id, String toUuid) {
		// Only the local status and resumable flag change; nothing is sent to the remote here.
		for (ICopy c: getCopies()) {
			if (c.getId() == id && (c.getToComputerUuid().equals(toUuid) || c.getFromComputerUuid().equals(toUuid))) {
				c.setStatus(CopyStatus.NOT_STARTED);
				c.setResumable(true);
				notifyListeners(c, ICopiesListener.ChangeType.COPY_CHANGED);
				return;
			}
		}
		
	}
	
	/**
	 * Approval comes from the first entry with this id from the given sender; false when none
	 * matches.
	 */
	public boolean isCopyApproved(long id, String fromUuid) {
		for (ICopy c: getCopies()) {
			if (c.getId() == id && c.getFromComputerUuid().equals(fromUuid)) {
				return c.isApproved();
			}
		}
		return false;
	}
	
	public void addListener(ICopiesListener listener) {
		listeners.add(listener);
	}
	public void removeListener(ICopiesListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners(ICopy copy, ChangeType type) {
		
		// ticket copies are not reported to listeners
		if (copy.getTicket() != null) 
			return;
		
		// Listeners run synchronously on the caller's thread, in no defined order.
		for(ICopiesListener listener : listeners) {
			listener.copyChanged(copy, type);
		}
	}
	
	public boolean isActive(ICopy copy) {
		return copy.getStatus() == CopyStatus.NOT_STARTED 
				|| copy.getStatus() == CopyStatus.STARTING
				|| copy.getStatus() == CopyStatus.IN_PROGRESS;
	}
	
	/**
	 * A copy can be restarted only if it was started here, is not running or completed, is flagged
	 * resumable and both computers are connected.
	 */
	public boolean isResumable(ICopy copy) {
		return (copy.getStatus() == CopyStatus.NOT_STARTED 
				|| copy.getStatus() == CopyStatus.PAUSED 
				|| copy.getStatus() == CopyStatus.FAILED) 
			&& copy.isResumable()
			&& copy.isOriginator()
			&& copy.getToComputer().isConnected() 
			&& copy.getFromComputer().isConnected();
	}
	
	public synchronized void removeAllCompleted() {
		ICopy[] copies = getCopies();
		for (ICopy copy : copies)
			if (copy.getStatus() == CopyStatus.COMPLETED)
				removeCopy(copy);
	}
	
	public synchronized void removeAll() {
		ICopy[] copies = getCopies();
		// In-progress entries are skipped, matching removeCopy's own refusal of them.
		for (ICopy copy : copies)
			if (copy.getStatus() != CopyStatus.IN_PROGRESS)
				removeCopy(copy);
	}
	
	public synchronized void removeCopy(ICopy copy) {
		if (copy.getStatus() == CopyStatus.IN_PROGRESS) return;
		
		// Recording the id makes copyAck ignore later acks that would otherwise recreate the
		// entry.
		removedCopies.add(copy.getId());
		
		// Rebuilds the same key as copyAck, add or backup: id, id + fileName, or id +
		// relativePath/fileName; a backup copy is keyed by its id, with "s" on the receiving side.
		String key = copy.isBackup() ? (copy.isOriginator() ? "" : "s") + copy.getId() : Utils.isEmpty(copy.getFileRelativePath()) ? 
				Utils.isEmpty(copy.getFileName()) ? String.valueOf(copy.getId()) : copy.getId() + copy.getFileName() : 
				copy.getId() + copy.getFileRelativePath() + '/' + copy.getFileName();
		copies.remove(key);
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_REMOVED);
		saveCopies();
	}
	
	public synchronized void pauseCopy(ICopy copy) {
		// The status changes locally even without a remote; the remote is told only the id.
		copy.setStatus(CopyStatus.PAUSED);
		IRemote remote = Network.getRemote();
		if (remote != null) 
			remote.pauseCopy(copy.getId());
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
	}
	
	public synchronized void approveCopy(ICopy copy) {
		copy.setApproved(true);
		IRemote remote = Network.getRemote();
		// The resume request goes to the other end: the destination when this computer sends,
		// otherwise the sender.
		if (remote != null)
			remote.resumeCopy(copy.getFromComputer().isThisComputer() ? copy.getToComputer() : copy.getFromComputer(), copy.getId());
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
	}
	
	public synchronized void resumeCopy(ICopy copy) {
		if (!isResumable(copy)) return;
		IRemote remote = Network.getRemote();
		if (remote == null) return;
		String fromPath = copy.getFromPath();
		String toPath = copy.getToPath();
		if (!Utils.isEmpty(copy.getFileRelativePath())) {
			fromPath = fromPath + '/' + copy.getFileRelativePath();
			toPath = toPath + '/' + copy.getFileRelativePath(); 
		}		
		boolean sync = true;
		// Status becomes STARTING and listeners hear it before the remote call, so onTimer's
		// two-minute check fails the copy if no progress follows.
		copy.setStatus(CopyStatus.STARTING);
		copy.resetSamples();
		notifyListeners(copy, ICopiesListener.ChangeType.COPY_CHANGED);
		try {
			if (copy.isBackup())
				remote.backup(copy.getId(), copy.getFromPath(), copy.getName(), copy.getToComputer());
			else
				remote.copyFile(copy.getId(), copy.getFromComputer(), copy.getFromPath(), copy.getToComputer(), copy.getToPath(), 
						copy.getFileName(), copy.getShortcut(), copy.getTicket(), 
						sync, copy.isPrint());
		} catch (Throwable t) {
			// Any exception is kept as the error text while the status stays STARTING.
			copy.setError("Oops: " +  t);
		}
	}
	
	private void loadCopies() {
		try {
			ICopy cc[] = null;
			synchronized(this) {
				cc = XmlFile.loadFrom(Application.getRelativeFile("copies.xml"), new Copy[0] );
			}
			// Only entries whose two computers are found among home or friends are restored; each
			// becomes an originator copy, is paused, and is keyed by id or id + fileName as add
			// does.
			for(ICopy c: cc) {
				IComputer fromComputer = findComputerUuid(c.getFromComputerUuid());
				if (fromComputer == null) continue;
				IComputer toComputer = findComputerUuid(c.getToComputerUuid());
				if (toComputer == null) continue;
				
				c.setOriginator(true);
				c.setSerial(serial++);
				c.setFromComputer(fromComputer);
				c.setToComputer(toComputer);
				c.setStatus(CopyStatus.PAUSED);
				
				String key = Utils.isEmpty(c.getFileName()) ? Long.toString(c.getId()) : c.getId() + c.getFileName();
				
				copies.put(key, c);
				notifyListeners(c, ICopiesListener.ChangeType.COPY_ADDED);
			}
		} catch(Throwable t) {
			// Any exception stops the load and is only logged.
			Application.logger().log(Level.WARNING, "Exception loading file.", t);
			
		}
	}
	
	private IComputer findComputerUuid(String uuid) {
		IComputer c = Network.getHome().findUuid(uuid);
		if (c == null)
			c = Network.getFriends().findUuid(uuid);
		return c;		
	}
	
	private void saveCopies() {
		try {
			ICopy cc[] = getCopies();
			Collection<ICopy> originatorCopies = new ArrayList<ICopy>();
			for(ICopy c: cc) {
				// Only unfinished originator copies are written, so received and completed
				// transfers are not restored by loadCopies.
				if (c.isOriginator() && c.getStatus() != CopyStatus.COMPLETED)
					originatorCopies.add(c);
			}
			synchronized(this) {
				XmlFile.saveTo(Application.getRelativeFile("copies.xml"), originatorCopies.toArray(new Copy[originatorCopies.size()]));
			}
		} catch(Throwable t) {
			Application.logger().log(Level.WARNING, "Exception saving file.", t);
		}
	}
}
