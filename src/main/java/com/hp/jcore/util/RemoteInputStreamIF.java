package com.hp.jcore.util;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote form of an InputStream. The read methods that take an array fill a copy on the
 * server, which getReadBuffer then returns.
 */
public interface RemoteInputStreamIF extends Remote
{
	public int available() throws IOException, RemoteException;

	public void close() throws IOException, RemoteException;

	/**
	 * Returns the array filled by the last read(byte[]) or read(byte[], int, int).
	 */
	public byte[] getReadBuffer() throws RemoteException;

	public void mark(int readlimit) throws RemoteException;

	public boolean markSupported() throws RemoteException;

	public int read() throws IOException, RemoteException;

	public int read(byte[] b) throws IOException, RemoteException;

	public int read(byte[] b, int off, int len) throws IOException, RemoteException;

	public void reset() throws IOException, RemoteException;

	public long skip(long n) throws IOException, RemoteException;
}
