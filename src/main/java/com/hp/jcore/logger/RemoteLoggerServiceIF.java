package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the server's logger service, as clients call it.
 */
public interface RemoteLoggerServiceIF extends Remote
{
	/**
	 * Creates a reflector into the server logger of the given name for the client.
	 */
	public RemoteLoggerIF createReflector(long clientID, String propertyKey, String name) throws RemoteException;

	/**
	 * Rereads the loggers file and updates the server's loggers.
	 */
	public void reloadProperties() throws RemoteException;
}
