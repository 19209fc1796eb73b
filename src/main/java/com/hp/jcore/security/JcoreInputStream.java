package com.hp.jcore.security;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypting input stream of a JcoreSocket: the byte-by-byte inverse of JcoreOutputStream
 * for the same key. A null key passes the bytes through unchanged.
 */
public class JcoreInputStream extends FilterInputStream
{
	private Cipher m_cipher;
	private boolean m_closed = false;

	public JcoreInputStream(InputStream in, byte[] key) throws IOException
	{
		super(in);
		m_cipher = makeCipher(key);
	}

	public int read() throws IOException
	{
		int c = in.read();
		if (c < 0 || m_cipher == null)
			return c;
		return m_cipher.update(new byte[] {(byte)c})[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0 && m_cipher != null)
		{
			try
			{
				m_cipher.update(b, off, n, b, off);
			} catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		return n;
	}

	/**
	 * Closes the underlying stream once; later calls do nothing.
	 */
	public synchronized void close() throws IOException
	{
		if (m_closed)
			return;
		m_closed = true;
		in.close();
	}

	/**
	 * Returns the stream cipher both ends derive from the handshake key, or null for a null key.
	 */
	static Cipher makeCipher(byte[] key) throws IOException
	{
		if (key == null)
			return null;
		try
		{
			byte[] d = MessageDigest.getInstance("SHA-256").digest(key);
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(d, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(d, 16, 32)));
			return c;
		} catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}
}
