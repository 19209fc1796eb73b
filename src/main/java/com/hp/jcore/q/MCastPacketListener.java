package com.hp.jcore.q;

import java.net.InetAddress;

/**
 * Told by the MulticastTransceiver of every QPacket it receives.
 */
public interface MCastPacketListener
{
	/**
	 * Called on the transceiver's dispatch thread for each received packet.
	 * @param qPkt the packet
	 * @param addr the address of the sender
	 */
	void packetReceived(QPacket qPkt, InetAddress addr);
}
