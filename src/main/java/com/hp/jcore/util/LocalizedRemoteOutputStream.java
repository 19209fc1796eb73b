/*
 * Adapts a remote output stream to java.io.OutputStream, forwarding each call to the wrapped
 * RemoteOutputStreamIF and turning a RemoteException into an IOException. close sets the reference
 * to null, after which flush and every write fail with "Stream closed".
 */
package com.hp.jcore.util;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/**
 * Description:  OutputStream which encapsulates the RemoteOutputStreamIF.
 */
public class LocalizedRemoteOutputStream extends OutputStream
{

    /**
     * Null after close; setOutputStream can attach another remote stream.
     */
    private RemoteOutputStreamIF output;

    /**
     * Constructor for LocalizedRemoteOutputStream.
     * 
     * @param output
     */
    public LocalizedRemoteOutputStream(RemoteOutputStreamIF output)
    {
        this.output = output;
    }

    /**
     * Method setOutputStream.
     * 
     * @param output
     */
    public void setOutputStream(RemoteOutputStreamIF output)
    {
        this.output = output;
    }

    /**
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException
    {
    	synchronized ( this ) {
	        try {
	        	if (output != null) {
	        		// The field is cleared before the remote close, so the stream stays closed
	        		// even if that call throws, and a repeated close is a no-op.
	        		RemoteOutputStreamIF tempOutput = output;
	        		// null out instance variable before calling method of remote object
	        		output = null;
	                tempOutput.close();
	        	}
	        } catch (RemoteException e) {
	            throw new IOException(e.getMessage());
	        }
        }
    }

    /**
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        try {
            output.flush();
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	// A null output, meaning a closed stream, surfaces here as an IOException.
        	throw new IOException("Stream closed");
        }
    }

    /**
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException
    {
        try {
            output.write(b);
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        try {
            output.write(b, off, len);
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }

    /**
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        try {
            // The single byte is sent as a one-element array; the cast keeps only the low 8 bits,
            // so write(300) sends 44.
            byte[] tmp = new byte[1];
            tmp[0] = (byte)b;
            output.write(tmp);
        } catch (RemoteException e) {
            throw new IOException(e.getMessage());
        } catch (NullPointerException e) {
        	throw new IOException("Stream closed");
        }
    }
}
