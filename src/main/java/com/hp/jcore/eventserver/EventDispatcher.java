package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.ObjectQueue;

import java.util.HashMap;
import java.util.Vector;

/**
 * Delivers posted events in order, on its own thread, to the local listeners of their category,
 * then to the clients registered with the RemoteEventServer sharing this dispatcher (if any),
 * then to the monitors of the category.
 */
public class EventDispatcher {
	private HashMap     m_listeners = new HashMap();	// category -> Vector of LocalEventListener
	private HashMap     m_monitors  = new HashMap();	// category (null: all) -> EventServerMonitorIF
	private ObjectQueue m_queue     = new ObjectQueue();
	private volatile boolean m_bShutdown = false;

	/** The remote server sharing this dispatcher; it sets itself here. */
	volatile RemoteEventServer m_remote = null;

	/**
	 * Starts the delivery thread, named threadName.
	 */
	public EventDispatcher(ComponentInfo info, ComponentMgr mgr, String threadName) {
		Thread t = new Thread(this::deliverEvents, threadName);
		t.setDaemon(true);
		t.start();
	}

	/** Queues the event for delivery; dropped after shutdown. */
	public void postEvent(SEvent event) {
		if (!m_bShutdown) m_queue.postObject(event);
	}

	/** Adds a listener to the events of category. */
	public synchronized void addLocalListener(String category, LocalEventListener listener) {
		Vector v = (Vector)m_listeners.get(category);
		if (v == null) {
			v = new Vector();
			m_listeners.put(category, v);
		}
		v.addElement(listener);
	}

	/** Removes a listener from the events of category. */
	public synchronized void removeLocalListener(String category, LocalEventListener listener) {
		Vector v = (Vector)m_listeners.get(category);
		if (v != null) {
			v.removeElement(listener);
			if (v.isEmpty()) m_listeners.remove(category);
		}
	}

	/** Sets the monitor of category (null: of every category), replacing any earlier one. */
	public synchronized void setEventServerMonitor(String category, EventServerMonitorIF monitor) {
		m_monitors.put(category, monitor);
	}

	/** Removes the monitor of category. */
	public synchronized void removeEventServerMonitor(String category) {
		m_monitors.remove(category);
	}

	/** Stops the delivery thread once the events already queued are delivered. */
	public void shutdown() {
		m_bShutdown = true;
		m_queue.postObject(null);
	}

	/** Delivery loop; a null item ends it. */
	private void deliverEvents() {
		SEvent event;
		while ((event = (SEvent)m_queue.waitForObject()) != null) {
			Object[] listeners;
			EventServerMonitorIF monitor, allMonitor;
			synchronized (this) {
				Vector v = (Vector)m_listeners.get(event.getCategory());
				listeners = (v == null) ? new Object[0] : v.toArray();
				monitor = (EventServerMonitorIF)m_monitors.get(event.getCategory());
				allMonitor = (EventServerMonitorIF)m_monitors.get(null);
			}
			for (int i = 0; i < listeners.length; i++) {
				LocalEventListener l = (LocalEventListener)listeners[i];
				if (!l.acceptsID(event.getID())) continue;
				try {
					l.processEvent(event);
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			RemoteEventServer remote = m_remote;
			if (remote != null) remote.deliver(event);
			if (monitor != null) monitor.eventDispatched(event);
			if (allMonitor != null && allMonitor != monitor) allMonitor.eventDispatched(event);
		}
	}
}
