package com.hp.jcore.eventserver;

import java.io.Serializable;

/**
 * An event: a category (the channel listeners subscribe to), an id (tested against each
 * listener's mask) and an optional serializable payload.
 */
public class SEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_category;
	private long   m_id;
	private Object m_payload;

	/** Creates an event of the given category and id carrying payload (may be null). */
	public SEvent(String category, long id, Object payload) {
		m_category = category;
		m_id = id;
		m_payload = payload;
	}

	/** Returns the category the event is posted in. */
	public String getCategory() {
		return m_category;
	}

	/** Returns the event id. */
	public long getID() {
		return m_id;
	}

	/** Returns the payload, or null. */
	public Object getPayload() {
		return m_payload;
	}

	@Override
	public String toString() {
		return "SEvent[category=" + m_category + " id=" + m_id + " payload=" + m_payload + "]";
	}
}
