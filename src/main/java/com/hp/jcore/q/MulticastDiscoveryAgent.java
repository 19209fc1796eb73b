package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * Sends the multicast discovery packets of one lookup: numRetries packets spread evenly over the
 * timeout, until stopDiscovery is called.
 */
public class MulticastDiscoveryAgent implements DiscoveryAgentIF
{
	/**
	 * @param sd the descriptor of the service sought
	 * @param sender sends the packets
	 * @param channelIndex the channel the responses belong to
	 * @param timeout the time over which the packets are spread, in milliseconds
	 * @param numRetries the number of packets
	 */
	public MulticastDiscoveryAgent(ServiceDescriptor sd, MulticastDiscoveryPacketSender sender,
									int channelIndex, long timeout, int numRetries)
	{
		m_sd = sd;
		m_sender = sender;
		m_channelIndex = channelIndex;
		m_timeout = timeout;
		m_numRetries = numRetries;
	}

	/**
	 * Sends the packets, waiting timeout/numRetries between them; returns early when stopped.
	 */
	public void discover()
	{
		long interval = m_numRetries > 0 ? m_timeout / m_numRetries : m_timeout;
		for (int i = 0; i < m_numRetries && !m_bStop; i++)
		{
			m_sender.sendPacket(m_channelIndex, m_sd);
			if (i + 1 < m_numRetries && interval > 0)
			{
				synchronized (this)
				{
					long end = System.currentTimeMillis() + interval;
					long left = interval;
					while (!m_bStop && left > 0)
					{
						try { wait(left); }
						catch (InterruptedException ie) { return; }
						left = end - System.currentTimeMillis();
					}
				}
			}
		}
	}

	public synchronized void stopDiscovery()
	{
		m_bStop = true;
		notifyAll();
	}

	private ServiceDescriptor m_sd;
	private MulticastDiscoveryPacketSender m_sender;
	private int m_channelIndex;
	private long m_timeout;
	private int m_numRetries;
	/**
	 * Volatile because stopDiscovery is called from a thread other than the one running discover.
	 */
	private volatile boolean m_bStop = false;
}
