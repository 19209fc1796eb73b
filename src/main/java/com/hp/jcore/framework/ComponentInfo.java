/*
 * Wraps a component's property database and reads its metadata from it: priority, class name,
 * restart flag, the files listed under COMPONENT_FILES and the jars named in LOAD_FROM_JAR. The
 * version comes from VERSION unless it is missing or "0", in which case computeVersion derives it
 * from the per-file versions and writes it back. Jar names are parsed once by getNumJars and
 * cached in m_jarNames, which getJarPathName then resolves against the matching file entry.
 */
package com.hp.jcore.framework;

import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents meta information about a single JCore component.
 */

public class ComponentInfo extends PropertyDB {
	public static final String NAME_PRIORITY = "PRIORITY";
	public static final String NAME_VERSION = "VERSION";
	public static final String NAME_CLASSNAME = "CLASS_NAME";
	public static final String NAME_STATIC_LOAD = "STATIC_LOAD";
	public static final String NAME_LOAD_FROM_JAR = "LOAD_FROM_JAR";
	public static final String NAME_COMPONENT_GROUPS = "COMPONENT_GROUPS";
	public static final String SUBKEY_FILES = "COMPONENT_FILES";
	public static final String NAME_RESTART_ON_INSTALL = "RESTART_ON_INSTALL";

	public ComponentInfo(String name) throws IOException, DBParseException {
		super(new File(name + ".prp"));
	}
	
	/**
	 * Sets the jar cache to unparsed so the first getNumJars or getJarPathName call parses
	 * LOAD_FROM_JAR.
	 */
	public ComponentInfo(PropertyDB pdb)
	{
		super(pdb);
		m_numJars = -1;
		m_jarNames = null;
	}

	public String getComponentName() {
		return super.getDBName();
	}

	public int getPriority() {
		return super.getInteger(null, NAME_PRIORITY, DEF_PRIORITY);
	}

	public ComponentVersion getVersion() {
		String version = getString(null, NAME_VERSION);
		// Because computeVersion stores its result in VERSION, later calls read the stored value
		// unless it was "0".
		if (version == null || version.equals("0"))
			return computeVersion();
		else
			return new ComponentVersion(version);
	}

	public String getClassName() {
		return super.getString(null, NAME_CLASSNAME);
	}

	/**
	 * Fills in each file entry's missing VERSION: the last-modified time of PATH/FILENAME (PATH
	 * defaults to "."), or the current time if FILENAME is absent. A stored "0" is replaced by the
	 * current time. The values are written back into the entries, so repeated calls stay stable.
	 */
	public ComponentVersion computeVersion() {
		ComponentVersion newest = new ComponentVersion(0L);

		// check each file in the component for last modified date
		if (existsKey(SUBKEY_FILES)) { // there are only files if listed
			PropertyDB filesDb = getSubkeyDB(SUBKEY_FILES);
			Enumeration e = filesDb.getSubkeys(null).elements();
			while (e.hasMoreElements()) {
				String subkey = (String) e.nextElement();
				PropertyDB fdb = filesDb.getSubkeyDB(subkey);
				String strVer = fdb.getString(null, NAME_VERSION);
				if (strVer == null) {
					String path =
						fdb.getString(null, "PATH", ".");
					String name = fdb.getString(null, "FILENAME");
					if (name != null) {
						String fileName = path + File.separatorChar + name;
						File file = new File(fileName);
						// File.lastModified gives 0 for a file that does not exist.
						strVer = (new Long(file.lastModified())).toString();
					} else
						strVer = Long.toString(System.currentTimeMillis());

					fdb.setString(null, NAME_VERSION, strVer);
				} else if (strVer.equals("0")) {
					strVer = Long.toString(System.currentTimeMillis());
					fdb.setString(null, NAME_VERSION, strVer);
				}
				ComponentVersion cv = new ComponentVersion(strVer);
				// Only a strictly newer version replaces the current one, so on a tie the earlier
				// file's version is kept.
				if (cv.newerThan(newest)) 
					newest = cv;
			}
		} else
			newest = new ComponentVersion();

		// record the computed version
		setVersion(newest);
		return newest;
	}

	public void setVersion(ComponentVersion version) {
		setString(null, NAME_VERSION, version.toString());
	}

	public boolean restartRequested() {
		return getBoolean(null, NAME_RESTART_ON_INSTALL, false);
	}

	public Enumeration enumerateFiles() {
		if (existsKey(SUBKEY_FILES)) {
			PropertyDB filesDb = getSubkeyDB(SUBKEY_FILES);
			return filesDb.getSubkeys(null).elements();
		} else
			return new Vector().elements();
	}

	public int getNumFiles() {
		if (existsKey(SUBKEY_FILES)) {
			PropertyDB filesDb = getSubkeyDB(SUBKEY_FILES);
			return filesDb.getSubkeys(null).size();
		} else
			return 0;
	}

	public PropertyDB getFileDB(String subkey) {
		if (existsKey(SUBKEY_FILES)) {
			PropertyDB filesDb = getSubkeyDB(SUBKEY_FILES);
			return filesDb.getSubkeyDB(subkey);
		} else
			return null;
	}

	public boolean isClassInJar() {
		String s = getString(null, NAME_LOAD_FROM_JAR);			
		return s != null;
	}

	/**
	 * Tokens are split on spaces and commas, so "a.jar,b.jar c.jar" gives 3 names, and a missing
	 * entry gives 0. The count is cached, so later changes to LOAD_FROM_JAR are not seen.
	 */
	public int getNumJars() {
		if (m_numJars < 0) {
			String s = getString(null, NAME_LOAD_FROM_JAR);
			// This should look like: jarname.jar,another.jar other.jar
			// Parse the multiple JAR filenames; without the entry there are none.
			
			StringTokenizer parser = new StringTokenizer(s != null ? s : "", " ,");
			m_numJars = parser.countTokens();
			m_jarNames = new String[m_numJars];
			int count = 0;
			while(parser.hasMoreTokens() == true) {
				if (count < m_numJars) {
					m_jarNames[count] = parser.nextToken();
				}
				count++;
			}
		}
		return m_numJars;
	}

	public String getJarPathName(int idx) {
		if (m_numJars < 0) {
			getNumJars(); // Force a parse.
		}
		
		// An index outside 0 to m_numJars-1 returns null.
		if ((idx < m_numJars) && (idx >= 0)) { // OK.
			// Get the JAR info.
			PropertyDB filesDb = getSubkeyDB(SUBKEY_FILES);
			String jarName = m_jarNames[idx];			
			// The jar name must also be a subkey of COMPONENT_FILES, otherwise null is returned.
			if (jarName != null && filesDb != null 
					&& filesDb.existsKey(jarName)) {
				PropertyDB jarDb = filesDb.getSubkeyDB(jarName);
				// The jar was downloaded to DESTINATION_PATH, as in ComponentMgr.downloadFile.
				String path = jarDb.getString(null, "DESTINATION_PATH", jarDb.getString(null, "PATH", "."));
				String name = jarDb.getString(null, "FILENAME");			
				if (name != null) 
					return (path + File.separatorChar + name.trim());
				else 
					return null;
			} else
				return null;
		} else
			return null;	
	}

	private String[] m_jarNames = null;
	private int m_numJars = -1;
	private static final int DEF_PRIORITY = 1000;
}
