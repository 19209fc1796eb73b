package com.hp.jcore.framework;

import java.rmi.Remote;

/**
 * Told by the discovery modules when a service appears or goes away.
 */
public interface ServiceChangeListener
{
	/**
	 * A service matching the descriptor appeared; service may be null.
	 */
	public void serviceAdded(ServiceDescriptor sd, Remote service);

	/**
	 * A service matching the descriptor went away.
	 */
	public void serviceRemoved(ServiceDescriptor sd);
}
