package com.hp.jcore.util;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * This is the server side of the remote input stream. Every call is forwarded to the wrapped
 * InputStream.
 */
public class RemoteInputStream
	extends JCoreUnicastRemoteObject
	implements RemoteInputStreamIF
{
	/**
	 * Exports the stream over input.
	 */
	public RemoteInputStream(InputStream input) throws RemoteException
	{
		super();
		m_input = input;
	}

	public int available() throws RemoteException, IOException
	{
		return m_input.available();
	}

	/**
	 * Closes the wrapped stream and unexports this object, once.
	 */
	public void close() throws RemoteException, IOException
	{
		synchronized (this)
		{
			if (!m_closed)
			{
				m_closed = true;
				try
				{
					m_input.close();
				}
				finally
				{
					JCoreUnicastRemoteObject.unexportObject(this, true);
				}
			}
		}
	}

	public synchronized byte[] getReadBuffer() throws RemoteException
	{
		return m_readBuffer;
	}

	public void mark(int readlimit) throws RemoteException
	{
		m_input.mark(readlimit);
	}

	public boolean markSupported() throws RemoteException
	{
		return m_input.markSupported();
	}

	public int read() throws RemoteException, IOException
	{
		return m_input.read();
	}

	/**
	 * Reads into b, the server's copy of the caller's array, kept for getReadBuffer.
	 */
	public synchronized int read(byte[] b) throws RemoteException, IOException
	{
		m_readBuffer = b;
		return m_input.read(b);
	}

	public synchronized int read(byte[] b, int off, int len) throws RemoteException, IOException
	{
		m_readBuffer = b;
		return m_input.read(b, off, len);
	}

	public void reset() throws RemoteException, IOException
	{
		m_input.reset();
	}

	public long skip(long n) throws RemoteException, IOException
	{
		return m_input.skip(n);
	}

	private InputStream m_input;
	private byte[] m_readBuffer = null;
	private boolean m_closed = false;
}
