package com.hp.jcore.framework;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Collects the services that the discovery modules find for one lookup, up to a maximum number.
 * The collection ends when waitForServices returns.
 */
public class ServiceCollector
{
	public ServiceCollector(int maxMatches)
	{
		m_maxMatches = maxMatches;
	}

	/**
	 * Adds a found service. Adds past the maximum or after the collection ended are ignored.
	 */
	public synchronized void add(ServiceDescriptor sd, Object service)
	{
		if (m_bDone || m_found.size() >= m_maxMatches)
			return;
		m_found.put(sd, service);
		if (m_found.size() >= m_maxMatches)
			notifyAll();
	}

	/**
	 * Blocks until the maximum number of services is in or timeout milliseconds have passed, then
	 * ends the collection and tells the completion listeners.
	 */
	public void waitForServices(long timeout)
	{
		Vector listeners;
		synchronized (this)
		{
			long end = System.currentTimeMillis() + timeout;
			long left = timeout;
			try
			{
				while (m_found.size() < m_maxMatches && left > 0)
				{
					wait(left);
					left = end - System.currentTimeMillis();
				}
			}
			catch (InterruptedException ie)
			{
			}
			m_bDone = true;
			listeners = m_listeners;
			m_listeners = new Vector();
		}
		for (Enumeration e = listeners.elements(); e.hasMoreElements(); )
			((CompletionListener) e.nextElement()).complete();
	}

	/**
	 * Returns the services found, keyed by their descriptors, in the order found.
	 */
	public synchronized Map getFoundServices()
	{
		return new LinkedHashMap(m_found);
	}

	/**
	 * Adds a listener that is told once when the collection ends, at once if it already has.
	 */
	public void addCompletionListener(CompletionListener l)
	{
		synchronized (this)
		{
			if (!m_bDone)
			{
				m_listeners.addElement(l);
				return;
			}
		}
		l.complete();
	}

	private int m_maxMatches;
	private boolean m_bDone = false;
	private Map m_found = new LinkedHashMap();
	private Vector m_listeners = new Vector();
}
