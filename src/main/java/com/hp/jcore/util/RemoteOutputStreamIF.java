package com.hp.jcore.util;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote form of an OutputStream, with text printing.
 */
public interface RemoteOutputStreamIF extends Remote
{
	public void close() throws IOException, RemoteException;

	public void flush() throws IOException, RemoteException;

	/**
	 * Writes the text.
	 */
	public void print(String msg) throws RemoteException;

	/**
	 * Writes the text and a newline.
	 */
	public void println(String msg) throws RemoteException;

	public void write(int b) throws IOException, RemoteException;

	public void write(byte[] b) throws IOException, RemoteException;

	public void write(byte[] b, int off, int len) throws IOException, RemoteException;
}
