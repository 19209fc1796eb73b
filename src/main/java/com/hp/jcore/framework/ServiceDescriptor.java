package com.hp.jcore.framework;

import com.hp.jcore.JCoreVersion;
import com.hp.jcore.util.ProfileDictionary;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * A ProfileDictionary describing a service. SERVER_HOST is stored as a textual IP address so
 * descriptors from different hosts can be compared.
 */
public class ServiceDescriptor extends ProfileDictionary
{
	/* Standard keys used by the ServiceDescriptor. */
	public static final String SERVICE_NAME		= "SERVICE_NAME";
	public static final String SERVER_HOST		= "SERVER_HOST";
	public static final String SERVER_NAME		= "SERVER_NAME";
	public static final String JAVA_VERSION		= "JAVA.VERSION";
	public static final String USER_LANGUAGE	= "USER.LANGUAGE";
	public static final String USER_NAME		= "USER.NAME";
	public static final String OS_NAME			= "OS.NAME";
	public static final String OS_VERSION		= "OS.VERSION";
	public static final String OS_ARCH			= "OS.ARCH";
	public static final String START_TIME		= "START_TIME";
	public static final String JCORE_VERSION	= "JCORE_VERSION";
	public static final String JCORE_BUILD		= "JCORE_BUILD";
	public static final String AUTHENTICATION	= "AUTHENTICATION";
	
	/* Authentication levels */
	public static final int AUTH_NONE = 0;
	public static final int AUTH_IPONLY = 10;
	public static final int AUTH_IPPLUS = 100;
	public static final int AUTH_SECURE = 1000;

	/**
	 * Fixed so serialized descriptors stay compatible. Changing it breaks deserialization of
	 * existing streams.
	 */
	static final long serialVersionUID=5268011432159948486L;
	
	/* Construct empty service descriptor. */
	public ServiceDescriptor()
	{
		super();
	}
	
	/* Standard constructor for the ProfileDictionary. */
	public ServiceDescriptor(ProfileDictionary pd)
	{
		super(pd);
	}
	
	/* Standard constructor for the ProfileDictionary. */
	public ServiceDescriptor(String filename)
	throws FileNotFoundException
	{
		super(filename);
	}

	/* Private, internal setStringValue, with option to bypass the public
	   setStringValue implementation. Used by contains() to restore the
	   host value unchanged. 
	 */
	private void setStringValue(String key, String value, boolean bypass)
	{
		// bypass skips the SERVER_HOST resolution in the public setter.
		if ( bypass )
			super.setStringValue(key, value);
		else
			setStringValue(key,value);
	}

	@Override
	public void setStringValue(String key, String value)
	{
		// SERVER_HOST values are rewritten to an address string. "localhost" becomes the local
		// host's address, and other names are resolved through the shared cache. A name that
		// cannot be resolved is kept as given. For this key, value must not be null.
		if ( key.equals(SERVER_HOST) )
		{
			try
			{
				if ( value.equals("localhost") )
				{
					value = JCoreFramework.getLocalHost().getHostAddress();
				}
				else if ( !value.equals(JCoreFramework.getLocalHost().getHostAddress()) )
				{
					InetAddress ia = makeInetAddress(value);
					if (ia != null) value = ia.getHostAddress();
				}
				super.setStringValue( key, value );
			}
			catch( UnknownHostException uhe )
			{
				super.setStringValue( key, value );
			}
		}
		else
		{
			super.setStringValue( key, value );
		}
	}

	/* Return true if this descriptor contains sd, with SERVER_HOST compared by address. */
	public boolean contains( ServiceDescriptor sd )
	{
		/* Ignore the SERVER_HOST, since the same host may be named
		   differently. We will do our own compare. */
		boolean bHost = true;	
		// sd is changed temporarily. SERVER_HOST is removed so super.contains ignores it, then put
		// back with bypass so the already-resolved value is not looked up again. Without a
		// SERVER_HOST in sd, the host check passes.
		String sHost = sd.getStringValue(SERVER_HOST);
		if ( sHost != null )
		{
			bHost = isSameHost( sd );
			sd.removeKey(SERVER_HOST);
		}
		boolean bSuper = super.contains(sd);
		if ( sHost != null )
			sd.setStringValue(SERVER_HOST,sHost,true);
		return bHost && bSuper;
	}

	/* Use isSameHost instead of comparing server host strings in case
	   they are specified differently but represent the same host, like
	   an IP address, a short host name or a fully qualified name. */
	public boolean isSameHost( ServiceDescriptor sd )
	{
		// Both hosts must resolve. A missing or unresolvable host gives false even when the two
		// strings are equal.
		InetAddress thisHost = makeInetAddress(getStringValue( SERVER_HOST ));
		InetAddress thatHost = makeInetAddress(sd.getStringValue( SERVER_HOST ));

		if ( ( thisHost == null )
			|| ( thatHost == null )
		   )
		{
			return false;
		}

		return thisHost.equals( thatHost );
	}

	public InetAddress setLocalHost()
	{
		InetAddress hostAddress = null;
		/* System property that prevents the IP address from being set
		   in the ServiceDescriptor. */
		if (!System.getProperty("com.hp.jcore.framework.ServiceDescriptor.localhostBypass","FALSE").equalsIgnoreCase("TRUE") )
		{
			try
			{
				hostAddress = JCoreFramework.getLocalHost();
				setStringValue( SERVER_HOST, hostAddress.getHostAddress() );
				setStringValue(SERVER_NAME, hostAddress.getHostName());
			}
			catch( UnknownHostException e )
			{
				hostAddress = null;
			}
		}
		return hostAddress;
	}
	
	public void defineDefaultPublicProperties()
	{
		String value = null;
		value = System.getProperty( "java.version" );
		setStringValue( JAVA_VERSION, value );
		value = System.getProperty( "user.language" );
		setStringValue( USER_LANGUAGE, value );
		value = System.getProperty( "user.name" );
		setStringValue( USER_NAME, value );
		value = System.getProperty( "os.name" );
		setStringValue( OS_NAME, value );
		value = System.getProperty( "os.version" );
		setStringValue( OS_VERSION, value );
		value = System.getProperty( "os.arch" );
		setStringValue( OS_ARCH, value );
		
		/* Now include the JCoreVersion. */
		if ( m_jver != null )
		{
			// Major 2 and minor 1 give "2.1". The build is stored as prefix, ": ", then build.
			String ver = m_jver.getMajorVersion() + "." + m_jver.getMinorVersion();
			String bld = m_jver.getBuildPrefix() + ": " + m_jver.getBuild();
			setStringValue( JCORE_VERSION, ver );
			setStringValue( JCORE_BUILD, bld );
		}
		else
		{
			setStringValue( JCORE_VERSION, "UNOFFICIAL" );
			setStringValue( JCORE_BUILD, "UNOFFICIAL" );
		}
	}

	public String getServiceName()
	{
		return getStringValue(SERVICE_NAME);
	}
	
	public String getServerHost()
	{
		return getStringValue(SERVER_HOST);
	}
	
	public String getJavaVersion()
	{
		return getStringValue( JAVA_VERSION );
	}

	public String getOSName()
	{
		return getStringValue( OS_NAME );
	}

	public String getJCoreBuild()
	{
		return getStringValue( JCORE_BUILD );
	}

	public String getJCoreVersion()
	{
		return getStringValue( JCORE_VERSION );
	}

	private InetAddress makeInetAddress( String name )
	{
		InetAddress ia = null;
		try
		{
			if ( name != null )
			{
				// The cache is static, so lookups from all descriptors share it. Entries never
				// expire, so a name keeps its first resolved address for the life of the process.
				synchronized(getClass())
				{
					// The first call only creates the table, which is empty anyway, so there is
					// nothing to look up yet.
					if (m_addressCache == null)
					{
						m_addressCache = new Hashtable();
					}
					else ia = (InetAddress) m_addressCache.get(name);

					if (ia == null)
					{
						// An UnknownHostException skips the put, so failed names are looked up
						// again on the next call.
						ia = InetAddress.getByName( name );
						m_addressCache.put(name, ia);
					}
				}
			}
		}
		catch( UnknownHostException uhe )	{}
		return ia;
	}

	private static Hashtable m_addressCache = null;
	private InetAddress m_hostAddress = null;

	private static JCoreVersion m_jver = null;

	static
	{
		m_jver = new JCoreVersion();
	}
}
