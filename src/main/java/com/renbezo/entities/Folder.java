/*
 * Represents a directory on some computer and caches its child folders and files. With a true
 * argument, getFolders and getFiles read a local directory from disk and replace the matching
 * cache. The listing skips hidden and unreadable entries. With false they return the cache, which
 * starts as empty arrays. For a remote computer, getFiles sends a request through Network's remote
 * and returns an empty array, while getFolders returns one without any request. setFolders and
 * setFiles fill the cache from outside.
 */
package com.renbezo.entities;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class Folder extends Entity implements IFolder {

	protected String path;
	protected IComputer computer;
	protected IFolder[] children = {};
	protected IFile[] files = {};

	@Override
	public IFolder[] getFolders(boolean getChildren) {
		if (!getChildren)
			return children;

		if (computer.isThisComputer()) {
			File dir = new File(path);
			File[] dirs = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					return file.isDirectory() && file.canRead() && !file.isHidden();
				}
			});

			// listFiles gives null when the path is not a readable directory, and that case yields
			// an empty listing.
			IFolder[] folders = new IFolder[dirs == null ? 0 : dirs.length];
			for (int i = 0; i < folders.length; i++) {
				folders[i] = new Folder();
				// Each child folder gets its full path and shares this folder's computer.
				folders[i].setPath(dirs[i].getPath());
				folders[i].setName(dirs[i].getName());
				folders[i].setComputer(computer);
			}
			children = folders;

			return folders;
		}
		else {
			// The cached children are left untouched here.
			return new IFolder[] {};
		}
	}

	@Override
	public IFile[] getFiles(boolean getFiles) {
		if (!getFiles)
			return files;

		if (computer.isThisComputer()) {
			File dir = new File(path);
			File[] dirFiles = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					return file.isFile() && file.canRead() && !file.isHidden();
				}
			});

			IFile[] folderFiles = new IFile[dirFiles == null ? 0 : dirFiles.length];
			for (int i = 0; i < folderFiles.length; i++) {
				folderFiles[i] = new FileEnt();
				// A file entry's path is its containing folder, with the file name kept
				// separately.
				folderFiles[i].setPath(path);
				folderFiles[i].setName(dirFiles[i].getName());
				folderFiles[i].setSize(dirFiles[i].length());
				folderFiles[i].setDate(new Date(dirFiles[i].lastModified()));
				folderFiles[i].setComputer(computer);
			}

			this.files = folderFiles;
			return folderFiles;
		}
		else {
			// not a local folder: request the file list from the remote computer
			Network.getRemote().getFiles(computer, path);
			// The remote listing arrives later by other means; this call only returns an empty
			// array and keeps the cache.
			return new IFile[] {};
		}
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
	public void setFolders(IFolder[] folders) {
		children = folders;
	}

	@Override
	public void setFiles(IFile[] files) {
		this.files = files;
	}

	@Override
	public IComputer getComputer() {
		return computer;
	}

	@Override
	public void setComputer(IComputer computer) {
		this.computer = computer;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public File getFile() {
		if (computer.isThisComputer())
			return new File(path);

		// A remote folder resolves through RemotePlaces, keyed by the computer's uuid and the
		// path.
		return RemotePlaces.getPathFile(computer.getUuid(), path);
	}
}
