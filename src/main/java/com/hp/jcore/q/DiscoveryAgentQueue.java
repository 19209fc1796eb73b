package com.hp.jcore.q;

/**
 * Runs discovery agents in the background, each on its own daemon thread, so that a slow agent
 * never holds up the caller or the agents of other lookups.
 */
public class DiscoveryAgentQueue
{
	/**
	 * Starts the job's discover() and returns at once.
	 * @param job the agent to run
	 */
	public void addDiscoveryJob(final DiscoveryAgentIF job)
	{
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				job.discover();
			}
		}, "DiscoveryAgent");
		t.setDaemon(true);
		t.start();
	}
}
