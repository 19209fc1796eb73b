package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceCollector;
import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.Remote;

/**
 * The entry of one lookup: passes each responding service that the filter accepts to the
 * lookup's ServiceCollector.
 */
public class DiscreetServiceDiscoveryEntry implements ServiceDiscoveryEntry
{
	/**
	 * @param sc the collector of the lookup
	 * @param sdf the filter applied to each service
	 */
	public DiscreetServiceDiscoveryEntry(ServiceCollector sc, ServiceDiscoveryFilter sdf)
	{
		m_sc = sc;
		m_sdf = sdf;
	}

	/**
	 * Takes the stub from the packet and adds it to the collector if the filter accepts it.
	 * A packet whose stub cannot be made is dropped.
	 */
	public void acceptService(ServiceDescriptor sd, QPacket qPkt)
	{
		Remote si = qPkt.getServiceInterface();
		if (si != null && m_sdf.serviceFound(sd, si))
			m_sc.add(sd, si);
	}

	private ServiceCollector m_sc;
	private ServiceDiscoveryFilter m_sdf;
}
