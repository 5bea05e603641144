/*
 * Declares a file entry: its computer, its containing folder path, its size, date and existence
 * checks.
 */
package com.renbezo.entities;

import java.util.Date;

public interface IFile extends IEntity {

	IComputer getComputer();

	void setComputer(IComputer computer);

	String getPath();

	void setPath(String path);

	long getSize();

	void setSize(long size);

	Date getDate();

	void setDate(Date date);

	boolean exists();

	boolean existsTmp();

}
