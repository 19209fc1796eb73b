package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Reports the status of a server component.
 */
public interface ComponentStatusIF extends Remote
{
	/**
	 * Returns the component's status, checking it first when probe is set.
	 */
	public StatusContainer getComponentStatus(boolean probe) throws RemoteException;

	/**
	 * Returns how long, in milliseconds, a status request may take.
	 */
	public long getSuggestedTimeout() throws RemoteException;
}
