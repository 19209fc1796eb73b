/*
 * Tests several utility classes: a one-shot Timer and its reset, ObjectQueue order across threads
 * with null items, a repeating MultiTimer and stop, AgingHashtable ageout with a veto listener and
 * reads keeping entries alive, MultiPropertyObjectRegistry lookup by a subset of a property set,
 * and JarClassLoader loading a class and a resource from a jar written during the test. The
 * helpers props and found build query maps and pull the registered objects out of lookup hits.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import com.hp.jcore.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Timers, the queue, the aging table, the property registry and the jar class loader.
 */
public class UtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Loaded from a jar by JarClassLoader; refers only to JDK classes. */
	public static class Hello implements Supplier<String>
	{
		/**
		 * Its bytecode is copied into the test jar; because it refers only to JDK classes, a
		 * loader with no parent can define it.
		 */
		public String get()
		{
			return "hello from the jar";
		}
	}

	@Test(timeout = 30000)
	public void timerFiresOnceAndResetDelaysIt() throws Exception
	{
		AtomicInteger fired = new AtomicInteger(), stopped = new AtomicInteger();
		// A timer stopped at once is checked at the end to have never fired.
		new Timer(1000, e -> stopped.incrementAndGet()).stop();
		long[] at = new long[1];
		Timer t = new Timer(1000, e -> { at[0] = System.currentTimeMillis(); fired.incrementAndGet(); });
		Thread.sleep(300);
		long reset = System.currentTimeMillis();
		// Reset at about 300 ms moves the firing to at least 1000 ms after the reset, not 1000 ms
		// after creation.
		t.reset();
		assertTrue(TestSupport.waitFor(() -> fired.get() > 0, 20000));
		assertTrue("reset delays the timer", at[0] - reset >= 1000);
		// A reset after the timer has fired does not re-arm it, so the count is still 1 after 1.5
		// s.
		t.reset();
		Thread.sleep(1500);
		assertEquals("fires only once", 1, fired.get());
		assertEquals("a stopped timer never fires", 0, stopped.get());
	}

	@Test(timeout = 5000)
	public void objectQueueKeepsOrderWithNullItems() throws Exception
	{
		ObjectQueue q = new ObjectQueue();
		Thread t = new Thread(() -> {
			// Nulls are posted as ordinary items and must come out in posting order, leaving the
			// queue empty.
			for (Object o : Arrays.asList("a", null, "b", null))
				q.postObject(o);
		});
		t.start();
		Object[] got = new Object[4];
		for (int i = 0; i < 4; i++)
			got[i] = q.waitForObject();
		assertArrayEquals(new Object[] {"a", null, "b", null}, got);
		assertEquals(0, q.getSize());
	}

	@Test(timeout = 20000)
	public void multiTimerFiresRepeatedlyUntilStopped() throws Exception
	{
		AtomicInteger fired = new AtomicInteger();
		// A 50 ms period over 400 ms is expected to give at least 3 firings.
		MultiTimer mt = new MultiTimer(50, e -> fired.incrementAndGet());
		Thread.sleep(400);
		mt.stop();
		// stop clears the listener, as toString shows.
		assertTrue(mt.toString(), mt.toString().contains("m_listener=null"));
		Thread.sleep(100);	// a firing under way when stopped
		int n = fired.get();
		assertTrue("fired " + n, n >= 3);
		Thread.sleep(200);
		assertEquals(n, fired.get());
	}

	@Test(timeout = 30000)
	public void agingHashtableAgesOutUnusedEntryUnlessVetoed() throws Exception
	{
		AgingHashtable h = new AgingHashtable(1000);
		// The listener returns false for "kept" to veto its removal and true for any other key.
		h.addAgeoutListener((k, v) -> !k.equals("kept"));
		h.put("unused", "1");
		h.put("kept", "2");
		h.put("used", "3");
		// Polls up to 200 times 100 ms; reading "used" on each round keeps it from ageing out
		// while "unused" expires.
		for (int i = 0; i < 200 && h.containsKey("unused"); i++)
		{
			Thread.sleep(100);
			assertEquals("3", h.get("used"));
		}
		assertFalse(h.containsKey("unused"));
		assertEquals("2", h.get("kept"));
		assertEquals("3", h.get("used"));
		// Entries passed to the constructor are aged like ones put later, and "copied" has to
		// survive 300 ms.
		AgingHashtable copy = new AgingHashtable(1000, props("copied", "4"));
		Thread.sleep(300);
		assertEquals("4", copy.get("copied"));
	}

	@Test
	public void registryFindsObjectBySubsetOfItsProperties()
	{
		MultiPropertyObjectRegistry r = new MultiPropertyObjectRegistry();
		r.register(props("SERVICE_NAME", "A", "HOST", "h1"), "objA");
		r.register(props("SERVICE_NAME", "B", "HOST", "h1"), "objB");
		r.register(props("SERVICE_NAME", "C"), "objC");
		// objC is registered under two separate property sets.
		r.register(props("HOST", "h2"), "objC");
		assertEquals(Arrays.asList("objA"), found(r.lookup(props("SERVICE_NAME", "A"))));
		assertEquals(2, r.lookup(props("HOST", "h1")).size());
		// SERVICE_NAME=C and HOST=h2 belong to different sets, and no single set holds both, so
		// nothing matches.
		assertTrue("each property set matches whole", r.lookup(props("SERVICE_NAME", "C", "HOST", "h2")).isEmpty());
		assertTrue(r.deregister(props("SERVICE_NAME", "A", "HOST", "h1"), "objA"));
		assertEquals(Arrays.asList("objB"), found(r.lookup(props("HOST", "h1"))));
		assertEquals(Arrays.asList("objC"), found(r.lookup(props("HOST", "h2"))));
		// After objA is gone three sets remain, and an empty query matches each of them.
		assertEquals("an empty query matches every property set", 3, r.lookup(props()).size());
	}

	@Test
	public void jarClassLoaderLoadsClassFromJar() throws Exception
	{
		// The jar entry name is the class name with dots turned into slashes plus ".class".
		String entry = Hello.class.getName().replace('.', '/') + ".class";
		File jar = tmp.newFile("hello.jar");
		// The class bytes are read from the test class path and copied into the new jar next to a
		// text resource.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
			InputStream in = UtilTest.class.getClassLoader().getResourceAsStream(entry))
		{
			out.putNextEntry(new ZipEntry(entry));
			out.write(in.readAllBytes());
			out.putNextEntry(new ZipEntry("res/data.txt"));
			out.write("data".getBytes());
		}
		JarClassLoader jcl = new JarClassLoader(null);	// no parent that knows the test classes
		jcl.loadupJar(jar);
		Class c = jcl.loadClass(Hello.class.getName());
		// The class is defined by the jar loader itself, not by the loader that loaded the test.
		assertSame(jcl, c.getClassLoader());
		assertEquals("hello from the jar", ((Supplier)c.getDeclaredConstructor().newInstance()).get());
		try (InputStream in = jcl.getResourceAsStream("res/data.txt"))
		{
			assertEquals("data", new String(in.readAllBytes()));
		}
		try
		{
			// A name missing from the jar must throw ClassNotFoundException.
			jcl.loadClass("no.such.Clazz");
			fail();
		} catch (ClassNotFoundException e)
		{
		}
	}

	/**
	 * Arguments alternate key and value; an odd count throws an ArrayIndexOutOfBoundsException on
	 * the last key.
	 */
	private static Map props(String... kv)
	{
		Map m = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Each hit is an Object[] whose element 0 is the registered object, which is all the
	 * assertions compare.
	 */
	private static List found(List hits)
	{
		Object[] objs = new Object[hits.size()];
		for (int i = 0; i < objs.length; i++)
			objs[i] = ((Object[])hits.get(i))[0];
		return Arrays.asList(objs);
	}
}
