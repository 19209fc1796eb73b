package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Hierarchical configuration database: a node has a name, named text values and named child
 * subkeys. Paths passed to the accessors are dot-separated subkey names relative to the node
 * ("FINDER.UNICAST_AGENT"); null means the node itself.
 * <p>
 * File format: a file holds one block named after the database. A block holds values
 * (<code>name = "text";</code>), nested subkey blocks and <code>include "file";</code> lines.
 * Names are identifiers (letters, digits, '_'); other names are double-quoted. Values are
 * double-quoted strings with backslash escapes; numbers and single words such as true may be left
 * unquoted. Comments are written as in Java. An included file holds one block that becomes a file-backed subkey; a relative path is
 * taken from the including file's directory and a missing file is skipped. Example:
 * <pre>
 * // discovery configuration
 * ServiceManager {
 * 	MAXWAIT = 10000;
 * 	DiscoveryModules {
 * 		SCAN_DIR = "./config";
 * 		QDiscoveryModule {
 * 			ClassName = "com.hp.jcore.q.QDiscoveryModule";
 * 		}
 * 	}
 * 	include "extra.dmc";
 * }
 * </pre>
 * store writes every value quoted, and each file-backed subkey as an include line with its
 * absolute path.
 */
public class PropertyDB implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_name;
	private LinkedHashMap<String, String> m_values = new LinkedHashMap<>();
	private LinkedHashMap<String, PropertyDB> m_subkeys = new LinkedHashMap<>();
	private String m_filename = null;
	private boolean m_isFile = false;
	private boolean m_dirty = false;
	/** Not serialized, so sending a subkey does not send the whole tree. */
	private transient PropertyDB m_parent = null;

	/**
	 * Creates an empty database.
	 */
	public PropertyDB(String name)
	{
		m_name = name;
	}

	/**
	 * Loads the database from file, which then backs it.
	 */
	public PropertyDB(File file) throws IOException, DBParseException
	{
		Reader rdr = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try
		{
			ParseTokenizer tok = new ParseTokenizer(rdr);
			tok.quoteChar('"');
			tok.nextToken();
			m_name = parseName(tok, file);
			if (tok.nextToken() != '{')
				throw parseError(tok, file, "'{'");
			parseBody(tok, file);
			if (tok.nextToken() != StreamTokenizer.TT_EOF)
				throw parseError(tok, file, "end of file");
		} finally
		{
			rdr.close();
		}
		m_filename = file.getPath();
		m_isFile = true;
	}

	/**
	 * Deep copy of db: later changes to either side do not show in the other.
	 */
	public PropertyDB(PropertyDB db)
	{
		synchronized (db)
		{
			m_name = db.m_name;
			m_values.putAll(db.m_values);
			for (PropertyDB sub : db.m_subkeys.values())
				addChild(new PropertyDB(sub));
			m_filename = db.m_filename;
			m_isFile = db.m_isFile;
			m_dirty = db.m_dirty;
		}
	}

	public String getDBName()
	{
		return m_name;
	}

	/**
	 * Returns the value, or null when the subkey or the value is absent.
	 */
	public String getString(String path, String name)
	{
		PropertyDB db = node(path, false);
		return (db == null) ? null : db.value(name);
	}

	public String getString(String path, String name, String def)
	{
		String s = getString(path, name);
		return (s == null) ? def : s;
	}

	/**
	 * Returns the value as an int, or def when absent or not a number.
	 */
	public int getInteger(String path, String name, int def)
	{
		String s = getString(path, name);
		try
		{
			return (s == null) ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Returns the value as a long, or def when absent or not a number.
	 */
	public long getLong(String path, String name, long def)
	{
		String s = getString(path, name);
		try
		{
			return (s == null) ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Returns true when the value is "true" in any case, def when absent.
	 */
	public boolean getBoolean(String path, String name, boolean def)
	{
		String s = getString(path, name);
		return (s == null) ? def : s.trim().equalsIgnoreCase("true");
	}

	/**
	 * Sets the value, creating the missing subkeys of path. A null value removes it.
	 */
	public void setString(String path, String name, String value)
	{
		node(path, true).put(name, value);
	}

	public void setInteger(String path, String name, int value)
	{
		setString(path, name, Integer.toString(value));
	}

	public void setBoolean(String path, String name, boolean value)
	{
		setString(path, name, String.valueOf(value));
	}

	/**
	 * Returns the subkey at path, or null when absent.
	 */
	public PropertyDB getSubkeyDB(String path)
	{
		return node(path, false);
	}

	/**
	 * Adds db as a child, replacing any child of the same name.
	 */
	public synchronized void addSubkey(PropertyDB db)
	{
		addChild(db);
		m_dirty = true;
	}

	/**
	 * Returns the names of the subkeys of the node at path; empty when absent.
	 */
	public Vector getSubkeys(String path)
	{
		PropertyDB db = node(path, false);
		if (db == null)
			return new Vector();
		synchronized (db)
		{
			return new Vector(db.m_subkeys.keySet());
		}
	}

	/**
	 * Returns the names of the values of the node at path; empty when absent.
	 */
	public Vector getNames(String path)
	{
		PropertyDB db = node(path, false);
		if (db == null)
			return new Vector();
		synchronized (db)
		{
			return new Vector(db.m_values.keySet());
		}
	}

	public boolean existsKey(String path)
	{
		return node(path, false) != null;
	}

	public synchronized boolean existsName(String name)
	{
		return m_values.containsKey(name);
	}

	/**
	 * Loads each file of dir (the current directory when null) whose name ends with filespec as a
	 * file-backed subkey. Returns the number of files that failed to load.
	 */
	public int scanFilespec(String dir, String filespec)
	{
		File[] files = new File(dir == null ? "." : dir).listFiles();
		if (files == null)
			return 0;
		Arrays.sort(files);
		int failed = 0;
		for (File f : files)
		{
			if (!f.isFile() || !f.getName().endsWith(filespec))
				continue;
			try
			{
				PropertyDB db = new PropertyDB(f.getAbsoluteFile());
				synchronized (this)
				{
					addChild(db);
				}
			} catch (IOException e)
			{
				failed++;
			}
		}
		return failed;
	}

	public String getFilename()
	{
		return m_filename;
	}

	public void setFilename(String filename)
	{
		m_filename = filename;
	}

	/**
	 * True when this node is stored in its own file.
	 */
	public boolean isFile()
	{
		return m_isFile;
	}

	public void setIsFile(boolean isFile)
	{
		m_isFile = isFile;
	}

	/**
	 * Returns the top node of the tree holding this node.
	 */
	public PropertyDB getRoot()
	{
		PropertyDB db = this;
		while (db.m_parent != null)
			db = db.m_parent;
		return db;
	}

	/**
	 * True when this node, or with bAll any subkey, changed since loaded or stored.
	 */
	public boolean isDirty(boolean bAll)
	{
		if (m_dirty)
			return true;
		if (bAll)
		{
			for (PropertyDB sub : subkeyList())
			{
				if (sub.isDirty(true))
					return true;
			}
		}
		return false;
	}

	/**
	 * Writes this node to its file and, with bAll, each file-backed subkey to its own file.
	 */
	public void store(boolean bAll) throws IOException
	{
		if (m_filename == null)
			throw new IOException("PropertyDB " + m_name + " has no file");
		StringBuilder sb = new StringBuilder();
		write(sb, "", false);
		Writer w = new OutputStreamWriter(new FileOutputStream(m_filename), StandardCharsets.UTF_8);
		try
		{
			w.write(sb.toString());
		} finally
		{
			w.close();
		}
		markStored(bAll);
	}

	/**
	 * Returns the node in the file format, with file-backed subkeys written inline.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		write(sb, "", true);
		return sb.toString();
	}

	private void parseBody(ParseTokenizer tok, File file) throws IOException
	{
		while (tok.nextToken() != '}')
		{
			String name = parseName(tok, file);
			int t = tok.nextToken();
			if (t == '=')
			{
				t = tok.nextToken();
				if (t == StreamTokenizer.TT_NUMBER)
					m_values.put(name, (tok.nval == (long)tok.nval) ? Long.toString((long)tok.nval) : Double.toString(tok.nval));
				else if (t == '"' || t == StreamTokenizer.TT_WORD)
					m_values.put(name, tok.sval);
				else
					throw parseError(tok, file, "a value");
				if (tok.nextToken() != ';')
					throw parseError(tok, file, "';'");
			}
			else if (t == '{')
			{
				PropertyDB sub = new PropertyDB(name);
				sub.parseBody(tok, file);
				addChild(sub);
			}
			else if (t == '"' && name.equals("include"))
			{
				File f = new File(tok.sval);
				if (!f.isAbsolute())
					f = new File(file.getAbsoluteFile().getParentFile(), tok.sval);
				if (tok.nextToken() != ';')
					throw parseError(tok, file, "';'");
				if (f.exists())
					addChild(new PropertyDB(f.getAbsoluteFile()));
			}
			else
				throw parseError(tok, file, "'=' or '{'");
		}
	}

	private static String parseName(ParseTokenizer tok, File file) throws DBParseException
	{
		if (tok.ttype != StreamTokenizer.TT_WORD && tok.ttype != '"')
			throw parseError(tok, file, "a name");
		return tok.sval;
	}

	private static DBParseException parseError(ParseTokenizer tok, File file, String expected)
	{
		return new DBParseException(file.getPath() + ": expected " + expected + " but found " + tok);
	}

	private synchronized void write(StringBuilder sb, String indent, boolean inline)
	{
		sb.append(indent).append(name(m_name)).append(" {\n");
		String in = indent + "\t";
		for (String name : m_values.keySet())
			sb.append(in).append(name(name)).append(" = ").append(quote(m_values.get(name))).append(";\n");
		for (PropertyDB sub : m_subkeys.values())
		{
			if (!inline && sub.m_isFile && sub.m_filename != null)
				sb.append(in).append("include ").append(quote(new File(sub.m_filename).getAbsolutePath())).append(";\n");
			else
				sub.write(sb, in, inline);
		}
		sb.append(indent).append("}\n");
	}

	/**
	 * Returns the name as written: quoted unless the tokenizer reads it back as one word.
	 */
	private static String name(String s)
	{
		return s.matches("[A-Za-z_][A-Za-z0-9_.-]*") ? s : quote(s);
	}

	private static String quote(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c == '\r')
				sb.append("\\r");
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/**
	 * Clears the dirty marks of the nodes just written and, with bAll, stores the file-backed
	 * subkeys.
	 */
	private void markStored(boolean bAll) throws IOException
	{
		m_dirty = false;
		for (PropertyDB sub : subkeyList())
		{
			if (sub.m_isFile && sub.m_filename != null)
			{
				if (bAll)
					sub.store(true);
			}
			else
				sub.markStored(bAll);
		}
	}

	private PropertyDB node(String path, boolean create)
	{
		PropertyDB db = this;
		if (path == null)
			return db;
		StringTokenizer st = new StringTokenizer(path, ".");
		while (db != null && st.hasMoreTokens())
			db = db.child(st.nextToken(), create);
		return db;
	}

	private synchronized PropertyDB child(String name, boolean create)
	{
		PropertyDB sub = m_subkeys.get(name);
		if (sub == null && create)
		{
			sub = new PropertyDB(name);
			addChild(sub);
			m_dirty = true;
		}
		return sub;
	}

	private synchronized String value(String name)
	{
		return m_values.get(name);
	}

	private synchronized void put(String name, String value)
	{
		String old = (value == null) ? m_values.remove(name) : m_values.put(name, value);
		if (!Objects.equals(old, value))
			m_dirty = true;
	}

	private void addChild(PropertyDB db)
	{
		db.m_parent = this;
		m_subkeys.put(db.getDBName(), db);
	}

	private synchronized List<PropertyDB> subkeyList()
	{
		return new ArrayList<>(m_subkeys.values());
	}
}
