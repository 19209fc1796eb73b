/*
 * Tests the configuration file formats end to end: text is written to a temp file, parsed into a
 * PropertyDB or ProfileDictionary, read through dotted subkey paths, changed, stored and parsed
 * again for comparison. PropertyDB tests also cover deep copies, the dirty flag, directory scans
 * that attach module files as subkeys and write them back on store, and parse errors that report
 * the line number.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PropertyDB and ProfileDictionary file formats: load, read, change, store and load again.
 */
public class ConfigDBTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Backslashes, quotes, commas, semicolons, a colon and "//" must all survive store and reload,
	 * so the writer has to quote the value for it to come back equal.
	 */
	private static final String ODD = "C:\\dir\\a \"b\".jar, x.jar; 10.0.0.1:80 /usr/lib // not a comment";

	private File write(File dir, String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void propertyDBLoadReadChangeStoreLoad() throws Exception
	{
		// One top-level block holding name = value; entries, nested blocks, both comment styles
		// and quoted names.
		File f = write(tmp.getRoot(), "db.cfg", "// test database\n"
			+ "Root {\n"
			+ "\tMAXWAIT = 10000;\n"
			+ "\tFINDER { UNICAST_AGENT { PORT = 7755; HOST = \"127.0.0.1\"; } }\n"
			+ "\t/* a block\n comment */\n"
			+ "\tComp { CLASS_NAME = \"com.hp.x.Comp\"; JARS = \"a.jar, b.jar\"; ON = true; }\n"
			+ "\t\"odd name\" { \"1st\" = 1.5; }\n"
			+ "}\n");
		PropertyDB db = new PropertyDB(f);
		// A dotted subkey walks nested blocks; getSubkeyDB returns a view whose paths start at
		// that block.
		assertEquals(7755, db.getInteger("FINDER.UNICAST_AGENT", "PORT", 0));
		assertEquals("127.0.0.1", db.getSubkeyDB("FINDER").getString("UNICAST_AGENT", "HOST"));
		assertEquals("com.hp.x.Comp", db.getString("Comp", "CLASS_NAME"));
		assertEquals("a.jar, b.jar", db.getString("Comp", "JARS"));
		assertTrue(db.getBoolean("Comp", "ON", false));
		// A null subkey reads values set directly in the top-level block.
		assertEquals(10000L, db.getLong(null, "MAXWAIT", 0));
		// A missing path yields null rather than an exception.
		assertNull(db.getString("Nowhere.Deep", "X"));
		// Subkeys come back in file order, and a quoted name comes back without its quotes.
		assertEquals(Arrays.asList("FINDER", "Comp", "odd name"), db.getSubkeys(null));
		// The unquoted 1.5 is read back as the string "1.5".
		assertEquals("1.5", db.getSubkeyDB("odd name").getString(null, "1st"));
		assertEquals(Arrays.asList("PORT", "HOST"), db.getNames("FINDER.UNICAST_AGENT"));
		assertFalse(db.isDirty(true));

		// a deep copy does not share its nodes with the original
		PropertyDB copy = new PropertyDB(db);
		// The copy's filename and value changes must leave db's filename, value and clean state as
		// they were.
		copy.setFilename("elsewhere");
		copy.setString("FINDER.UNICAST_AGENT", "PORT", "1");
		assertEquals(f.getPath(), db.getFilename());
		assertEquals(7755, db.getInteger("FINDER.UNICAST_AGENT", "PORT", 0));
		assertFalse(db.isDirty(true));

		db.setString("Comp", "PATH", ODD);
		// setString creates the missing path New.Sub along the way.
		db.setString("New.Sub", "X", "");
		// The change is seen in the Comp block itself and by the root when asked with true; asking
		// again still reports it.
		assertTrue(db.getSubkeyDB("Comp").isDirty(false));
		assertTrue(db.isDirty(true));
		assertTrue("asking must not clear it", db.isDirty(true));
		// store(true) writes the file and clears the dirty state.
		db.store(true);
		assertFalse(db.isDirty(true));

		PropertyDB back = new PropertyDB(f);
		assertEquals(ODD, back.getString("Comp", "PATH"));
		assertEquals("", back.getString("New.Sub", "X"));
		// Equal toString output shows the stored file reproduces the whole database.
		assertEquals(db.toString(), back.toString());
	}

	@Test
	public void scanFilespecAddsMatchingFilesAndStoreWritesThemBack() throws Exception
	{
		File dir = tmp.newFolder("mods");
		write(dir, "a.dmc", "A { ClassName = \"x.A\"; }");
		write(dir, "b.dmc", "B { ClassName = \"x.B\"; }");
		write(dir, "c.txt", "C { }");
		write(dir, "bad.dmc", "Bad { ClassName = ; }");
		PropertyDB root = new PropertyDB(write(tmp.getRoot(), "root.cfg", "Root { V = 1; }"));
		// Only .dmc files are scanned, so c.txt is ignored; bad.dmc has no value after '=', the
		// call is expected to return 1, and only A and B become subkeys.
		assertEquals(1, root.scanFilespec(dir.getPath(), ".dmc"));
		assertEquals(Arrays.asList("V"), root.getNames(null));
		assertEquals(new Vector(Arrays.asList("A", "B")), root.getSubkeys(null));
		PropertyDB a = root.getSubkeyDB("A");
		// A is backed by its own file but still reports root as its root, which lets a change in
		// it mark the root dirty.
		assertTrue(a.isFile());
		assertSame(root, a.getRoot());

		a.setString(null, "ClassName", "x.A2");
		assertTrue(root.isDirty(true));
		// Storing the root writes the change into a.dmc, and reloading root.cfg finds both A and B
		// again.
		root.store(true);
		assertEquals("x.A2", new PropertyDB(new File(dir, "a.dmc")).getString(null, "ClassName"));
		PropertyDB back = new PropertyDB(new File(root.getFilename()));
		assertEquals("x.A2", back.getString("A", "ClassName"));
		assertEquals("x.B", back.getString("B", "ClassName"));
	}

	@Test
	public void malformedInputNamesTheLine() throws Exception
	{
		String[] bad = {
			"R {\n a = 1\n}",				// missing ';'
			"R {\n/* two\nlines */ a = ;\n}",	// missing value
			"R {\n a = 1;\n",				// missing '}'
			"R {\n\n a = \"open\n}",			// unterminated string
			"R { }\nS { }",					// a second block
			"// c\r\n/* c */\r\n// c\r\nR {\r\n a = 1\r\n}",	// comments of both kinds before it, CRLF
			"// c\n/* c */\nR { /* c\nc */\n a = 1 // c\n}"
		};
		int[] lines = {3, 3, 3, 4, 2, 6, 6};
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				new PropertyDB(write(tmp.getRoot(), "bad" + i, bad[i]));
				fail("parsed: " + bad[i]);
			} catch (DBParseException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("line " + lines[i]));
			}
		}
	}

	@Test
	public void profileDictionaryContentStoreAndLoad() throws Exception
	{
		ProfileDictionary pd = new ProfileDictionary();
		pd.setStringValue("SERVICE_NAME", "Demo Service");
		pd.setStringValue("JAVA.VERSION", "17");
		pd.setStringValue("URL", "http://127.0.0.1:8080/a=b");
		pd.setIntValue("PORT", 7755);
		pd.setBooleanValue("ON", true);
		ProfileDictionary sub = new ProfileDictionary();
		sub.setStringValue("SERVICE_NAME", "Demo Service");
		// pd contains sub when every key in sub has an equal value in pd; once PORT is "7756"
		// against pd's 7755 that fails, and pd is never inside the smaller sub.
		assertTrue(pd.contains(sub));
		sub.setStringValue("PORT", "7756");
		assertFalse(pd.contains(sub));
		assertFalse(sub.contains(pd));

		File f = new File(tmp.getRoot(), "p.prf");
		pd.store(f.getPath());
		// A '#' comment and a blank line appended after the stored data must be skipped on load.
		Files.write(f.toPath(), "# comment\n\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		ProfileDictionary back = new ProfileDictionary(f.getPath());
		// Equality and hash code survive the round trip, including the URL value that holds ':'
		// and '='.
		assertEquals(pd, back);
		assertEquals(pd.hashCode(), back.hashCode());
		assertEquals(7755, back.getIntValue("PORT", 0));
		assertTrue(back.getBooleanValue("ON", false));
		assertEquals("http://127.0.0.1:8080/a=b", back.getStringValue("URL"));
		back.removeKey("ON");
		assertNotEquals(pd, back);
		// Removing a key from back leaves it a proper subset of pd.
		assertTrue(pd.contains(back));
	}
}
