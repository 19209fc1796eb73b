package com.hp.jcore.logger;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A reflector on the server: entries logged here go to the server's logger of the same name.
 */
public interface RemoteLoggerIF extends Remote
{
	/**
	 * Logs the entry in the server's logger.
	 */
	public void log(LogEntry entry) throws RemoteException;
}
