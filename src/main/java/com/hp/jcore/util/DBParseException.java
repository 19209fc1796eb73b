package com.hp.jcore.util;

import java.io.IOException;

/**
 * Thrown when a PropertyDB file is malformed.
 */
public class DBParseException extends IOException
{
	public DBParseException(String msg)
	{
		super(msg);
	}
}
