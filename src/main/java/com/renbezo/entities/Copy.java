/*
 * Holds the state of one transfer between two computers: the endpoints, the paths, the sizes, the
 * progress, the status and the auto-resume schedule. Progress reports go through setCopiedSize. It
 * updates copiedSize, feeds the Samples rate estimator, and derives COMPLETED or IN_PROGRESS
 * through setStatus. setStatus stamps lastUpdateTime and keeps autoResumeTime and the doubling
 * resumeTimeout in step with the status. setError turns a message into a paused or failed status.
 * getFile builds the local file from this computer's side of the copy, SHARED_DIRECTORY and the
 * relative path.
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Copy extends Entity implements ICopy {

	/**
	 * Turns successive cumulative byte counts into a smoothed bytes-per-second rate. resetSamples
	 * swaps in a new instance, so a restarted copy measures from zero again. Both methods lock the
	 * instance, so a reader never sees est while it is being updated.
	 */
	private class Samples {
		private static final double alpha = 0.8;
		private double est = 0;
		/**
		 * Starts at construction time, so the first accepted sample measures from value 0 over the
		 * time since creation or reset.
		 */
		private long prevTime = System.currentTimeMillis();
		private long prevValue = 0;

		public synchronized void sample(long value) {
			long time = System.currentTimeMillis();

			// sample at most twice per second
			if (time - prevTime < 500)
				return;

			// bytes per second, smoothed with an exponential moving average
			final double diff = 1000.0 * (value - prevValue) / (time - prevTime);
			// Example: 1,000,000 more bytes after 500 ms gives diff 2,000,000, and with est 0 the
			// new est is 0.8 × 2,000,000 = 1,600,000. A falling count makes diff negative, and max
			// keeps est at zero or above.
			est = Math.max(0, alpha * diff + (1 - alpha) * est);

			// These advance only when a sample is accepted, so calls skipped by the 500 ms guard
			// fold into the next interval.
			prevValue = value;
			prevTime = time;
		}

		public synchronized long getMovingAverage() {
			// The cast truncates, so rates below one byte per second read as 0.
			return (long)est;
		};
	}

	@Override
	@XmlFile.Save
	public long getId() {
		return super.getId();
	}

	private long serial;
	private String fromComputerName;
	private String fromComputerIp;
	private IComputer fromComputer;
	private String fromComputerUuid;

	private String toComputerName;
	private String toComputerIp;
	private IComputer toComputer;
	private String toComputerUuid;

	private String fromPath;
	private String toPath;

	private String fileName;
	private long totalSize;

	private String shortcut;
	private String fileRelativePath;

	private String ticket;

	/**
	 * Cumulative over all files of the copy; the three-argument setCopiedSize adds to it and
	 * resetSamples zeroes it.
	 */
	private long copiedSize = 0;
	/**
	 * Created on first use by the three-argument setCopiedSize; resetSamples only clears it.
	 */
	private Map<String, Long> filesBytesWritten; // file path to bytes written on that path
	private Samples samples = new Samples();

	private int numFiles;
	/**
	 * After any setStatus call this is Long.MAX_VALUE unless the status is FAILED or NOT_STARTED.
	 */
	private long autoResumeTime = System.currentTimeMillis();
	private String error = null;
	private CopyStatus status = CopyStatus.NOT_STARTED;
	private long lastUpdateTime = System.currentTimeMillis();
	/**
	 * Delay added to the current time on each failure; it doubles per failure and goes back to 2
	 * on IN_PROGRESS or NOT_STARTED.
	 */
	private int resumeTimeout = 2;
	private boolean isResumable = true;
	private boolean originator;
	private boolean print = false;
	private boolean backup = false;
	private boolean approved = false;

	/**
	 * @return the originator
	 */
	@Override
	public boolean isOriginator() {
		return originator;
	}

	@Override
	public void setOriginator(boolean originator) {
		this.originator = originator;
	}

	@Override
	public long getCopiedSize() {
		return copiedSize;
	}

	@Override
	@XmlFile.Save
	public String getFileName() {
		return fileName;
	}

	@Override
	@XmlFile.Save
	public long getFileSize() {
		return totalSize;
	}

	@Override
	public IComputer getFromComputer() {
		return fromComputer;
	}

	@Override
	@XmlFile.Save
	public String getFromPath() {

		return fromPath;
	}

	@Override
	public IComputer getToComputer() {
		return toComputer;
	}

	@Override
	@XmlFile.Save
	public String getToPath() {
		return this.toPath;
	}

	@Override
	public void setCopiedSize(long bytesWritten) {
		// A report arriving while the status is anything but IN_PROGRESS starts a fresh run:
		// samples, copiedSize and the per-file map are cleared first.
		if (status != CopyStatus.IN_PROGRESS)
			this.resetSamples();

		// A negative count is ignored, but only after the reset above has already happened.
		if (bytesWritten < 0)
			return;

		this.copiedSize = bytesWritten;

		samples.sample(copiedSize);

		// Example: totalSize 1000 with 1000 or more bytes written gives COMPLETED. With totalSize
		// 0, any report completes the copy.
		setStatus(this.copiedSize >= totalSize ? CopyStatus.COMPLETED : CopyStatus.IN_PROGRESS);
	}

	@Override
	public void setCopiedSize(String pathName, String fileName, long bytesWritten) {
		if (bytesWritten < 0)
			return;

		if (this.filesBytesWritten == null)
			filesBytesWritten = new HashMap<>();

		// The key joins the two strings with no separator, so the caller must keep pathName and
		// fileName consistent between reports.
		String fileKey = pathName + fileName;

		if (!filesBytesWritten.containsKey(fileKey))
			filesBytesWritten.put(fileKey, 0L);

		// Counts are cumulative per file, so only the change is added. A file reported at 100 and
		// then 300 adds 100 and then 200, and a lower later report subtracts. Unlike the
		// one-argument overload, this one never resets on status.
		this.copiedSize += bytesWritten - filesBytesWritten.get(fileKey);

		filesBytesWritten.put(fileKey, bytesWritten);

		samples.sample(copiedSize);

		setStatus(this.copiedSize >= totalSize ? CopyStatus.COMPLETED : CopyStatus.IN_PROGRESS);
	}

	@Override
	public void setFileName(String name) {
		this.fileName = name;
	}

	@Override
	public void setFileSize(long size) {
		if (size < 0)
			return;

		this.totalSize = size;
	}

	@Override
	public void setFromPath(String path) {
		fromPath = path; // no split path
	}

	@Override
	public void setToPath(String path) {
		this.toPath = path; // no split path
	}

	@Override
	@XmlFile.Save
	public String getShortcut() {
		return shortcut;
	}

	@Override
	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}

	@Override
	@XmlFile.Save
	public String getTicket() {
		return ticket;
	}

	@Override
	public void setTicket(String name) {
		this.ticket = name;
	}

	@Override
	public double getCompleted() {
		// A copy that has not started reports 0 even if copiedSize holds a value.
		if (status == CopyStatus.NOT_STARTED || status == CopyStatus.STARTING)
			return 0;

		// Guards the division below; an empty copy counts as 1 only once it is COMPLETED.
		if (totalSize == 0)
			return status == CopyStatus.COMPLETED ? 1 : 0;

		// Example: 250 of 1000 bytes gives 0.25.
		return (double) copiedSize / totalSize;
	}

	@Override
	public long getRate() {
		return samples.getMovingAverage();
	}

	@Override
	public String getError() {
		return error;
	}

	@Override
	public CopyStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(CopyStatus status) {
		// Every status change stamps lastUpdateTime, even when the status is set to the same
		// value.
		lastUpdateTime = System.currentTimeMillis();

		this.status = status;

		if (status == CopyStatus.IN_PROGRESS) {
			resumeTimeout = 2;
			// A running copy is never auto-resumed.
			autoResumeTime = Long.MAX_VALUE;
		}
		else if (status == CopyStatus.FAILED) {
			// back off: double the retry delay up to the configured limit
			autoResumeTime = System.currentTimeMillis() + resumeTimeout;
			// Backoff example: the first failure schedules now + 2 and raises the timeout to 4;
			// the next schedules now + 4, then 8, until AUTO_RESUME_TIMEOUT caps it.
			resumeTimeout = Math.min(resumeTimeout * 2, Application.PropertyKey.AUTO_RESUME_TIMEOUT.getInt());
		}
		else if (status == CopyStatus.NOT_STARTED) {
			// A copy that has not started is due immediately.
			autoResumeTime = System.currentTimeMillis();
			resumeTimeout = 2;
		}
		else
			autoResumeTime = Long.MAX_VALUE;
	}

	@Override
	public void setError(String error) {
		// A completed copy keeps its status and its previous error.
		if (status == CopyStatus.COMPLETED)
			return;

		this.error = error;
		// A copy that is already paused stays paused whatever the message. Otherwise "paused" in
		// any case pauses, the approval-wait message gives PAUSED_APPROVE, and any other message
		// fails the copy and schedules a resume.
		if (status == CopyStatus.PAUSED || error.equalsIgnoreCase("paused"))
			setStatus(CopyStatus.PAUSED);
		else if (error.equalsIgnoreCase(IRemoteListener.CopyWaitingApprove))
			setStatus(CopyStatus.PAUSED_APPROVE);
		else
			setStatus(CopyStatus.FAILED);
	}

	@Override
	public String getFromComputerName() {
		// With a live computer, home computers show their own name and others show the user name;
		// without one, the stored name is used.
		return fromComputer == null ? fromComputerName
				: fromComputer.isHomeComputer() ? fromComputer.getName() : fromComputer.getUserName();
	}

	@Override
	public String getFromComputerIp() {
		return fromComputer == null ? fromComputerIp : fromComputer.getInternalIp();
	}

	@Override
	public String getToComputerName() {
		return toComputer == null ? toComputerName
				: toComputer.isHomeComputer() ? toComputer.getName() : toComputer.getUserName();
	}

	@Override
	public String getToComputerIp() {
		return toComputer == null ? toComputerIp : toComputer.getInternalIp();
	}

	@Override
	public void setFromComputer(IComputer computer) {
		fromComputer = computer;
		// The stored ip and name are dropped so the getters read the live computer. The uuid is
		// taken from it, so computer must be non-null.
		fromComputerIp = null;
		fromComputerName = null;
		fromComputerUuid = computer.getUuid();
	}

	@Override
	public void setToComputer(IComputer computer) {
		toComputer = computer;
		toComputerIp = null;
		toComputerName = null;
		toComputerUuid = computer.getUuid();
	}

	@Override
	public void setFromComputer(String ip, String name) {
		// The uuid is left as it was, so an endpoint given only by ip and name can keep a uuid set
		// earlier.
		fromComputer = null;
		fromComputerIp = ip;
		fromComputerName = name;
	}

	@Override
	public void setToComputer(String ip, String name) {
		toComputer = null;
		toComputerIp = ip;
		toComputerName = name;
	}

	@Override
	public long getSerial() {
		return serial;
	}

	@Override
	public void setSerial(long serial) {
		this.serial = serial;
	}

	@Override
	public String getFileRelativePath() {
		return fileRelativePath;
	}

	@Override
	public void setFileRelativePath(String path) {
		this.fileRelativePath = path;
	}

	@Override
	public String getName() {
		if (Utils.isEmpty(fileName)) {
			// Falls back to the last segment of fromPath, split on either slash. Example:
			// "C:\docs\a.txt" gives "a.txt".
			String[] s = fromPath.split("[/\\\\]");
			return s[s.length - 1];
		}
		else
			return fileName;
	}

	@Override
	public long getAutoResumeTime() {
		return autoResumeTime;
	}

	@Override
	public void resetSamples() {
		samples = new Samples();
		copiedSize = 0;
		if (filesBytesWritten != null)
			filesBytesWritten.clear();
	}

	@Override
	public int getFilesNum() {
		return numFiles;
	}

	@Override
	public void setFilesNum(int num) {
		this.numFiles = num;
	}

	@Override
	@XmlFile.Save
	public String getToComputerUuid() {
		return toComputerUuid;
	}

	@Override
	public void setToComputerUuid(String toComputerUuid) {
		this.toComputerUuid = toComputerUuid;
	}

	@Override
	@XmlFile.Save
	public String getFromComputerUuid() {
		return fromComputerUuid;
	}

	@Override
	public void setFromComputerUuid(String fromComputerUuid) {
		this.fromComputerUuid = fromComputerUuid;
	}

	/**
	 * The local side of the copy picks the path: fromPath when this computer is the sender,
	 * otherwise toPath, then the file's relative path inside a copied folder. Relative or missing
	 * paths resolve under SHARED_DIRECTORY. A copy asked with no file name sends fromPath itself:
	 * then the relative path (or, at the top, the name) begins with fromPath's own name, and the
	 * sender counts it from fromPath's parent.
	 */
	@Override
	public File getFile() {
		// A reference comparison: this side sends only when fromComputer is the very object
		// Network returns for this computer.
		boolean sending = getFromComputer() == Network.getThisComputer();
		String path = sending ? getFromPath() : getToPath();
		if (path == null)
			path = Application.PropertyKey.SHARED_DIRECTORY.get();

		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(new File(Application.PropertyKey.SHARED_DIRECTORY.get()), path);
		// Example: fromPath "/home/u/Photos", relative path "Photos/2020", name "a.jpg". The first
		// segment "Photos" matches, so the base becomes "/home/u" and the result is
		// "/home/u/Photos/2020/a.jpg".
		if (sending && sendsWholePath(file))
			file = file.getParentFile();
		if (!Utils.isEmpty(getFileRelativePath()))
			file = new File(file, getFileRelativePath());

		return new File(file, getName());
	}

	private boolean sendsWholePath(File from) {
		// With no relative path this is "/" + name. The leading slashes are stripped below, so the
		// name itself is compared. Example: fromPath "/x/a.txt" with name "a.txt" returns true.
		String path = (Utils.isEmpty(getFileRelativePath()) ? "" : getFileRelativePath()) + '/' + getName();
		return path.replaceFirst("^[/\\\\]+", "").split("[/\\\\]")[0].equals(from.getName());
	}

	@Override
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	@Override
	public void setLastUpdateTime(long time) {
		lastUpdateTime = time;
	}

	@Override
	public boolean isResumable() {
		return isResumable;
	}

	@Override
	public void setResumable(boolean resumable) {
		isResumable = resumable;

	}

	@Override
	public boolean isPrint() {
		return print;
	}

	@Override
	public void setPrint(boolean print) {
		this.print = print;
	}

	@Override
	public boolean isApproved() {
		return approved;
	}

	@Override
	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	@Override
	public boolean isBackup() {
		return backup;
	}

	@Override
	public void setBackup(boolean backup) {
		this.backup = backup;
	}

}
