package com.hp.jcore.logger;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.rmi.RemoteException;

/**
 * The exported reflector of one client: each entry it receives goes to a local Logger.
 */
public class RemoteLogger extends JCoreUnicastRemoteObject implements RemoteLoggerIF
{
	public RemoteLogger(Logger logger, long clientID, String clientIP) throws RemoteException
	{
		super(ServiceManager.getSuggestedRemotePort());
		m_logger = logger;
		m_clientID = clientID;
		m_clientIP = clientIP;
	}

	/**
	 * Hands the entry to the local Logger.
	 */
	public void log(LogEntry entry)
	{
		m_logger.log(entry);
	}

	public long getClientID()
	{
		return m_clientID;
	}

	/**
	 * Gets the name of the local Logger.
	 */
	public String getName()
	{
		return m_logger.getName();
	}

	public Logger getLocalLogger()
	{
		return m_logger;
	}

	public String getClientIP()
	{
		return m_clientIP;
	}

	private Logger m_logger;
	private long m_clientID;
	private String m_clientIP;
}
