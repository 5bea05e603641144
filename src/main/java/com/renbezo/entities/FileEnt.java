package com.renbezo.entities;

import java.io.File;
import java.util.Date;

/**
 * A file of a folder listing. The path is the folder holding the file, not the file's own path.
 */
public class FileEnt extends Entity implements IFile {

	protected IComputer computer;
	protected String path;
	protected long size;
	protected Date date;

	@Override
	public IComputer getComputer() {
		return computer;
	}

	@Override
	public void setComputer(IComputer computer) {
		this.computer = computer;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public boolean exists() {
		// path is the folder, so the file is looked up as getName() inside it, on the local file
		// system; the computer field plays no part in this check.
		return new File(path, getName()).exists();
	}

	/** A copy being received is written to ".tmp." + name beside the file. */
	@Override
	public boolean existsTmp() {
		return new File(path, ".tmp." + getName()).exists();
	}
}
