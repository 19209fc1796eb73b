package com.hp.jcore.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The contents of a jar file, read into memory.
 */
public class JarResources
{
	/** Maps each entry name of the jar to its bytes. */
	public Hashtable htJarContents = new Hashtable();

	private String m_jarFileName;

	/**
	 * Reads every entry of the jar. A jar that cannot be read is reported on stderr and leaves
	 * the contents empty.
	 */
	public JarResources(String jarFileName)
	{
		m_jarFileName = jarFileName;
		try (ZipFile zf = new ZipFile(jarFileName))
		{
			Enumeration e = zf.entries();
			while (e.hasMoreElements())
			{
				ZipEntry ze = (ZipEntry)e.nextElement();
				if (ze.isDirectory())
					continue;
				try (InputStream in = zf.getInputStream(ze))
				{
					htJarContents.put(ze.getName(), in.readAllBytes());
				}
			}
		} catch (IOException ioe)
		{
			System.err.println("JarResources: cannot read " + jarFileName + ": " + ioe);
		}
	}

	public String getJarFileName()
	{
		return m_jarFileName;
	}
}
