package com.hp.jcore.eventserver;

/**
 * Base class of event listeners. A listener gets only the events of its category whose id has
 * at least one bit in common with its mask; for example mask 24 gets ids 8 and 16.
 */
public abstract class LocalEventListener {
	private long m_idMask;

	/** Creates a listener for the event ids in idMask. */
	public LocalEventListener(long idMask) {
		m_idMask = idMask;
	}

	/** Called on the dispatcher's thread for each event that passes the mask. */
	public abstract void processEvent(SEvent event);

	/** True when an event with this id passes the mask. */
	boolean acceptsID(long id) {
		return (id & m_idMask) != 0;
	}
}
