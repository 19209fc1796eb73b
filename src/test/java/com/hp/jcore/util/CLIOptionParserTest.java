/*
 * Tests CLIOptionParser with specs where the text before '*' is the shortest accepted prefix (-p,
 * -pro and -profile name one option) and text after ':' is a default value, empty for -name, while
 * -verbose takes no value. A separate JVM runs the server's main class with a bad option, so that
 * the exit status 2 and the printed usage can be checked.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;

/** Options with defaults and abbreviations; a bad usage ends the start program with status 2. */
public class CLIOptionParserTest
{
	static final String[] SPECS = { "-p*rofile:config/server.prf", "-v*erbose", "-n*ame:" };

	@Test
	public void defaultsAbbreviationsAndUnknownOptions()
	{
		// "-pro" takes "x.prf" as its value, while -v consumes nothing, so "a" and "b" are left as
		// remaining args.
		CLIOptionParser p = new CLIOptionParser(new String[] {"-pro", "x.prf", "a", "-v", "b"}, SPECS, "usage", false);
		assertEquals("x.prf", p.getOptionValue("-p"));
		assertTrue(p.isOptionPresent("-verbose"));
		assertFalse(p.isOptionPresent("-name"));
		assertEquals("", p.getOptionValue("-n"));
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(p.getRemainingArgs()));

		// An unknown -x makes usage invalid with the first illegal index 0; -x is dropped from the
		// remaining args, "a" is kept, and -profile falls back to its default.
		p = new CLIOptionParser(new String[] {"-x", "a"}, SPECS, null, false);
		assertEquals("config/server.prf", p.getOptionValue("-profile"));
		assertFalse(p.isUsageValid());
		assertEquals(0, p.getFirstIllegalArgIndex());
		assertEquals(Arrays.asList("a"), Arrays.asList(p.getRemainingArgs()));

		// With this constructor -x is kept as a remaining arg, and the -n after it is neither
		// reported as present nor returned.
		p = new CLIOptionParser(new String[] {"-x", "-n"}, SPECS, "cmd", "usage", Locale.getDefault(), true, false);
		assertEquals(Arrays.asList("-x"), Arrays.asList(p.getRemainingArgs()));
		assertFalse(p.isOptionPresent("-n"));
	}

	@Test(timeout = 30000)
	public void badUsageOfServerStartPrintsUsageAndExits2() throws Exception
	{
		// A new JVM with the same java binary and class path is needed to observe the exit status;
		// "-prof" is given with no value.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "com.hp.jcore.JCoreServer", "-prof").redirectErrorStream(true).start();
		// Output is read to its end before waitFor, with stderr merged so that the usage text is
		// included.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 2, p.waitFor());
		assertTrue(out, out.contains("Bad usage: -prof\nUsage: JCoreServer [-profile FILE]"));
	}
}
