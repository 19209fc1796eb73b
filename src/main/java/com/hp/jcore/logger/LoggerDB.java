package com.hp.jcore.logger;

import com.hp.jcore.util.PropertyDB;

import java.io.IOException;

/**
 * The logger configuration: reads and writes logger properties in the loggers PropertyDB. The key
 * is the subkey path of one logger's properties.
 */
public class LoggerDB
{
	public LoggerDB(PropertyDB pdb)
	{
		m_pdb = pdb;
	}

	public String getString(String key, String name, String def)
	{
		return m_pdb.getString(key, name, def);
	}

	public int getInteger(String key, String name, int def)
	{
		return m_pdb.getInteger(key, name, def);
	}

	public boolean getBoolean(String key, String name, boolean def)
	{
		return m_pdb.getBoolean(key, name, def);
	}

	public void setInteger(String key, String name, int value)
	{
		m_pdb.setInteger(key, name, value);
	}

	/**
	 * Writes the loggers file back.
	 */
	public void store(boolean bAll) throws IOException
	{
		m_pdb.store(bAll);
	}

	private PropertyDB m_pdb;
}
