package com.hp.jcore;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.CLIOptionParser;
import com.hp.jcore.util.Panic;

import java.util.Locale;

/**
 * Starts a server framework from a server profile and serves until it is terminated.
 * <pre>java com.hp.jcore.JCoreServer [-profile FILE]</pre>
 */
public class JCoreServer
{
	public static void main( String[] args ) throws Exception
	{
		CLIOptionParser opts = new CLIOptionParser( args, new String[] { "-p*rofile:config/server.prf" },
			"JCoreServer", "JCoreServer [-profile FILE]", Locale.getDefault(), false );
		try
		{
			new ServerFramework( new ServiceDescriptor( opts.getOptionValue( "-profile" ) ), true );
		}
		catch( Exception e )
		{
			// A bad or missing component database. ServiceManager's threads are running by now and
			// would keep the JVM alive.
			Panic.panic( "Unable to start ServerFramework. Exiting (1).", e, 1, "JCorePanic" );
		}
		// The admin object stays exported, so the JVM would not end by itself.
		System.exit( 0 );
	}
}
