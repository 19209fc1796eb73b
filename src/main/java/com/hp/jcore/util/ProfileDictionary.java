package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A dictionary of named text properties; int and boolean values are kept as text.
 * <p>
 * File format: one <code>key=value</code> per line, split at the first '=', key and value
 * trimmed; blank lines and lines starting with '#' are skipped. Example:
 * <pre>
 * # server profile
 * SERVICE_NAME=JCoreServer
 * COMPONENT_DB=config/components.db
 * </pre>
 */
public class ProfileDictionary implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Hashtable<String, String> m_props = new Hashtable<>();

	public ProfileDictionary()
	{
	}

	/**
	 * Copies the properties of pd.
	 */
	public ProfileDictionary(ProfileDictionary pd)
	{
		m_props.putAll(pd.m_props);
	}

	/**
	 * Loads the properties of the file.
	 */
	public ProfileDictionary(String filename) throws FileNotFoundException
	{
		BufferedReader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
		try
		{
			try
			{
				String line;
				while ((line = rdr.readLine()) != null)
				{
					int eq = line.indexOf('=');
					if (eq > 0 && !line.trim().startsWith("#"))
						m_props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} finally
			{
				rdr.close();
			}
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the value, or null when absent.
	 */
	public String getStringValue(String key)
	{
		return m_props.get(key);
	}

	public String getStringValue(String key, String def)
	{
		String s = m_props.get(key);
		return (s == null) ? def : s;
	}

	/**
	 * Sets the value; a null value removes the key.
	 */
	public void setStringValue(String key, String value)
	{
		if (value == null)
			m_props.remove(key);
		else
			m_props.put(key, value);
	}

	/**
	 * Returns the value as an int, or def when absent or not a number.
	 */
	public int getIntValue(String key, int def)
	{
		String s = m_props.get(key);
		try
		{
			return (s == null) ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e)
		{
			return def;
		}
	}

	public void setIntValue(String key, int value)
	{
		setStringValue(key, Integer.toString(value));
	}

	/**
	 * Returns true when the value is "true" in any case, def when absent.
	 */
	public boolean getBooleanValue(String key, boolean def)
	{
		String s = m_props.get(key);
		return (s == null) ? def : s.trim().equalsIgnoreCase("true");
	}

	public void setBooleanValue(String key, boolean value)
	{
		setStringValue(key, String.valueOf(value));
	}

	/**
	 * Returns the keys, as Strings.
	 */
	public Enumeration keys()
	{
		return m_props.keys();
	}

	public void removeKey(String key)
	{
		m_props.remove(key);
	}

	/**
	 * Writes the properties to the file, one key=value per line.
	 */
	public void store(String filename) throws IOException
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8);
		try
		{
			for (String key : m_props.keySet())
				w.write(key + "=" + m_props.get(key) + "\n");
		} finally
		{
			w.close();
		}
	}

	/**
	 * True when every key of pd is here with an equal value.
	 */
	public boolean contains(ProfileDictionary pd)
	{
		for (String key : pd.m_props.keySet())
		{
			if (!pd.m_props.get(key).equals(m_props.get(key)))
				return false;
		}
		return true;
	}

	public boolean equals(Object o)
	{
		return (o instanceof ProfileDictionary) && m_props.equals(((ProfileDictionary)o).m_props);
	}

	public int hashCode()
	{
		return m_props.hashCode();
	}

	public String toString()
	{
		return m_props.toString();
	}
}
