/*
 * Adapts a remote input stream to java.io.InputStream so ordinary stream code can read from it.
 * Each method forwards to the wrapped RemoteInputStreamIF and turns a RemoteException into an
 * IOException. Where the InputStream signature allows no checked exception, it becomes an Error
 * instead. A null reference stands for a closed stream: close sets it to null, and later calls
 * that dereference it report "Stream closed".
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

/**
 * Description:  InputStream which encapsulates RemoteInputStreamIF.
 */
public class LocalizedRemoteInputStream extends InputStream
{

    /**
     * Null after close, or if null was passed in; setInputStream can attach another remote stream.
     */
    private RemoteInputStreamIF input;

    /**
     * Constructor for LocalizedRemoteInputStream.
     * 
     * @param input
     */
    public LocalizedRemoteInputStream(RemoteInputStreamIF input)
    {
        this.input = input;
    }
    
    /**
     * Method setInputStream.
     * 
     * @param input
     */
    public void setInputStream(RemoteInputStreamIF input)
    {
        this.input = input;
    }
    
    /**
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException
    {
        try {
        	return input.available();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	// A null input lands here, so a closed stream shows up as an IOException rather than a
        	// NullPointerException.
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException
    {
		synchronized ( this ) {
	        try {
	        	if (input != null) {
	        		// Clearing the field before the remote call means the stream counts as closed
	        		// even if tempInput.close() throws, and a second close does nothing.
	        		RemoteInputStreamIF tempInput = input;
	        		// null out instance variable before calling method of remote object
	        		input = null;
	                tempInput.close();
	        	}
	        } catch (RemoteException e) {
	            throw new IOException(e.getMessage());
	        }
        }
    }
    
    /**
     * @see java.io.InputStream#mark(int)
     */
    public void mark(int readlimit)
    {
        try {
        	// Unlike read or available, mark on a closed stream is quietly ignored.
        	if (input != null)
        		input.mark(readlimit);
        } catch (RemoteException e) {
            // mark declares no checked exception, so a remote failure is rethrown as an unchecked
            // Error.
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported()
    {
        try {
        	// A closed stream reports that marks are unsupported instead of failing.
        	if (input == null)
        		return false;
        	else
        		return input.markSupported();
        } catch (RemoteException e) {
            throw new Error(e.getMessage());
        }
    }
    
    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException
    {
        try {
        	return input.read();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException
    {
        try {
            int length = input.read(b);
            if (length > 0)
            {
	            // The bytes come back through getReadBuffer, not through the call's own array
	            // argument, so they are copied into b. When length is 0 or -1, b is left
	            // untouched.
	            byte[] tmp = input.getReadBuffer();
	            for (int i=0; i<b.length; i++) {
	                b[i] = tmp[i];
	            }
            }
            return length;
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        try {
            int length = input.read(b, off, len);
            if (length > 0)
            {
	            // Same copy-back from getReadBuffer as in read(byte[]), done only when something
	            // was read.
	            byte[] tmp = input.getReadBuffer();
	            for (int i=0; i<b.length; i++) {
	                b[i] = tmp[i];
	            }
            }
            return length;
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * @see java.io.InputStream#reset()
     */
    public void reset() throws IOException
    {
        try {
        	input.reset();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        }catch (NullPointerException e) {
        	// reset on a closed stream fails here, unlike mark, which ignores it.
        	throw new IOException("Stream closed");
        }
    }
    
    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException
    {
        try {
        	return input.skip(n);
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        }catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }
}
