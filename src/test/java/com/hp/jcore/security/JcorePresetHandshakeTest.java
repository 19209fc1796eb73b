/*
 * Runs JcoreSocket.handShake with preset p, q and n on a client thread, while the test thread acts
 * as the peer over a plain ServerSocket with object streams. The peer checks that p, q and q^n mod
 * p arrive as base-36 strings, then answers with q^m mod p. It then confirms that the bytes
 * written afterwards are not plain text and decipher with the key ys^m mod p.
 */
package com.hp.jcore.security;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.util.Random;
import org.junit.Test;

/**
 * handShake(true, {p, q, n}) with preset values, checked by a peer that plays the client side of
 * the exchange by hand on a plain socket and reads the bytes on the wire.
 */
public class JcorePresetHandshakeTest
{
	@Test(timeout = 20000)
	public void presetValuesAreUsedAndWireBytesAreEnciphered() throws Exception
	{
		// The fixed seed gives the same prime p on every run; q and n are small, known values so
		// the expected numbers can be computed here.
		BigInteger p = BigInteger.probablePrime(128, new Random(1)), q = BigInteger.valueOf(5), n = BigInteger.valueOf(123456789);
		byte[] plain = "plain text on the wire".getBytes();
		// Loopback only, an ephemeral port, and a backlog of 1 for the single client.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Thread t = new Thread(() -> {
				try (JcoreSocket js = new JcoreSocket("127.0.0.1", raw.getLocalPort()))
				{
					js.handShake(true, new BigInteger[] {p, q, n});
					js.getOutputStream().write(plain);
				} catch (IOException e) { throw new UncheckedIOException(e); }
			});
			t.start();
			try (Socket s = raw.accept())
			{
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
				assertEquals(p, new BigInteger((String)ois.readObject(), Character.MAX_RADIX));
				assertEquals(q, new BigInteger((String)ois.readObject(), Character.MAX_RADIX));
				BigInteger ys = new BigInteger((String)ois.readObject(), Character.MAX_RADIX);
				// ys must equal q^n mod p for the preset n, which shows that n was used as given.
				assertEquals(q.modPow(n, p), ys);
				BigInteger m = BigInteger.valueOf(777);
				oos.writeObject(q.modPow(m, p).toString(Character.MAX_RADIX));
				oos.flush();
				byte[] wire = s.getInputStream().readNBytes(plain.length);
				assertFalse(new String(wire).contains("plain"));
				// The peer's key is ys^m = q^(n·m) mod p, the same value as (q^m)^n mod p from the
				// client's side.
				byte[] key = ys.modPow(m, p).toByteArray();
				assertArrayEquals(plain, new JcoreInputStream(new ByteArrayInputStream(wire), key).readNBytes(plain.length));
			}
			t.join();
		}
	}
}
