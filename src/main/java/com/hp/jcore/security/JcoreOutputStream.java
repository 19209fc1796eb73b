package com.hp.jcore.security;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Cipher;

/**
 * Encrypting output stream of a JcoreSocket: each byte is enciphered with a key stream derived
 * from the handshake key. A null key passes the bytes through unchanged.
 */
public class JcoreOutputStream extends FilterOutputStream
{
	private Cipher m_cipher;
	private boolean m_closed = false;

	public JcoreOutputStream(OutputStream out, byte[] key) throws IOException
	{
		super(out);
		m_cipher = JcoreInputStream.makeCipher(key);
	}

	public void write(int b) throws IOException
	{
		if (m_cipher == null)
			out.write(b);
		else
			out.write(m_cipher.update(new byte[] {(byte)b}));
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (m_cipher == null)
			out.write(b, off, len);
		else if (len > 0)
			out.write(m_cipher.update(b, off, len));
	}

	/**
	 * Flushes and closes the underlying stream once; later calls do nothing.
	 */
	public synchronized void close() throws IOException
	{
		if (m_closed)
			return;
		m_closed = true;
		super.close();
	}
}
