/*
 * Callback telling listeners a copy was added, changed or removed.
 */
package com.renbezo.entities;

public interface ICopiesListener {
	enum ChangeType {
		COPY_ADDED, COPY_CHANGED, COPY_REMOVED
	};

	void copyChanged(ICopy copy, ChangeType event);

}
