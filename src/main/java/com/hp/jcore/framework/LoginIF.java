package com.hp.jcore.framework;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote entry point of a server framework, registered with the discovery modules.
 */
public interface LoginIF extends Remote
{
	/**
	 * Logs a client in. The client must renew its lease within leaseMs.
	 * @return the client's handle on the server framework
	 */
	public FrameworkIF login(int leaseMs, byte[] passPhrase) throws RemoteException;

	/**
	 * Returns the public descriptor of the server.
	 */
	public ServiceDescriptor getServerProperties() throws RemoteException;
}
