package com.hp.jcore;

import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.util.CLIOptionParser;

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
		new ServerFramework( new ServiceDescriptor( opts.getOptionValue( "-profile" ) ), true );
		// The admin object stays exported, so the JVM would not end by itself.
		System.exit( 0 );
	}
}
