/*
 * Runs the client jobs against one server started for the whole class. start() copies the server
 * profile and compiles a client component into comp.jar before the server comes up. Each test logs
 * in clients through client(), each with a fresh copy of config/ClientComponents.prp unless a
 * folder is passed in. Each client gets a Monitor that records download results and out-of-date
 * lists in the test instance's fields. Some tests change the shared server profile or its client
 * access at runtime and undo the change in a finally block, because later tests use the same
 * server.
 */
package com.hp.jcore.framework;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.RemoteEventServerIF;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ProfileDictionary;
import com.hp.jcore.util.PropertyDB;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Vector;
import java.util.concurrent.*;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import static org.junit.Assert.*;

/** The client jobs against one in-process server whose CLIENT group is src/test/config/client. */
public class ClientTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The running server's profile; changes to it take effect at the next login without a restart,
	 * as wrongPasswordIsRefused relies on.
	 */
	static ServiceDescriptor sd;
	static ServerFramework server;
	/**
	 * Where the tests expect downloaded component files such as Loggers.prp and comp.jar to
	 * appear.
	 */
	static File files;
	/**
	 * JUnit makes a new test instance for each test method, so these two fields start empty in
	 * every test; only Monitor callbacks fill them.
	 */
	final java.util.Map<String, Boolean> downloaded = new ConcurrentHashMap<>();
	final Vector<ComponentInfo> outdated = new Vector<>();

	@BeforeClass public static void start() throws Exception
	{
		sd = TestSupport.serverProfile( "client/ServerComponents.prp", tmp.getRoot() );
		files = new File( tmp.getRoot(), "files" );
		// Built before the server starts, so the jar is in place once clients can log in.
		buildJar( new File( tmp.getRoot(), "comp.jar" ) );
		server = TestSupport.startServer( sd );
	}

	@AfterClass public static void stop()
	{
		server.terminate();
	}

	/** A client logged in with status expect; its database is a fresh copy of the shipped one in its own folder, or dbDir's. */
	ClientFramework client( int expect, File dbDir, String... kv ) throws Exception
	{
		// With dbDir given, the database already in it is reused, so a test can log in again
		// against what an earlier login stored.
		if ( dbDir == null )
		{
			dbDir = tmp.newFolder();
			Files.copy( new File( "config/ClientComponents.prp" ).toPath(), new File( dbDir, "ClientComponents.prp" ).toPath() );
		}
		// kv is passed on as alternating key and value strings.
		return TestSupport.login( expect, new File( dbDir, "ClientComponents.prp" ), new Monitor(), kv );
	}

	@Test public void loginCreatesClientInstance() throws Exception
	{
		// Counted relative to the current number, because other clients may still be logged in at
		// this server.
		int before = server.getNumCurrentClients();
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null );
		assertEquals( before + 1, server.getNumCurrentClients() );
		assertTrue( cf.getServerFrameworkIF().getClientID() > 0 );
		cf.shutdown();
		assertEquals( before, server.getNumCurrentClients() );
	}

	@Test public void wrongPasswordIsRefused() throws Exception
	{
		sd.setStringValue( "AUTHENTICATION", "" + ServiceDescriptor.AUTH_IPPLUS );
		sd.setStringValue( "AUTHORIZED_CLIENTS", "127.0.0.1" );
		sd.setStringValue( "PASSWORD", "secret" );
		try
		{
			client( ClientFramework.LOGIN_REFUSED, null, "PASSWORD", "wrong" );
			client( ClientFramework.LOGIN_SUCCESS, null, "PASSWORD", "secret" ).shutdown();
		}
		finally
		{
			// Removing AUTHENTICATION is what lets the logins of later tests through without the
			// password.
			sd.removeKey( "AUTHENTICATION" );
		}
	}

	@Test public void disabledAccessIsLocked() throws Exception
	{
		server.disableClientAccess( false );
		try
		{
			client( ClientFramework.LOGIN_SERVER_LOCKED, null );
		}
		finally
		{
			// In finally so a failed assert does not leave the shared server locked for the
			// remaining tests.
			server.enableClientAccess();
		}
	}

	@Test public void leaseIsRenewedAndDeadClientDropped() throws Exception
	{
		CountDownLatch dead = new CountDownLatch( 1 );
		listen( EventMap.CLIENTDEAD, dead );
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null, "LEASE_LENGTH", "2000", "NETWORK_DELAY", "1500" );	// renews every 500 ms
		int n = server.getNumCurrentClients();
		Thread.sleep( 2500 );			// longer than the lease
		// Renewals kept the lease alive past its length, so the client is still counted.
		assertEquals( n, server.getNumCurrentClients() );
		cf.stopTimer();					// the client stops renewing, as if killed
		assertTrue( dead.await( 20, TimeUnit.SECONDS ) );
		// Once the lease runs out the server drops the client, one fewer than before.
		assertTrue( TestSupport.waitFor( () -> server.getNumCurrentClients() == n - 1, 20000 ) );
	}

	@Test public void downloadsMissingAndOlderComponents() throws Exception
	{
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null );
		assertEquals( 1, downloaded.size() );			// the shipped client db has CLIENT_EVENT_SERVER; JARS and BROKEN are other groups
		File loggers = new File( files, "Loggers.prp" );
		// The downloaded file matches the server's copy byte for byte.
		assertArrayEquals( Files.readAllBytes( new File( TestSupport.CONFIG + "client/Loggers.prp" ).toPath() ), Files.readAllBytes( loggers.toPath() ) );
		assertNotNull( cf.getComponentMgr().getInterface( "TRACING_CLIENT_COMPONENT" ) );
		ComponentInfo info = cf.getComponentMgr().findComponentInfo( "TRACING_CLIENT_COMPONENT" );	// no LOAD_FROM_JAR
		assertEquals( 0, info.getNumJars() );
		// With no jars, index 0 is out of range and yields null.
		assertNull( info.getJarPathName( 0 ) );
		File dbDir = new File( cf.getProfile().getStringValue( "COMPONENT_DB" ) ).getParentFile();
		// The database is read only after shutdown.
		cf.shutdown();
		PropertyDB db = new PropertyDB( new File( dbDir, "ClientComponents.prp" ) );
		// The download recorded version 2 in the client database; JAR_COMP of the JARS group was
		// not added.
		assertEquals( "2", db.getString( "CLIENT.TRACING_CLIENT_COMPONENT", "VERSION" ) );
		assertFalse( db.existsKey( "CLIENT.JAR_COMP" ) );

		downloaded.clear();
		cf = client( ClientFramework.LOGIN_SUCCESS, dbDir );
		// Logging in again against the stored database reports nothing out of date.
		assertEquals( 0, outdated.size() );
		cf.shutdown();

		// Lowering the stored version to 1 and deleting the file makes the next login download
		// again and store version 2 back.
		db.setString( "CLIENT.TRACING_CLIENT_COMPONENT", "VERSION", "1" );
		db.store( true );
		loggers.delete();
		downloaded.clear();
		cf = client( ClientFramework.LOGIN_SUCCESS, dbDir );
		assertEquals( 1, downloaded.size() );
		assertTrue( loggers.exists() );
		cf.shutdown();
		assertEquals( "2", new PropertyDB( new File( dbDir, "ClientComponents.prp" ) ).getString( "CLIENT.TRACING_CLIENT_COMPONENT", "VERSION" ) );
	}

	@Test public void loadsComponentFromDownloadedJar() throws Exception
	{
		// This login must not fetch JAR_COMP, which proves the component comes only with the JARS
		// group.
		client( ClientFramework.LOGIN_SUCCESS, null, "COMPONENT_GROUP", "JAR" ).shutdown();	// only a part of JARS
		assertFalse( downloaded.containsKey( "JAR_COMP" ) );
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null, "COMPONENT_GROUP", "JARS" );
		Object comp = cf.getComponentMgr().getInterface( "JAR_COMP" );
		assertNotNull( comp );
		// The component class is not on the class path, so it must come from the framework's jar
		// loader.
		assertSame( JCoreFramework.getJarLoader(), comp.getClass().getClassLoader() );
		assertTrue( new File( files, "comp.jar" ).exists() );
		assertFalse( new File( files, "ServerComponents.prp" ).exists() );		// file of group OTHER
		cf.shutdown();
	}

	@Test public void serverInterfaces() throws Exception
	{
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null );
		ClientComponentMgr mgr = cf.getComponentMgr();
		assertTrue( mgr.listServerInterfaces().containsAll( java.util.List.of( "EVENT_SERVER", "TRACING_SERVER_COMPONENT" ) ) );
		assertTrue( mgr.getServerInterface( "EVENT_SERVER" ) instanceof RemoteEventServerIF );
		assertNull( mgr.getServerInterface( "NO_SUCH_COMPONENT" ) );
		cf.shutdown();
	}

	@Test public void shutdownLogsOffUnlessRefused() throws Exception
	{
		CountDownLatch logoff = new CountDownLatch( 1 );
		listen( EventMap.CLIENTLOGOFF, logoff );
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null );
		// A listener returning false vetoes the shutdown: status and server session stay as they
		// were.
		TerminateListener no = reason -> false;
		cf.addTerminateListener( no );
		cf.shutdown();
		assertEquals( ClientFramework.LOGIN_SUCCESS, cf.getLogonStatus() );
		assertTrue( cf.getServerFrameworkIF().getClientID() > 0 );	// still logged on at the server
		cf.removeTerminateListener( no );
		FutureTask<Boolean> terminated = new FutureTask<>( cf::waitForTerminate );
		Thread waiter = new Thread( terminated );
		waiter.start();
		// The waiter must already be parked in waitForTerminate before the real shutdown, so the
		// test shows that shutdown wakes it.
		assertTrue( TestSupport.waitFor( () -> waiter.getState() == Thread.State.WAITING, 20000 ) );
		cf.shutdown();
		assertTrue( terminated.get( 20, TimeUnit.SECONDS ) );
		// The second shutdown, with no veto, logs off and the server posts CLIENTLOGOFF.
		assertEquals( ClientFramework.LOGIN_LOGGED_OFF, cf.getLogonStatus() );
		assertTrue( logoff.await( 20, TimeUnit.SECONDS ) );
	}

	@Test public void refusalCodesMapToStatuses() throws Exception
	{
		// UNAUTHORIZED and SERVER_LOCKED: wrongPasswordIsRefused, disabledAccessIsLocked
		int[][] cases = { { JCoreLoginException.UNKNOWN, ClientFramework.LOGIN_EXCEPTION }, { -1, ClientFramework.LOGIN_REFUSED } };
		// Each case pairs a refusal code with the status expected. A negative code makes login
		// return null instead of throwing. UNKNOWN is wrapped in a ServerException to arrive the
		// way an RMI call delivers a server-side exception.
		for ( int[] c : cases )
		{
			LoginIF login = new LoginIF()
			{
				public FrameworkIF login( int lease, byte[] pass ) throws RemoteException
				{
					if ( c[0] < 0 ) return null;
					throw new ServerException( "refused", new JCoreLoginException( c[0] ) );
				}
				public ServiceDescriptor getServerProperties() { return null; }
			};
			// The client talks to this LoginIF directly, with no lookup and no server.
			assertEquals( "code " + c[0], c[1], new ClientFramework( new ProfileDictionary(), login ).waitForLogon( 20000 ) );
		}
	}

	/** A login aborted while under way ends the wait for it, and one that succeeded is logged off. */
	@Test public void abortedLoginIsLoggedOff() throws Exception
	{
		// The real login service of the running server, found through the service manager.
		LoginIF real = ServiceManager.getInstance().lookupService( TestSupport.target(), true );
		CountDownLatch go = new CountDownLatch( 1 );
		// Holds the login call until the test has already aborted it.
		LoginIF late = new LoginIF()
		{
			public FrameworkIF login( int lease, byte[] pass ) throws RemoteException
			{
				try { go.await(); } catch ( InterruptedException e ) {}
				return real.login( lease, pass );
			}
			public ServiceDescriptor getServerProperties() throws RemoteException { return real.getServerProperties(); }
		};
		int before = server.getNumCurrentClients();
		ClientFramework cf = new ClientFramework( new ProfileDictionary(), late );
		cf.abortLogin();
		go.countDown();
		// The login completed at the server after the abort, yet the client reports LOGGED_OFF,
		// and the count shows that session was ended again.
		assertEquals( ClientFramework.LOGIN_LOGGED_OFF, cf.waitForLogon( 20000 ) );
		assertEquals( before, server.getNumCurrentClients() );
	}

	@Test public void unreadableFileFailsDownload() throws Exception
	{
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS, null, "COMPONENT_GROUP", "BROKEN" );
		// The BROKEN download fails, yet TRACING_CLIENT_COMPONENT still downloads; no partial file
		// remains and BROKEN is not registered.
		assertEquals( Boolean.FALSE, downloaded.get( "BROKEN" ) );
		assertEquals( Boolean.TRUE, downloaded.get( "TRACING_CLIENT_COMPONENT" ) );
		assertFalse( new File( files, "missing.txt" ).exists() );
		assertNull( cf.getComponentMgr().findComponentInfo( "BROKEN" ) );
		cf.shutdown();
	}

	/**
	 * Registers on the server's local event server for category EventMap.CAT and event id id;
	 * every matching event counts the latch down.
	 */
	static void listen( long id, CountDownLatch latch )
	{
		((LocalEventServer) server.getComponentMgr().getInterface( "EVENT_SERVER" )).addListener( EventMap.CAT, new LocalEventListener( id )
		{
			public void processEvent( SEvent e ) { latch.countDown(); }
		} );
	}

	/** Compiles a client component jarcomp.JarComp (named JAR_COMP) into a jar off the class path. */
	static void buildJar( File jar ) throws Exception
	{
		// Placed under src/jarcomp so that the directory matches the package.
		File src = new File( tmp.newFolder( "src", "jarcomp" ), "JarComp.java" );
		Files.writeString( src.toPath(), "package jarcomp; public class JarComp extends com.hp.jcore.framework.ClientComponent {"
			+ " public String getName() { return \"JAR_COMP\"; } }" );
		assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-cp", System.getProperty( "java.class.path" ), src.getPath() ) );
		try ( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) )
		{
			out.putNextEntry( new ZipEntry( "jarcomp/JarComp.class" ) );
			out.write( Files.readAllBytes( new File( src.getParentFile(), "JarComp.class" ).toPath() ) );
		}
	}

	/**
	 * An inner class, so its callbacks write into the fields of the test instance that created it.
	 */
	class Monitor implements ClientFrameworkMonitor
	{
		public void foundMatchingService() {}
		public void loginComplete( int logonStatus ) {}
		/**
		 * Keeps only the most recent list reported.
		 */
		public void outOfDateComponents( Vector vInfo ) { outdated.clear(); outdated.addAll( vInfo ); }
		public void componentDownloaded( ComponentInfo info, boolean bSuccess ) { downloaded.put( info.getComponentName(), bSuccess ); }
		public void componentsUpToDate( Vector vInfo ) {}
		public void componentLoaded( ComponentInfo info, boolean bSuccess ) {}
		public void componentStarted( ComponentInfo info, boolean bSuccess ) {}
		public void componentShutdown( ComponentInfo info ) {}
	}
}
