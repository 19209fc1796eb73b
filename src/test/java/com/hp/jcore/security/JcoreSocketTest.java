package com.hp.jcore.security;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * An encrypted server socket and a client socket shake hands on 127.0.0.1 and carry bytes both
 * ways.
 */
public class JcoreSocketTest
{
	@Test(timeout = 20000)
	public void handShakeAndCarryBytesBothWays() throws Exception
	{
		byte[] hello = new byte[3000];
		for (int i = 0; i < hello.length; i++)
			hello[i] = (byte)i;
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (JcoreServerSocket ss = new JcoreServerSocket(0))
		{
			Future<byte[]> served = ex.submit(() -> {
				try (Socket s = ss.accept())
				{
					InputStream in = s.getInputStream();
					byte[] got = in.readNBytes(hello.length);
					OutputStream out = s.getOutputStream();
					out.write(got[0]);			// one byte, then a block
					out.write(got, 1, got.length - 1);
					out.flush();
					return got;
				}
			});
			JcoreSocket c = new JcoreSocket("127.0.0.1", ss.getLocalPort());
			c.handShake(false, 128);
			OutputStream out = c.getOutputStream();
			out.write(hello, 0, 1000);
			for (int i = 1000; i < hello.length; i++)
				out.write(hello[i]);
			out.flush();
			InputStream in = c.getInputStream();
			assertEquals(hello[0], (byte)in.read());
			byte[] back = in.readNBytes(hello.length - 1);
			assertArrayEquals(hello, served.get());
			assertArrayEquals(Arrays.copyOfRange(hello, 1, hello.length), back);
			out.close();
			c.close();	// a second close after the stream closed the socket
			assertTrue(c.isClosed());
		} finally
		{
			ex.shutdownNow();
		}
	}

	/** By default the server offers a 2048-bit modulus, and it takes nothing but strings in the handshake. */
	@Test(timeout = 20000)
	public void defaultModulusAndStringsOnly() throws Exception
	{
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try (JcoreServerSocket ss = new JcoreServerSocket(0); Socket c = new Socket("127.0.0.1", ss.getLocalPort()))
		{
			Future<Socket> served = ex.submit(() -> ss.accept());
			ObjectInputStream ois = new ObjectInputStream(c.getInputStream());
			assertTrue(new BigInteger((String)ois.readObject(), Character.MAX_RADIX).bitLength() >= 2048);
			ObjectOutputStream oos = new ObjectOutputStream(c.getOutputStream());
			oos.writeObject(Integer.valueOf(1));	// a number where the handshake carries a string
			oos.flush();
			try { served.get(); fail(); }
			catch (ExecutionException e) { assertTrue(e.getCause() instanceof IOException); }
		} finally
		{
			ex.shutdownNow();
		}
	}
}
