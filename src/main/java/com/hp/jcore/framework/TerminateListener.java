package com.hp.jcore.framework;

/**
 * Asked before a framework terminates.
 */
public interface TerminateListener
{
	/**
	 * Returns false to stop the termination.
	 * @param reason 0 for a terminate, 1 for a restart
	 */
	public boolean terminateRequested(int reason);
}
