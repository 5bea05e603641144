package com.renbezo.entities;

public class Entity implements IEntity {

	private boolean changed = true;
	private long id;
	private String name;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	@XmlFile.Save
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		// The flag is only raised when the name really changes; a null name throws.
		setChanged(!name.equals(this.name));
		this.name = name;
	}
	
	/** Returns the changed flag and clears it. **/
	@Override
	public boolean hasChanged() {
		boolean r = changed;
		changed = false;
		return r;
	}
	
	/** Only raises the changed flag; clearing happens in hasChanged(). **/
	@Override
	public void setChanged(boolean changed) {
		this.changed = this.changed || changed;
	}
}
