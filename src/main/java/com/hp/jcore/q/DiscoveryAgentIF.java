package com.hp.jcore.q;

/**
 * A job that sends the discovery requests of one lookup. It is run by a DiscoveryAgentQueue.
 */
public interface DiscoveryAgentIF
{
	/**
	 * Sends the discovery requests; returns when done or stopped.
	 */
	void discover();

	/**
	 * Ends discover() early. Called from another thread.
	 */
	void stopDiscovery();
}
