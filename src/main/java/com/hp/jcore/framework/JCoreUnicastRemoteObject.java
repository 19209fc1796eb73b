package com.hp.jcore.framework;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The base of the framework's remote objects.
 */
public class JCoreUnicastRemoteObject extends UnicastRemoteObject
{
	/**
	 * Exports the object on an anonymous port.
	 */
	protected JCoreUnicastRemoteObject() throws RemoteException
	{
		super();
	}

	/**
	 * Exports the object on port (0 for an anonymous port).
	 */
	protected JCoreUnicastRemoteObject(int port) throws RemoteException
	{
		super(port);
	}
}
