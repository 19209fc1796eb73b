package com.hp.jcore.util;

import com.hp.jcore.framework.JCoreUnicastRemoteObject;
import com.hp.jcore.framework.ServiceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * This is the server side of the remote stream. Every write is forwarded to the wrapped
 * OutputStream.
 */
public class RemoteOutputStream
	extends JCoreUnicastRemoteObject
	implements RemoteOutputStreamIF
{
	/**
	 * The default constructor everyone always leaves out.
	 */
	public RemoteOutputStream() throws RemoteException {
		// This form exports on the port suggested by ServiceManager. The target stream must be set
		// with setOutputStream before any write, flush or close.
		super (ServiceManager.getSuggestedRemotePort());
		isClosed = false;
		setIgnoreCloseRequests (false);
	}

	public RemoteOutputStream(OutputStream output) throws RemoteException {
		super();
		this.output = output;
		isClosed = false;
		setIgnoreCloseRequests (false);
	}

	public void setOutputStream(OutputStream output) {
		// A closed stream has already been unexported, so the target cannot be swapped.
		if (isClosed){
			throw (new IllegalStateException("Stream closed"));
		}
		this.output = output;
	}

	public OutputStream getOutputStream() {
		return (output);
	}

	/**
	 * This method allows the user to prohibit someone else from cavalierly
	 *  closing the stream by calling <code>close</code> on the RMI stub.
	 * By default, <code>close</code> requests are honored.
	 */
	public void setIgnoreCloseRequests (boolean bIgnore)
	{  ignoreCloseRequests = bIgnore;  }

	public boolean getIgnoreCloseRequests()
	{  return (ignoreCloseRequests);  }

	/**
	 * The close() method is currently an implementation of politeness.
	 * The OutputStream created by the user is the object that knows
	 *  what to do for closing.
	 */
	public void close() throws RemoteException, IOException {
		// Synchronization ensures concurrent close calls close and unexport only once.
		synchronized (this) {
            // With ignoreCloseRequests set, close is a no-op and the stream stays open and
            // exported.
            if (!isClosed && !getIgnoreCloseRequests()) {
        		isClosed = true;
        		try {
        			output.close();
        		} finally {
        			// Passing true asks for the object to be unexported even if calls are still in
        			// progress. This happens even when closing the wrapped stream fails.
        			JCoreUnicastRemoteObject.unexportObject (this, true);
        		}
        	}
		}
	}

	public void flush() throws RemoteException, IOException {
		output.flush();
	}

	/**
	 * Writes b.length bytes from the specified byte array to this
	 *  output stream. The general contract for write(b) is that
	 *  it should have exactly the same effect as the call write(b, 0, b.length).
	 */
	public void write(byte[] b) throws RemoteException, IOException {
		output.write(b);
	}

	public void write(byte[] b, int off, int len) throws RemoteException, IOException {
		output.write(b, off, len);
	}

	public void write(int b) throws RemoteException, IOException {
		output.write(b);
	}

	//----------------------------------------------------------------------
	
	public void print(String msg) throws RemoteException {
		try {
			// This uses the platform default charset. I/O errors are printed, not thrown, so
			// remote callers see no failure.
			output.write(msg.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void println(String msg) throws RemoteException {
		try {
			// The line ending is always "\n", whatever the platform.
			output.write((msg + "\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//----------------------------------------------------------------------
	
	private boolean ignoreCloseRequests;
	private boolean isClosed;
	private OutputStream output;
}
