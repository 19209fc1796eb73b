package com.hp.jcore.framework;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.Remote;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import static org.junit.Assert.*;

/** The server start: components in PRIORITY order, TCP directory registration, terminate. */
public class ServerStartTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written on the thread that initializes the component and read by the test thread; volatile
	 * makes the write visible there.
	 */
	static volatile String s_seen;
	/**
	 * Single use: the first COMPSSTARTED in this JVM opens the latch, and it is never reset.
	 */
	static final CountDownLatch s_started = new CountDownLatch( 1 );

	/** Started between the two by PRIORITY: notes which of them are up, listens for COMPSSTARTED. */
	public static class Probe extends ServerComponent
	{
		public String getName() { return "PROBE"; }
		public Remote getServerInterface() { return null; }
		public void initialize( ComponentInfo info, ComponentMgr mgr )
		{
			super.initialize( info, mgr );
			LocalEventServer es = (LocalEventServer) mgr.getInterface( "EVENT_SERVER" );
			// The expected "event server true, logger false" shows that the event server is
			// already up when Probe initializes and the tracing component is not yet.
			s_seen = "event server " + ( es != null ) + ", logger " + ( mgr.getInterface( "TRACING_SERVER_COMPONENT" ) != null );
			// If the event server were absent, es would be null and this line would throw.
			es.addListener( EventMap.CAT, new LocalEventListener( EventMap.COMPSSTARTED ) {
				public void processEvent( SEvent e ) { s_started.countDown(); }
			} );
		}
	}

	static String getServiceLogin( String name ) throws IOException
	{
		// Each query opens its own connection, and try-with-resources closes it even when reading
		// fails.
		try ( Socket s = new Socket( "127.0.0.1", 42617 ) )
		{
			BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
			in.readLine();	// banner
			// Three CRLF-ended lines go in one write: the command, the service name, and Quit so
			// that the server closes after replying.
			s.getOutputStream().write( ( "GetServiceLogin\r\n" + name + "\r\nQuit\r\n" ).getBytes() );
			// The reply line is "OK" for a registered name or "Service not found: <name>"
			// otherwise, as the assertions expect.
			String reply = in.readLine();
			while ( in.read() != -1 ) ;	// the stub and "Goodbye.", until the server closes
			return reply;
		}
	}

	@Test( timeout = 30000 ) public void startsRegistersAndTerminates() throws Exception
	{
		TestSupport.useDiscoveryConfig( TestSupport.CONFIG + "server/ServiceManager.cfg" );
		ServerFramework fw = TestSupport.startServer( TestSupport.serverProfile( "server/ServerComponents.prp", tmp.getRoot() ) );
		assertEquals( "event server true, logger false", s_seen );
		assertNotNull( fw.getComponentMgr().getInterface( "TRACING_SERVER_COMPONENT" ) );
		// The listener was added inside initialize, before the components finished, so the event
		// cannot come before the listener exists.
		assertTrue( "components-started event", s_started.await( 20, TimeUnit.SECONDS ) );
		assertEquals( "OK", getServiceLogin( TestSupport.SERVICE ) );
		fw.terminate();
		// The same query after terminate reports the name as not found.
		assertEquals( "Service not found: " + TestSupport.SERVICE, getServiceLogin( TestSupport.SERVICE ) );
	}

	/** JCoreServer started as the README does, with a malformed component database, ends non-zero. */
	@Test( timeout = 60000 ) public void aBadComponentDatabaseEndsTheServerProcess() throws Exception
	{
		// The CLIENT section holds a bare A = 1, which the test expects to end in a
		// DBParseException.
		File db = new File( tmp.getRoot(), "Bad.prp" ), prf = new File( tmp.getRoot(), "server.prf" ), out = new File( tmp.getRoot(), "out" );
		Files.writeString( db.toPath(), "ServerComponents {\n\tSERVER { }\n\tCLIENT { A = 1 }\n}\n" );
		Files.writeString( prf.toPath(), "SERVICE_NAME=" + TestSupport.SERVICE + "\nCOMPONENT_DB=" + db + "\n" );
		// The child runs from target/classes with stdout and stderr merged into one file, which
		// the assertion message prints.
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Djava.rmi.server.hostname=127.0.0.1",
			"-Dcom.hp.jcore.framework.ServiceManager.configFile=" + TestSupport.CONFIG + "server/ServiceManager.cfg",
			"-cp", "target/classes", "com.hp.jcore.JCoreServer", "-profile", prf.getPath() ).redirectErrorStream( true ).redirectOutput( out ).start();
		try
		{
			// waitFor returns false if the child is still alive after 20 seconds.
			assertTrue( "still running", p.waitFor( 20, TimeUnit.SECONDS ) );
			assertNotEquals( 0, p.exitValue() );
			assertTrue( Files.readString( out.toPath() ), Files.readString( out.toPath() ).contains( "DBParseException" ) );
		} finally
		{
			// Kills the child whether or not the assertions passed; this has no effect if it has
			// already exited.
			p.destroyForcibly();
		}
	}
}
