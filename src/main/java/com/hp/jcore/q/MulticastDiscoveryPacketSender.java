package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

/**
 * Sends multicast DISCOVERY packets on behalf of a discovery channel.
 */
public interface MulticastDiscoveryPacketSender
{
	/**
	 * Sends a discovery packet that responders answer at once.
	 * @param channelIndex the channel the responses belong to
	 * @param sd the descriptor of the service sought
	 */
	void sendPacket(int channelIndex, ServiceDescriptor sd);

	/**
	 * Sends a discovery packet that responders answer after a random delay up to maxBackoff.
	 * @param channelIndex the channel the responses belong to
	 * @param sd the descriptor of the service sought
	 * @param maxBackoff the longest delay of a response, in milliseconds
	 */
	void sendPacket(int channelIndex, ServiceDescriptor sd, long maxBackoff);
}
