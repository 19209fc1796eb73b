package com.hp.jcore.framework;

import com.hp.jcore.util.Monitor;
import com.hp.jcore.util.PropertyDB;

/**
 * A way of registering and finding services, loaded by ServiceManager from its configuration.
 */
public interface DiscoveryModuleIF
{
	/**
	 * Returns the module's name.
	 */
	public String getName();

	/**
	 * Sets the module up from its configuration; monitor may be null.
	 */
	public void initialize(PropertyDB config, Monitor monitor);

	/**
	 * Stops the module.
	 */
	public void shutdown();

	/**
	 * Replaces the monitor.
	 */
	public void setMonitor(Monitor monitor);

	/**
	 * Starts looking for services matching sd and adds each one found to sc.
	 */
	public void discoverAllServices(ServiceCollector sc, ServiceDescriptor sd, int numServices,
		long timeout, int numRetries);

	/**
	 * Publishes a service under sd.
	 */
	public boolean registerService(ServiceDescriptor sd, Object service);

	/**
	 * Withdraws a service published under sd.
	 */
	public boolean deregisterService(ServiceDescriptor sd, Object service);

	/**
	 * Returns true if the module reports service changes.
	 */
	public boolean supportsServiceChangeListeners();

	/**
	 * Reports changes of the services matching sd to listener.
	 */
	public void addServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener,
		long frequency);

	/**
	 * Stops reporting changes of the services matching sd to listener.
	 */
	public void removeServiceChangeListener(ServiceDescriptor sd, ServiceChangeListener listener);
}
