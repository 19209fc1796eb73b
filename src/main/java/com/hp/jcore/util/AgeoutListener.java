package com.hp.jcore.util;

/**
 * Told by AgingHashtable before it removes an unused entry.
 */
public interface AgeoutListener
{
	/**
	 * Returns false to veto the removal of the entry.
	 */
	public boolean ageoutObject(Object key, Object value);
}
