package com.hp.jcore.logger;

import java.io.Serializable;

/**
 * One entry of a log: category, severity, text and the client it came from. The timestamp is the
 * creation time. Entries travel to the server through RemoteLoggerIF.log.
 */
public class LogEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an entry with no client (ID -1, "localhost").
	 */
	public LogEntry(String category, int severity, String content)
	{
		this(category, severity, content, -1L, "localhost");
	}

	/**
	 * Creates an entry for the given client.
	 */
	public LogEntry(String category, int severity, String content, long clientID, String clientIP)
	{
		m_category = category;
		m_severity = severity;
		m_content = content;
		m_clientID = clientID;
		m_clientIP = clientIP;
		m_timestamp = System.currentTimeMillis();
	}

	public int getSeverity()
	{
		return m_severity;
	}

	/**
	 * Gets the creation time in milliseconds.
	 */
	public long getTimestamp()
	{
		return m_timestamp;
	}

	public String getContent()
	{
		return m_content;
	}

	public void setContent(String content)
	{
		m_content = content;
	}

	public long getClientID()
	{
		return m_clientID;
	}

	public String getClientIP()
	{
		return m_clientIP;
	}

	public String getCategory()
	{
		return m_category;
	}

	private String m_category;
	private int m_severity;
	private String m_content;
	private long m_clientID;
	private String m_clientIP;
	private long m_timestamp;
}
