/*
 * Tests RemoteOutputStream and RemoteInputStream through stubs got by marshalling the exported
 * objects and unmarshalling them again, and through the Localized wrappers that present those
 * stubs as plain java.io streams. Closing through the wrapper unexports the remote object, so
 * later stub calls fail with NoSuchObjectException and wrapper calls with an IOException "Stream
 * closed", unless close requests are set to be ignored.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.*;
import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import org.junit.Test;

/** Remote streams used as another JVM gets them: through their marshalled stubs. */
public class RemoteStreamTest
{
	@SuppressWarnings("unchecked")
	static <T> T stub(Object exported) throws Exception
	{
		// Marshalling an exported remote object writes its stub, so get() returns a stub as
		// another JVM would receive it.
		return ((MarshalledObject<T>)new MarshalledObject<>(exported)).get();
	}

	@Test(timeout = 20000)
	public void outputStreamCarriesBytesAndTextAndCloseUnexports() throws Exception
	{
		ByteArrayOutputStream local = new ByteArrayOutputStream();
		RemoteOutputStreamIF r = stub(new RemoteOutputStream(local));
		assertTrue(r instanceof RemoteOutputStream_Stub);
		LocalizedRemoteOutputStream out = new LocalizedRemoteOutputStream(r);
		out.write('A');
		out.write(new byte[] {'B', 'C'});
		// Offset 1 and length 2 of "xDEx" write "DE", so with the bytes before it the buffer holds
		// "ABCDE".
		out.write("xDEx".getBytes(), 1, 2);
		r.print("p");
		r.println("q");
		new PrintStream(out, true).println("line");
		assertEquals("ABCDEpq\nline" + System.lineSeparator(), local.toString());
		out.close();
		// A second close on the wrapper passes without error.
		out.close();
		try { r.write(1); fail(); } catch (NoSuchObjectException e) { }
		// A new wrapper over the unexported stub also fails, on its first flush.
		try { new LocalizedRemoteOutputStream(r).flush(); fail(); } catch (IOException e) { }
		try { out.write(1); fail(); } catch (IOException e) { assertEquals("Stream closed", e.getMessage()); }

		RemoteOutputStream kept = new RemoteOutputStream(local);
		// With close requests ignored, close through the stub leaves the object exported and print
		// still reaches the buffer.
		kept.setIgnoreCloseRequests(true);
		RemoteOutputStreamIF k = stub(kept);
		k.close();
		k.print("!");
		assertTrue(local.toString().endsWith("line" + System.lineSeparator() + "!"));
	}

	@Test(timeout = 20000)
	public void inputStreamReadsSkipsResetsAndCloseUnexports() throws Exception
	{
		RemoteInputStreamIF r = stub(new RemoteInputStream(new ByteArrayInputStream("hello world, remote!".getBytes())));
		assertTrue(r instanceof RemoteInputStream_Stub);
		LocalizedRemoteInputStream in = new LocalizedRemoteInputStream(r);
		// All 20 bytes of the source are available before any read.
		assertEquals(20, in.available());
		assertEquals('h', in.read());
		byte[] b = new byte[4];
		assertEquals(4, in.read(b));
		assertEquals("ello", new String(b));
		byte[] c = new byte[6];
		// Position 5 onward gives " wo" into c[2..4]; the skip then passes 'r', and the mark is
		// set before "ld".
		assertEquals(3, in.read(c, 2, 3));
		assertEquals(" wo", new String(c, 2, 3));
		assertEquals(1, in.skip(1));
		assertTrue(in.markSupported());
		in.mark(100);
		assertEquals("ld, r", new String(in.readNBytes(5)));
		// reset returns to the mark, so the whole remainder "ld, remote!" is read again.
		in.reset();
		assertEquals("ld, remote!", new BufferedReader(new InputStreamReader(in)).readLine());
		in.close();
		// After close the wrapper no longer reports mark support.
		assertFalse(in.markSupported());
		try { in.read(); fail(); } catch (IOException e) { assertEquals("Stream closed", e.getMessage()); }
		try { r.read(); fail(); } catch (NoSuchObjectException e) { }
	}
}
