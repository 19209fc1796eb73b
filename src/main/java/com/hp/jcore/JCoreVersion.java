package com.hp.jcore;

/**
 * The version of this build of the framework. ServiceDescriptor publishes it as JCORE_VERSION
 * ("major.minor") and JCORE_BUILD ("prefix: build").
 */
public class JCoreVersion
{
	public JCoreVersion()
	{
	}

	public int getMajorVersion()
	{
		return MAJOR;
	}

	public int getMinorVersion()
	{
		return MINOR;
	}

	public String getBuildPrefix()
	{
		return BUILD_PREFIX;
	}

	public int getBuild()
	{
		return BUILD;
	}

	private static final int MAJOR = 1;
	private static final int MINOR = 0;
	private static final String BUILD_PREFIX = "Build";
	private static final int BUILD = 1;
}
