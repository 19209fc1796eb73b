package com.hp.jcore.util;

/**
 * Event style mutex. An automatic event consumes its signal when a wait returns; a manual
 * event stays signalled until reset.
 */
public class BaseMutex
{
	/** waitForSignal code: the event was signalled. */
	static final int SIGNALED = 0;
	/** waitForSignal code: the time ran out. */
	static final int TIMEOUT = 1;
	/** waitForSignal code: the waiting thread was interrupted. */
	static final int INTERRUPTED = 3;

	private boolean m_manual;
	private boolean m_signaled;

	public BaseMutex(boolean manual, boolean signaled)
	{
		m_manual = manual;
		m_signaled = signaled;
	}

	/**
	 * Waits up to ms milliseconds for the signal. Returns 0 when signalled, 1 on timeout and
	 * 3 when interrupted.
	 */
	public synchronized int waitForSignal(long ms)
	{
		long now = System.currentTimeMillis();
		long end = (ms > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + ms;
		while (!m_signaled)
		{
			if (now >= end)
				return TIMEOUT;
			try
			{
				wait(end - now);
			} catch (InterruptedException e)
			{
				return INTERRUPTED;
			}
			now = System.currentTimeMillis();
		}
		if (!m_manual)
			m_signaled = false;
		return SIGNALED;
	}

	/**
	 * Puts the event in the signalled state and wakes the waiting threads.
	 */
	public synchronized void signal()
	{
		m_signaled = true;
		notifyAll();
	}

	/**
	 * Puts the event in the non-signalled state.
	 */
	public synchronized void reset()
	{
		m_signaled = false;
	}
}
