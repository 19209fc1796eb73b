/*
 * Tests discovery through the TCP directory against one server started for the whole class from
 * the tcpd discovery config and terminated after the last test. The tests cover a client finding
 * and logging in to that server, a lookup that falls back to the directory when a well-known port
 * answers badly, and the directory's text line protocol spoken over a raw socket on
 * TCPServer.DEFAULT_PORT.
 */
package com.hp.jcore.tcpd;

import com.hp.jcore.TestSupport;
import com.hp.jcore.framework.*;
import com.hp.jcore.util.PropertyDB;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPDirectoryTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	private static ServerFramework s_server;

	@BeforeClass public static void start() throws Exception
	{
		TestSupport.useDiscoveryConfig( TestSupport.CONFIG + "tcpd/ServiceManager.cfg" );
		s_server = TestSupport.startServer( TestSupport.serverProfile( "ServerComponents.prp", tmp.getRoot() ) );
	}

	@AfterClass public static void stop()
	{
		s_server.terminate();
	}

	/** The server registers with the TCP directory; a client finds it there alone and logs in. */
	@Test public void serverIsFoundThroughTheDirectory() throws Exception
	{
		TestSupport.login( ClientFramework.LOGIN_SUCCESS, new File( tmp.getRoot(), "client.prp" ), null ).shutdown();

		ServiceDescriptor unknown = TestSupport.target();
		unknown.setStringValue( "SERVICE_NAME", "NoSuchService" );
		long t0 = System.currentTimeMillis();
		// An unknown service name must fail with NOT_BOUND, and only after the full 500 ms wait
		// has passed, which the elapsed-time check confirms.
		try { ServiceManager.getInstance().lookupService( unknown, 500, false ); fail(); }
		catch ( ServiceManagerException e ) { assertEquals( ServiceManagerException.NOT_BOUND, e.getFailureCode() ); }
		assertTrue( System.currentTimeMillis() - t0 >= 500 );
	}

	/** A server at a well-known port answering a bad stub length: the lookup goes on to the directory's port. */
	@Test public void badReplyFallsBackToTheDirectory() throws Exception
	{
		// Port 0 lets the system pick any free port, which is then written into the module's
		// well-known-services config.
		try ( ServerSocket bad = new ServerSocket( 0 ) )
		{
			new Thread( () -> {
				try ( Socket s = bad.accept() )
				{
					s.setSoTimeout( 20000 );
					// Two text lines, then four bytes all 0xFF as the bad stub length; the socket
					// then stays open for up to 20 seconds while it drains the request.
					s.getOutputStream().write( new byte[] { 'B', '\n', 'O', 'K', '\n', -1, -1, -1, -1 } );
					s.getInputStream().readAllBytes();
				}
				catch ( IOException e ) { }
			} ).start();
			PropertyDB cfg = new PropertyDB( "TCPDiscoveryModule" );
			cfg.setString( "WellKnownServices.Bad", "ServiceName", "Bad" );
			cfg.setInteger( "WellKnownServices.Bad", "Port", bad.getLocalPort() );
			TCPDiscoveryModule m = new TCPDiscoveryModule();
			m.initialize( cfg, null );
			ServiceCollector sc = new ServiceCollector( 1 );
			// One service is wanted; finding one within 10 seconds shows the lookup moved on to
			// the directory after the bad answer.
			m.discoverAllServices( sc, TestSupport.target(), 1, 0, 0 );
			sc.waitForServices( 10000 );
			assertEquals( 1, sc.getFoundServices().size() );
		}
	}

	/** The line protocol's answers over a plain socket. */
	@Test public void protocolAnswers() throws Exception
	{
		try ( Socket s = new Socket( "127.0.0.1", TCPServer.DEFAULT_PORT ) )
		{
			// All commands go in one write; Quit makes the server send Goodbye and close, which
			// lets readAllBytes return.
			s.getOutputStream().write( ( "ListServices\nFindService\n" + TestSupport.SERVICE + "\nFindService\nNone\n"
				+ "GetServiceLogin\nNone\nWhoAmI\nHello\nQuit\n" ).getBytes() );
			String reply = new String( s.getInputStream().readAllBytes() );
			// The reply to "Hello" shows the command lower-cased as "hello"; lines end in CRLF,
			// and WhoAmI reports both ends of this very socket.
			String[] expected = { "Registered services:", "[" + TestSupport.SERVICE + "] on host [127.0.0.1]", " *** 1 service registered.",
				"Service found: ", "SERVICE_NAME=" + TestSupport.SERVICE, "Service not found: None\r\nService not found: None\r\n",
				"Remote connection: 127.0.0.1:" + s.getLocalPort(), " Local connection: 127.0.0.1:" + TCPServer.DEFAULT_PORT,
				"Bad command: hello\r\n", "Goodbye.\r\n" };
			// Fragments must appear in order: each search starts just past the previous match, so
			// a reordered reply fails.
			int at = 0;
			for ( String e : expected )
			{
				int i = reply.indexOf( e, at );
				assertTrue( "missing '" + e + "' in: " + reply, i >= 0 );
				at = i + e.length();
			}
		}
	}
}
