/*
 * Holds a path, a linked folder and two case-insensitive user lists that decide who may read or
 * write there. Each list maps a lower-cased name to the name as last given, so lookups ignore case
 * while the getters marked for saving return the original spelling. A user in the write list also
 * counts as a reader.
 */
package com.renbezo.entities;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Space implements ISpace {

	private String path;
	/**
	 * Key is the lower-cased name and value is the name as given: adding "Bob" after "bob" leaves
	 * one entry, spelled "Bob".
	 */
	private Map<String, String> readUsers = new HashMap<String, String>();
	private Map<String, String> writeUsers = new HashMap<String, String>();

	private IFolder folder;

	@Override
	public void addReadUser(String user) {
		this.readUsers.put(user.toLowerCase(), user);
	}

	@Override
	public void addWriteUser(String user) {
		this.writeUsers.put(user.toLowerCase(), user);
	}

	@Override
	public void removeUser(String name) {
		// A user is dropped from both lists at once, so after this call neither isReadable nor
		// isWritable passes for that name.
		this.readUsers.remove(name.toLowerCase());
		this.writeUsers.remove(name.toLowerCase());
	}

	@XmlFile.Save
	@Override
	public String getPath() {
		return path;
	}

	@XmlFile.Save
	@Override
	public Collection<String> getReadUsers() {
		// Returns the map's live values view, so later adds and removes show through it.
		return this.readUsers.values();
	}
	
	@XmlFile.Save
	@Override
	public Collection<String> getWriteUsers() {
		return this.writeUsers.values();
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public IFolder getFolder() {
		return this.folder;
	}

	@Override
	public void setFolder(IFolder folder) {
		this.folder = folder;
	}

	@Override
	public void clearReadUsers() {
		this.readUsers.clear();
	}

	@Override
	public void clearWriteUsers() {
		this.writeUsers.clear();
	}

	@Override
	public void setReadUsers(Collection<String> users) {
		this.readUsers.clear();
		// Names that differ only in case collapse to one entry, keeping the spelling that comes
		// last in the collection's iteration order.
		for (String user : users) {
			this.readUsers.put(user.toLowerCase(), user);
		}
	}

	@Override
	public void setWriteUsers(Collection<String> users) {
		this.writeUsers.clear();
		for (String user : users) {
			this.writeUsers.put(user.toLowerCase(), user);
		}
	}

	@Override
	public boolean isReadable(String user) {
		// Write access implies read access, so a name held only in the write list still passes
		// here.
		return this.readUsers.containsKey(user.toLowerCase())
				|| this.writeUsers.containsKey(user.toLowerCase());
	}

	@Override
	public boolean isWritable(String user) {
		return this.writeUsers.containsKey(user.toLowerCase());
	}
}
