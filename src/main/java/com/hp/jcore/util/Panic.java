package com.hp.jcore.util;

/**
 * Ends the program on an unrecoverable error.
 */
public class Panic
{
	/**
	 * Reports msg and cause on stderr under name, then exits the JVM with exitCode.
	 */
	public static void panic(String msg, Throwable cause, int exitCode, String name)
	{
		System.err.println(name + ": " + msg);
		if (cause != null)
			cause.printStackTrace();
		System.exit(exitCode);
	}
}
