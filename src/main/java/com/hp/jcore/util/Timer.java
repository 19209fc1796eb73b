package com.hp.jcore.util;

import java.util.EventObject;

/**
 * One-shot, resettable watchdog. It starts counting when built, and fires once, on its own
 * thread, unless reset or stopped before the time runs out.
 */
public class Timer
{
	private long m_timeout;
	private TimerListener m_listener;
	private long m_fireTime;
	private boolean m_stopped = false;

	/**
	 * Starts counting timeout milliseconds at once.
	 */
	public Timer(long timeout, TimerListener listener)
	{
		m_timeout = timeout;
		m_listener = listener;
		m_fireTime = System.currentTimeMillis() + timeout;
		Thread t = new Thread(this::waitAndFire, "JCore.Timer");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Starts the count again from now.
	 */
	public synchronized void reset()
	{
		m_fireTime = System.currentTimeMillis() + m_timeout;
		notifyAll();
	}

	/**
	 * Cancels the timer; it will not fire.
	 */
	public synchronized void stop()
	{
		m_stopped = true;
		notifyAll();
	}

	private void waitAndFire()
	{
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			while (!m_stopped && now < m_fireTime)
			{
				try
				{
					wait(m_fireTime - now);
				} catch (InterruptedException e)
				{
					return;
				}
				now = System.currentTimeMillis();
			}
			if (m_stopped)
				return;
			m_stopped = true;
		}
		m_listener.timerFired(new EventObject(this));
	}
}
