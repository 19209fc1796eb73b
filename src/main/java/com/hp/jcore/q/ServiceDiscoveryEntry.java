package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * The receiver of the RESPONSE packets of one ServiceFinder channel.
 */
public interface ServiceDiscoveryEntry
{
	/**
	 * Called for each RESPONSE packet of the channel.
	 * @param sd the descriptor of the responding service
	 * @param qPkt the packet, which carries the service stub
	 */
	void acceptService(ServiceDescriptor sd, QPacket qPkt);
}
