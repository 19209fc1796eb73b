package com.hp.jcore.q;

import com.hp.jcore.framework.ServiceDescriptor;

import java.rmi.Remote;

/**
 * Decides whether a discovered service is handed to the collector.
 */
public interface ServiceDiscoveryFilter
{
	/**
	 * @param sd the descriptor of the discovered service
	 * @param obj the stub of the service
	 * @return true to keep the service
	 */
	boolean serviceFound(ServiceDescriptor sd, Remote obj);
}
