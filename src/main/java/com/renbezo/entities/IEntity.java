package com.renbezo.entities;

/**
 * Base for named entities with a numeric id.
 */
public interface IEntity {

	public abstract long getId();

	public abstract void setId(long id);

	public abstract String getName();

	public abstract void setName(String name);
	
	/** Indicates that something on the object has changed **/
	public abstract boolean hasChanged();
	/**
	 * Can only raise the flag; hasChanged clears it.
	 */
	public abstract void setChanged(boolean changed);

}
