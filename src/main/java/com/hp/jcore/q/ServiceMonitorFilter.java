package com.hp.jcore.q;

/**
 * Marks a callback for continuous discovery (ServiceManager.startContinuousDiscovery).
 */
public interface ServiceMonitorFilter
{
}
