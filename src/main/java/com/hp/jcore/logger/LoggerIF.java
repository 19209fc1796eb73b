package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of a Logger.
 */
public interface LoggerIF extends Remote
{
	/**
	 * Gets the name of the logger.
	 */
	public String getName() throws RemoteException;

	/**
	 * Logs the entry.
	 */
	public void log(LogEntry entry) throws RemoteException;
}
