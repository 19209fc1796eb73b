package com.hp.jcore.util;

/**
 * Receives the diagnostic output of a component.
 */
public interface Monitor
{
	/**
	 * Reports a message.
	 */
	public void trace(String msg);

	/**
	 * Reports a message with the stack trace of t.
	 */
	public void stackTrace(String msg, Throwable t);

	/**
	 * Told that newMonitor takes over from this monitor.
	 */
	public void replacedBy(Monitor newMonitor);
}
