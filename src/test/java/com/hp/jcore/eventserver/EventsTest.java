/*
 * Tests event delivery between one in-process server and its clients, plus an EventDispatcher used
 * on its own. start builds the shared state in order: the server from a temporary copy of the
 * events database, its EventProbe, a socket reading the monitor's text lines, then one logged-in
 * client. The tests post SEvents through each side's LocalEventServer and wait with
 * EventProbe.await, which gives up after 20 s. The server, probe and client are static and shared
 * by all tests, and stop shuts down the client before the server.
 */
package com.hp.jcore.eventserver;

import com.hp.jcore.TestSupport;
import com.hp.jcore.framework.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;
import static org.junit.Assert.*;

/**
 * Events between a server and its clients in one JVM: the server database in src/test/config/events
 * starts an EventProbe on both sides; EVENT_SERVER has its monitor on.
 */
public class EventsTest
{
	/**
	 * A class rule, so the database copies last for every test; each client gets its own
	 * newFolder.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerFramework s_server;
	static EventProbe s_probe;
	static ClientFramework s_client;
	static BufferedReader s_monitor;

	@BeforeClass public static void start() throws Exception
	{
		s_server = TestSupport.startServer( TestSupport.serverProfile( "events/ServerEvents.prp", tmp.getRoot() ) );
		s_probe = (EventProbe)s_server.getComponentMgr().getInterface( "EVENT_PROBE" );
		Socket mon = new Socket( "127.0.0.1", 7757 );
		// A read timeout, so a monitor line that never comes fails the test instead of blocking
		// readLine forever.
		mon.setSoTimeout( 20000 );
		s_monitor = new BufferedReader( new InputStreamReader( mon.getInputStream() ) );
		s_client = client();
	}

	@AfterClass public static void stop()
	{
		s_client.shutdown();
		s_server.terminate();
	}

	/** A client whose empty database is filled from the server's CLIENT group at login. */
	static ClientFramework client( String... kv ) throws Exception
	{
		return TestSupport.login( ClientFramework.LOGIN_SUCCESS, new File( tmp.newFolder(), "ClientEvents.prp" ), null, kv );
	}

	static EventProbe probe( ClientFramework cf )
	{
		return (EventProbe)cf.getComponentMgr().getInterface( "EVENT_PROBE" );
	}

	@Test public void serverEventReachesClientAndMonitor() throws Exception
	{
		EventProbe cp = probe( s_client );
		assertNotNull( "client components started", cp.await( EventMap.CAT, EventMap.COMPSSTARTED ) );
		s_probe.les.postEvent( new SEvent( "Test", 5, "down" ) );
		assertEquals( "down", cp.await( "Test", 5 ).getPayload() );
		// Skips earlier monitor lines, such as those for the client's startup events, until the
		// line for Test id 5.
		String line;
		while ( !( line = s_monitor.readLine() ).startsWith( "SEvent[category=Test id=5 " ) ) ;
		assertEquals( "SEvent[category=Test id=5 payload=down]", line );
	}

	@Test public void clientPostServerEventReachesServer() throws Exception
	{
		EventProbe cp = probe( s_client );
		cp.les.postEvent( new SEvent( "Test", 7, "local" ) );
		// postEvent stays on the client's side, while postServerEvent is sent to the server.
		cp.les.postServerEvent( new SEvent( "Test", 6, "up" ) );
		assertEquals( "up", s_probe.await( "Test", 6 ).getPayload() );
		assertNotNull( cp.await( "Test", 7 ) );
		// Checked only after id 6 has reached the server and id 7 the client, so a forwarded id 7
		// would most likely have arrived by then.
		assertNull( "a client's postEvent stays local", s_probe.got( "Test", 7 ) );
	}

	/** A proxy reconnected to no server (one without EVENT_SERVER) drops its connection; reconnected to one, it posts again. */
	@Test public void proxyReconnectsWithoutServer() throws Exception
	{
		RemoteEventServerIF remote = (RemoteEventServerIF)s_server.getComponentMgr().getServerInterface( "EVENT_SERVER" );
		ServerEventProxy p = new ServerEventProxy( null, s_server.getComponentMgr(), 99, remote, 0 );
		p.reconnect( 99, null );
		p.reconnect( 99, remote );
		p.postEvent( new SEvent( "Test", 9, "back" ) );
		assertEquals( "back", s_probe.await( "Test", 9 ).getPayload() );
		p.shutdown();
	}

	/** The categories for which the server's RemoteEventServer sends events to the client. */
	static boolean listed( long clientID ) throws Exception
	{
		// m_cats is private, so it is read by reflection while holding the remote object's lock.
		java.lang.reflect.Field f = RemoteEventServer.class.getDeclaredField( "m_cats" );
		f.setAccessible( true );
		Object remote = s_server.getComponentMgr().getServerInterface( "EVENT_SERVER" );
		synchronized ( remote )
		{
			// The client ID must appear as a list element, preceded by '[' or a space and followed
			// by ',' or ']'. With "{Test=[3, 12]}", 12 matches, but 2 does not.
			return ( (Map)f.get( remote ) ).toString().matches( ".*[\\[ ]" + clientID + "[,\\]].*" );
		}
	}

	static long clientID( SEvent e ) throws Exception
	{
		return ( (ClientInstance)e.getPayload() ).getClientID();
	}

	@Test public void clientThatLogsOffOrDiesIsDropped() throws Exception
	{
		ClientFramework off = client();
		ClientFramework dies = client( "LEASE_LENGTH", "2500", "NETWORK_DELAY", "-2500" );	// renews 2.5 s after its lease has run out
		long idOff = off.getComponentMgr().getClientID(), idDies = dies.getComponentMgr().getClientID();
		assertTrue( listed( idOff ) && listed( idDies ) );
		off.shutdown();
		// The logoff event comes at shutdown; the dead event for the other client comes only once
		// its lease has lapsed.
		assertEquals( idOff, clientID( s_probe.await( EventMap.CAT, EventMap.CLIENTLOGOFF ) ) );
		assertFalse( listed( idOff ) );
		assertEquals( idDies, clientID( s_probe.await( EventMap.CAT, EventMap.CLIENTDEAD ) ) );
		assertFalse( listed( idDies ) );
		assertNotNull( "server broken on the client", probe( dies ).await( EventMap.CAT, EventMap.SERVER_BROKEN ) );
		dies.shutdown();
	}

	/** Records "name category id" for each event it gets as listener or monitor. */
	static class Rec extends LocalEventListener implements EventServerMonitorIF
	{
		String m_name;
		/**
		 * A StringBuffer, because its appends are synchronized and events may be handled off the
		 * test thread.
		 */
		StringBuffer m_log;
		Rec( String name, StringBuffer log ) { super( -1L ); m_name = name; m_log = log; }
		public void processEvent( SEvent e ) { m_log.append( m_name + e.getCategory() + e.getID() + " " ); }
		public void eventDispatched( SEvent e ) { processEvent( e ); }
	}

	@Test public void dispatcherRoutesByCategory() throws Exception
	{
		StringBuffer log = new StringBuffer();
		EventDispatcher d = new EventDispatcher( null, null, "RoutingTest" );
		Rec a = new Rec( "a", log ), b = new Rec( "b", log ), m = new Rec( "m", log );
		d.addLocalListener( "A", a );
		d.addLocalListener( "A", b );
		d.addLocalListener( "B", b );
		d.setEventServerMonitor( null, m );
		d.setEventServerMonitor( "B", m );	// the same monitor for B and for all: told once
		final Semaphore end = new Semaphore( 0 );
		d.addLocalListener( "END", new LocalEventListener( -1L ) { public void processEvent( SEvent e ) { end.release(); } } );
		d.postEvent( new SEvent( "A", 1, null ) );
		d.postEvent( new SEvent( "B", 2, null ) );
		d.postEvent( new SEvent( "C", 4, null ) );
		d.postEvent( new SEvent( "END", 1, null ) );
		// END is posted last, so its release shows the events before it have been handled.
		assertTrue( end.tryAcquire( 5, TimeUnit.SECONDS ) );
		d.removeLocalListener( "A", a );
		d.removeEventServerMonitor( null );
		d.postEvent( new SEvent( "A", 8, null ) );
		d.postEvent( new SEvent( "B", 16, null ) );
		d.postEvent( new SEvent( "END", 1, null ) );
		assertTrue( end.tryAcquire( 5, TimeUnit.SECONDS ) );
		// A1 goes to a, b and the catch-all monitor. B2 goes to b and to m only once. C4 and END1
		// reach only the monitor. After a and the catch-all monitor are removed, A8 reaches only
		// b, B16 reaches b and the B monitor, and END1 is not logged.
		assertEquals( "aA1 bA1 mA1 bB2 mB2 mC4 mEND1 bA8 bB16 mB16 ", log.toString() );
		d.shutdown();
	}
}
