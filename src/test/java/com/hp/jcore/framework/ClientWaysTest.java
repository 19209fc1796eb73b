/*
 * Covers three other ways to use the framework, with configs from healing/. A self-healing client
 * falls back to standalone mode while no server runs and reconnects when one appears. Shared
 * connections let several users share one client login, logging off only after a lazy time once
 * the last user leaves. A local framework runs the client components with no server. The discovery
 * config is set once for the class, and each test gets its own temporary folder for profile
 * copies. awaitStatus and awaitClients poll for up to 30 s and then assert, so a timeout fails
 * with a readable message.
 */
package com.hp.jcore.framework;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.EventProbe;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ProfileDictionary;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import java.util.concurrent.CountDownLatch;
import static org.junit.Assert.*;

/** The self-healing client, shared connections and the local framework (configs in healing/). */
public class ClientWaysTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set before any test so every lookup of the target uses this discovery config.
	 */
	@BeforeClass public static void discovery() { TestSupport.useDiscoveryConfig( TestSupport.CONFIG + "healing/ServiceManager.cfg" ); }

	ServerFramework server() throws Exception
	{
		// Each call starts a new server from a fresh profile copy, so a test can bring a server
		// back after terminating one.
		return TestSupport.startServer( TestSupport.serverProfile( "healing/Server.prp", tmp.getRoot() ) );
	}

	/** A client profile whose component db (CLIENT_EVENT_SERVER, EVENT_PROBE) is a copy in tmp. */
	ProfileDictionary client() throws Exception
	{
		ProfileDictionary cfg = new ProfileDictionary();
		cfg.setStringValue( "COMPONENT_DB", TestSupport.copy( "healing/Client.prp", tmp.getRoot() ).getPath() );
		return cfg;
	}

	static void awaitStatus( SelfHealingClientFramework f, int status ) throws Exception
	{
		TestSupport.waitFor( () -> f.getLogonStatus() == status, 30000 );
		// waitFor's result is ignored; this assert fails instead, with the text of the status
		// reached.
		assertEquals( SelfHealingClientFramework.getLoginResultMsg( f.getLogonStatus() ), status, f.getLogonStatus() );
	}

	static void awaitClients( ServerFramework s, int n ) throws Exception
	{
		TestSupport.waitFor( () -> s.getNumCurrentClients() == n, 30000 );
		assertEquals( n, s.getNumCurrentClients() );
	}

	/** Standalone without a server; then twice: the server starts, is used, and is terminated. */
	@Test public void selfHealing() throws Exception
	{
		ProfileDictionary cfg = client();
		// The client retries the connection every 500 ms while standalone.
		cfg.setIntValue( "ReconnectInterval", 500 );
		cfg.setIntValue( "LEASE_LENGTH", 3000 );
		cfg.setIntValue( "NETWORK_DELAY", 2500 );	// renews every 500 ms: finds a terminated server soon
		SelfHealingClientFramework f = new SelfHealingClientFramework( cfg, TestSupport.target() );
		// No server is running yet, so the client settles in standalone mode.
		assertEquals( SelfHealingClientFramework.LOGIN_STANDALONE, f.waitForLogon( 30000 ) );
		EventProbe probe = (EventProbe)f.getComponentMgr().getInterface( "EVENT_PROBE" );
		// The client components still start without a server.
		assertNotNull( probe.await( EventMap.CAT, EventMap.COMPSSTARTED ) );
		assertNull( f.getComponentMgr().getServerInterface( "EVENT_SERVER" ) );
		// Two rounds show the client reconnects more than once; id tags each round's test event.
		for ( long id = 1; id <= 2; id++ )
		{
			ServerFramework server = server();
			awaitStatus( f, SelfHealingClientFramework.LOGIN_SUCCESS );
			assertNotNull( f.getComponentMgr().getServerInterface( "EVENT_SERVER" ) );
			assertNotNull( probe.await( EventMap.CAT, EventMap.SERVER_RESTORED ) );
			( (LocalEventServer)server.getComponentMgr().getInterface( "EVENT_SERVER" ) ).postEvent( new SEvent( "Test", id, null ) );
			assertNotNull( probe.await( "Test", id ) );
			server.terminate();
			awaitStatus( f, SelfHealingClientFramework.LOGIN_STANDALONE );
			assertNotNull( probe.await( EventMap.CAT, EventMap.SERVER_BROKEN ) );
			// Cleared while locked on the list, so awaits in the next round cannot match events
			// from this one.
			synchronized ( probe.events ) { probe.events.clear(); }
		}
		f.shutdown();
		assertEquals( SelfHealingClientFramework.LOGIN_LOGGED_OFF, f.getLogonStatus() );
	}

	/** With no target nothing is started: shutdown still ends it; unknown codes have a message. */
	@Test public void selfHealingWithoutTarget() throws Exception
	{
		// The cast picks the ServiceDescriptor constructor over the LoginIF one.
		SelfHealingClientFramework f = new SelfHealingClientFramework( client(), (ServiceDescriptor)null );
		assertEquals( SelfHealingClientFramework.LOGIN_NO_TARGET, f.waitForLogon( 30000 ) );
		f.shutdown();
		assertEquals( SelfHealingClientFramework.LOGIN_LOGGED_OFF, f.getLogonStatus() );
		assertEquals( "UNKNOWN STATE", SelfHealingClientFramework.getLoginResultMsg( -1 ) );
	}

	/** A login aborted while under way still ends the wait for it. */
	@Test public void abortedSelfHealingLogin() throws Exception
	{
		CountDownLatch go = new CountDownLatch( 1 );
		LoginIF late = new LoginIF()
		{
			public FrameworkIF login( int lease, byte[] pass )
			{
				try { go.await(); } catch ( InterruptedException e ) {}
				return null;
			}
			public ServiceDescriptor getServerProperties() { return null; }
		};
		SelfHealingClientFramework f = new SelfHealingClientFramework( client(), late );
		f.abortLogin();
		go.countDown();
		// Login returns null once released, which counts as refused, as for an ordinary client in
		// ClientTest.
		assertEquals( SelfHealingClientFramework.LOGIN_REFUSED, f.waitForLogon( 20000 ) );
	}

	/** One login for two users, log-off after the lazy time, dropped when the server dies (found at its renewal, after 15 s). */
	@Test( timeout = 180000 ) public void shared() throws Exception
	{
		ServerFramework server = server();
		ServiceDescriptor target = TestSupport.target();
		// 300 ms before a connection with no users logs off.
		SharedJCoreConnection.setLazyShutdownTime( 300 );
		SharedJCoreConnection a = SharedJCoreConnection.createConnection( target, 30000 ), b = SharedJCoreConnection.createConnection( target, 30000 );
		assertTrue( a.isConnected() );
		// Two connections to the same target share one client framework, which is one client at
		// the server.
		assertSame( a.getClientFramework(), b.getClientFramework() );
		awaitClients( server, 1 );
		a.shutdown();
		b.shutdown();
		// Both users gone: after the lazy time the shared client logs off.
		awaitClients( server, 0 );
		java.lang.reflect.Field login = ServerFramework.class.getDeclaredField( "m_login" );
		login.setAccessible( true );
		SharedJCoreConnection t;
		synchronized ( login.get( server ) )	// holds the server's logins: this one times out
		{
			// 1 ms is the time allowed for the connection to come up.
			t = SharedJCoreConnection.createConnection( target, 1 );	// timed out: returned uncounted
			assertEquals( ClientFramework.LOGIN_TIMEOUT_EXPIRED, t.getConnectionStatus() );
			t.shutdown();
		}
		SharedJCoreConnection u = SharedJCoreConnection.createConnection( target, 30000 ), v = SharedJCoreConnection.createConnection( target, 30000 );
		// The timed-out framework stays cached, finishes its login once the lock is released, and
		// is shared by the later connections.
		assertSame( t.getClientFramework(), v.getClientFramework() );
		u.shutdown();
		// After u leaves, one reference is left and the client is still connected.
		assertTrue( v.toString(), v.toString().endsWith( "cache={ Normal} refcount=1 status=0" ) );	// still shared by v
		// With a lazy time of ten minutes, v's shutdown alone would keep the login open during the
		// test.
		SharedJCoreConnection.setLazyShutdownTime( 600000 );
		v.shutdown();
		SharedJCoreConnection.closeConnections();		// logs off at once what waits for the lazy time
		awaitClients( server, 0 );
		SharedJCoreConnection.setLazyShutdownTime( 300 );
		// Built from a LoginIF found by lookup instead of from a descriptor.
		SharedJCoreConnection l = SharedJCoreConnection.createConnection( null, ServiceManager.getInstance().lookupService( target, true ), 30000 );
		assertTrue( l.isConnected() );
		awaitClients( server, 1 );
		l.shutdown();
		awaitClients( server, 0 );
		SharedJCoreConnection c = SharedJCoreConnection.createConnection( target, 30000 );
		assertTrue( c.isConnected() );
		// All earlier connections are gone, so c gets a new framework.
		assertNotSame( a.getClientFramework(), c.getClientFramework() );
		server.terminate();
		// Dropping c's framework needs a failed renewal, so this waits up to 60 s.
		assertTrue( TestSupport.waitFor( () -> c.getClientFramework().isShutdown(), 60000 ) );
		server = server();
		SharedJCoreConnection d = SharedJCoreConnection.createConnection( target, 30000 );
		assertTrue( d.isConnected() );
		// A connection made after the server restarts gets a new framework, not the dead one.
		assertNotSame( c.getClientFramework(), d.getClientFramework() );
		awaitClients( server, 1 );
		d.shutdown();
		server.terminate();
	}

	@Test public void local() throws Exception
	{
		// Runs the client profile's components with no server involved.
		LocalFramework f = new LocalFramework( client() );
		EventProbe probe = (EventProbe)f.getComponentMgr().getInterface( "EVENT_PROBE" );
		assertNotNull( probe.await( EventMap.CAT, EventMap.COMPSSTARTED ) );
		f.shutdown();
	}
}
