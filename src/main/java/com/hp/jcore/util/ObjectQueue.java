package com.hp.jcore.util;

import java.util.LinkedList;

/**
 * Thread-safe FIFO queue. Null is queued like any other item.
 */
public class ObjectQueue
{
	private LinkedList m_list = new LinkedList();

	/**
	 * Adds obj at the tail and wakes a waiting thread.
	 */
	public synchronized void postObject(Object obj)
	{
		m_list.addLast(obj);
		notify();
	}

	/**
	 * Removes and returns the head, blocking until there is one.
	 */
	public synchronized Object waitForObject()
	{
		while (m_list.isEmpty())
		{
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return m_list.removeFirst();
	}

	/**
	 * Returns the number of queued items.
	 */
	public synchronized int getSize()
	{
		return m_list.size();
	}

	/**
	 * Drops every queued item.
	 */
	public synchronized void empty()
	{
		m_list.clear();
	}
}
