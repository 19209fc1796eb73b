package com.hp.jcore.framework;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the pass phrase a client sends at login. The server makes the same from its own PASSWORD
 * and compares.
 */
public class Negotiator
{
	public Negotiator()
	{
	}

	/**
	 * The framework argument is not needed to make the pass phrase.
	 */
	public Negotiator(ClientFramework fw)
	{
	}

	/**
	 * Returns the pass phrase of a client without a PASSWORD.
	 */
	public byte[] getPassPhrase()
	{
		return createEncryptedPassPhrase(DEFAULT_PASSWORD);
	}

	/**
	 * Returns a one-way digest of the password.
	 */
	public static byte[] createEncryptedPassPhrase(String password)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new IllegalStateException(nsae.toString());
		}
	}

	private static final String DEFAULT_PASSWORD = "";
}
