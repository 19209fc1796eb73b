package com.hp.jcore.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * The <code>JarClassLoader</code> allows you to dynamically
 * load classes from a Jar file.
 *
 * <p> To use this class.  Do the following:
 * <blockquote><pre>
 * JarClassLoader jcl = new JarClassLoader();
 *
 * jcl.loadupJar("foo.jar");
 *
 * Class c = jcl.loadClass ("myClass");
 * </pre></blockquote>
 *
 *
 */

public class JarClassLoader
	extends ClassLoader
{
	public JarClassLoader ()
	{
		super ();
	}

	public JarClassLoader (ClassLoader cl)
	{
		super (cl);
	}

	/**
	 * <code>loadupJar</code> loads up the Jar file.
	 *
	 *
	 * @param jarFile	the jar file to load classes from
	 *
	 */
	public synchronized void loadupJar (File jarFile)
	{
		try {
			String jarName = jarFile.getCanonicalPath();

			loadupJar(jarName);
		}

		catch (IOException ioe)
		{
		}
	}

	public synchronized void loadupJar(String jarName)
	{
		if (m_jars.containsKey(jarName) == true)
			return;

		if (m_jarName == null)
			m_jarName = jarName;

		JarResources jr = new JarResources(jarName);
		m_jars.put(jarName,jr);
		Enumeration e = jr.htJarContents.keys();
		while (e.hasMoreElements())
		{
			Object name = e.nextElement();
			if ( name.toString().indexOf(".class") != -1)
				m_classTable.put(name,jr);
			else
				m_resTable.put(name,jarName);
		}
	}

	public String getJarName()
	{
		return m_jarName;
	}
	/**
	 * <code>loadClass</code> will load a class from
	 * an already loaded Jar file.
	 *
	 * @param name		the name of the class to load
	 * @param resolve	true if the class should be resolved
	 *					after it is loaded
	 * @return			a loaded Class
	 *
	 */
	public Class loadClass
		(String name, boolean resolve)
		throws ClassNotFoundException
	{
		return super.loadClass (name, resolve);
	}

	public synchronized void loadupClassFile (File f, String s)
	{
		throw new UnsupportedOperationException ("LoadupClassFile not supported in JarClassLoader");
	}

	protected URL findResource (String name)
	{
		String jarName = null;
		if (name.indexOf(".class") != -1)
		{
			JarResources jr = (JarResources)m_classTable.get(name);
			if (jr != null)
				jarName = jr.getJarFileName();
		}
		else
			jarName = (String)m_resTable.get(name);

		if (jarName != null)
		{
			try
			{
				return new URL("jar:file:"+jarName+"!/"+name);
			}
			catch (MalformedURLException mfu)
			{
			}
		}
		return null;
	}

	protected Enumeration findResources (String name)
	{
		Vector v = new Vector();

		URL url = findResource(name);
		if (url != null)
			v.add(url);
		return (v.elements());
	}

	protected Class findClass (String name)
		throws ClassNotFoundException
	{
		try
		{
			String className = formatClassName (name);
			JarResources jr = (JarResources)m_classTable.get(className);
			if (jr == null)
				throw new ClassNotFoundException(name);
			byte[] classBytes = (byte[]) jr.htJarContents.get(className);
			if ( classBytes == null )
				throw new ClassNotFoundException(name);

			return defineClass(name,classBytes,0,classBytes.length);
		}

		catch (ClassNotFoundException cnfe)
		{
			throw new ClassNotFoundException (name);
		}

		catch (Exception e)
		{
			e.printStackTrace();
			throw new ClassNotFoundException (name);
		}
	}

	protected String formatClassName (String className)
	{
		if (classNameReplacementChar == '\u0000')
		{
			// '/' is used to map the package to the path
			return className.replace('.', '/') + ".class";
		}
		else
		{
			return className.replace('.', classNameReplacementChar) + ".class";
		}
	}

	private HashMap m_classTable = new HashMap();
	private HashMap m_resTable = new HashMap();
	private HashMap m_jars = new HashMap();
	private String m_jarName = null;
	private char classNameReplacementChar;
}
/* end JarClassLoader */
