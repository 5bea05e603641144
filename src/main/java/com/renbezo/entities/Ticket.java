/*
 * Plain holder for a named ticket addressed to one user, with a collection of paths. The getters
 * marked @XmlFile.Save are what XmlFile writes, and the matching setters are what it calls on
 * load.
 */
package com.renbezo.entities;

import java.util.Collection;

public class Ticket implements ITicket {

	private String name;
	private String toUsername;
	private Collection<String> paths;
	/**
	 * Stamped at construction in milliseconds since the epoch; with no setter, a ticket built by
	 * XmlFile's loader keeps the time it was created.
	 */
	private long createTime = System.currentTimeMillis();

	@XmlFile.Save
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@XmlFile.Save
	@Override
	public String getToUsername() {
		return toUsername;
	}

	@Override
	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	@XmlFile.Save
	@Override
	public Collection<String> getPaths() {
		return paths;
	}

	@Override
	public void setPaths(Collection<String> paths) {
		// Keeps the given collection reference as it is.
		this.paths = paths;
	}

	@XmlFile.Save
	@Override
	public long getCreateTime() {
		return createTime;
	}
}
