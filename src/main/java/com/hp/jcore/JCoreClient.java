package com.hp.jcore;

import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.LocalFramework;
import com.hp.jcore.framework.SelfHealingClientFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.framework.SharedJCoreConnection;
import com.hp.jcore.util.CLIOptionParser;
import com.hp.jcore.util.ProfileDictionary;

import java.util.Locale;

/**
 * Logs in to the server named by a target descriptor with a client profile, prints the login
 * result and the server interfaces, and runs the client components until the framework is shut
 * down. Exits with the login status when the login fails. -shared logs in through
 * SharedJCoreConnection; -selfhealing runs the components standalone while no server answers and
 * reconnects every ReconnectInterval ms; -local runs the CLIENT group of COMPONENT_DB with no
 * server. These two run until the process is killed.
 * <pre>java com.hp.jcore.JCoreClient [-profile FILE] [-target FILE] [-selfhealing | -shared | -local]</pre>
 */
public class JCoreClient
{
	public static void main( String[] args ) throws Exception
	{
		CLIOptionParser opts = new CLIOptionParser( args, new String[] { "-p*rofile:config/client.prf", "-t*arget:config/target.prf", "-se*lfhealing", "-sh*ared", "-l*ocal" },
			"JCoreClient", "JCoreClient [-profile FILE] [-target FILE] [-selfhealing | -shared | -local]", Locale.getDefault(), false );
		ProfileDictionary profile = new ProfileDictionary( opts.getOptionValue( "-profile" ) );
		if ( opts.isOptionPresent( "-local" ) )
		{
			System.out.println( "Local components: " + new LocalFramework( profile ).getComponentMgr().listInterfaces() );
			Thread.currentThread().join();
		}
		ServiceDescriptor target = new ServiceDescriptor( opts.getOptionValue( "-target" ) );
		if ( opts.isOptionPresent( "-selfhealing" ) )
		{
			System.out.println( "Login: " + SelfHealingClientFramework.getLoginResultMsg( new SelfHealingClientFramework( profile, target ).waitForLogon() ) );
			Thread.currentThread().join();
		}
		ClientFramework cf = opts.isOptionPresent( "-shared" ) ? SharedJCoreConnection.createConnection( target, -1 ).getClientFramework()
			: new ClientFramework( profile, target );
		int rc = cf.waitForLogon();
		System.out.println( "Login: " + ClientFramework.getLoginResultMsg( rc ) );
		if ( rc != ClientFramework.LOGIN_SUCCESS )
			System.exit( rc );
		System.out.println( "Server interfaces: " + cf.getComponentMgr().listServerInterfaces() );
		cf.waitForTerminate();
		// RMI threads keep the JVM alive after the log-off.
		System.exit( 0 );
	}
}
