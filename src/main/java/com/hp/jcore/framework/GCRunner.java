package com.hp.jcore.framework;

/**
 * Runs garbage collections requested by client log-offs, away from the caller's thread.
 */
public class GCRunner
{
	/**
	 * Runs System.gc() on a new daemon thread.
	 */
	public void postGCRequest(ClientInstance ci)
	{
		Thread t = new Thread(System::gc, "JCore.GCRunner");
		t.setDaemon(true);
		t.start();
	}
}
