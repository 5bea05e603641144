/*
 * Declares a folder. In Folder, a true refresh re-reads local folders from disk, and false returns
 * the cached arrays.
 */
package com.renbezo.entities;

import java.io.File;

public interface IFolder extends IEntity {

	public abstract IFolder[] getFolders(boolean refresh);

	public abstract void setFolders(IFolder[] children);

	public abstract IFile[] getFiles(boolean refresh);

	public abstract void setFiles(IFile[] files);

	public abstract String getPath();

	public abstract void setPath(String path);
	
	File getFile();

	public abstract IComputer getComputer();

	public abstract void setComputer(IComputer computer);

}
