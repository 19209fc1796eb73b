package com.hp.jcore;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ClientFrameworkMonitor;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.ProfileDictionary;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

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

	/** A server profile named SERVICE whose component database is a copy of compDB in dir, with @TMP@ set to dir. */
	public static ServiceDescriptor serverProfile( String compDB, File dir ) throws Exception
	{
		File db = copy( compDB, dir );
		Files.writeString( db.toPath(), Files.readString( db.toPath() ).replace( "@TMP@", dir.getPath() ) );
		ServiceDescriptor sd = new ServiceDescriptor();
		sd.setStringValue( "SERVICE_NAME", SERVICE );
		sd.setStringValue( "COMPONENT_DB", db.getPath() );
		return sd;
	}

	/** Starts a server framework (discovery as configured: the pom's default or useDiscoveryConfig) that returns once it is registered. */
	public static ServerFramework startServer( ServiceDescriptor sd ) throws Exception
	{
		return new ServerFramework( sd, false );
	}

	/**
	 * Logs a client into the test server and asserts its login status expect (any if negative). Its
	 * component database is db, made empty if missing; kv are further profile keys and values.
	 */
	public static ClientFramework login( int expect, File db, ClientFrameworkMonitor monitor, String... kv ) throws Exception
	{
		if ( !db.exists() )
			Files.writeString( db.toPath(), "Components { CLIENT { } }" );
		ProfileDictionary cfg = new ProfileDictionary();
		cfg.setStringValue( "COMPONENT_DB", db.getPath() );
		for ( int i = 0; i < kv.length; i += 2 )
			cfg.setStringValue( kv[i], kv[i + 1] );
		ClientFramework cf = new ClientFramework( cfg, target(), monitor );
		int status = cf.waitForLogon( 30000 );
		if ( expect >= 0 )
			assertEquals( ClientFramework.getLoginResultMsg( expect ), ClientFramework.getLoginResultMsg( status ) );
		return cf;
	}

	/** Polls cond until it holds or ms have passed; returns whether it holds. */
	public static boolean waitFor( Callable<Boolean> cond, long ms ) throws Exception
	{
		for ( long end = System.currentTimeMillis() + ms; !cond.call(); Thread.sleep( 50 ) )
			if ( System.currentTimeMillis() > end )
				return false;
		return true;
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
