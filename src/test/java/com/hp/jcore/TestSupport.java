package com.hp.jcore;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Shared set-up of the tests: the test discovery configuration and an in-process server whose
 * component database is a copy in a temporary folder, so the tracked files stay unchanged.
 */
public class TestSupport
{
	public static final String CONFIG = "src/test/config/";
	public static final String SERVICE = "TestService";

	/** Points ServiceManager at a discovery configuration; call before it is first used. */
	public static void useDiscoveryConfig( String cfgFile )
	{
		System.setProperty( "com.hp.jcore.framework.ServiceManager.configFile", cfgFile );
	}

	/** Copies a file of src/test/config into dir and returns the copy. */
	public static File copy( String name, File dir ) throws Exception
	{
		File to = new File( dir, new File( name ).getName() );
		Files.copy( new File( CONFIG + name ).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
		return to;
	}

	/** A server profile named SERVICE whose component database is a copy of compDB in dir. */
	public static ServiceDescriptor serverProfile( String compDB, File dir ) throws Exception
	{
		ServiceDescriptor sd = new ServiceDescriptor();
		sd.setStringValue( "SERVICE_NAME", SERVICE );
		sd.setStringValue( "COMPONENT_DB", copy( compDB, dir ).getPath() );
		return sd;
	}

	/** Starts a server framework that returns once it is registered. */
	public static ServerFramework startServer( ServiceDescriptor sd ) throws Exception
	{
		useDiscoveryConfig( CONFIG + "ServiceManager.cfg" );
		return new ServerFramework( sd, false );
	}

	/** The target descriptor of a client of the test server on 127.0.0.1. */
	public static ServiceDescriptor target()
	{
		ServiceDescriptor sd = new ServiceDescriptor();
		sd.setStringValue( "SERVICE_NAME", SERVICE );
		sd.setStringValue( "SERVER_HOST", "127.0.0.1" );
		return sd;
	}
}
