/*
 * Exercises remote administration of a running server from a client on the same host. start()
 * launches a server from a test profile and registers a terminate listener that counts down
 * m_terminated. Each test logs in a client and fetches the admin interface, which must arrive as
 * the RMI stub. Through it the tests terminate the server, read properties, keep a public property
 * in PerProp.txt and load or unload components. They also reload the component database, check
 * which callers count as local, and restart the server. PerProp.txt in the working directory is
 * saved before each test and put back after it, and a server still running is terminated.
 */
package com.hp.jcore.framework;

import com.hp.jcore.TestSupport;
import com.hp.jcore.util.ProfileDictionary;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.io.*;
import java.nio.file.*;
import java.rmi.Remote;
import java.util.*;
import java.util.concurrent.*;
import static org.junit.Assert.*;

/** Remote administration through the client's AdminIF stub, the local-caller rule and PerProp.txt. */
public class AdminTest
{
	/**
	 * Fresh for each test; holds the server profile copy and one folder per logged-in client.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Relative, so it resolves against the working directory, which is where the tests expect the
	 * server to write persistent public properties.
	 */
	static final File PERPROP = new File( "PerProp.txt" );
	/**
	 * Set only by terminateOnlyForLocalCaller; restorePerProp clears it so no later test starts a
	 * server with the bypass.
	 */
	static final String BYPASS = "com.hp.jcore.framework.ServiceDescriptor.localhostBypass";
	/**
	 * Stays null when no PerProp.txt existed before the test, so restorePerProp then only deletes
	 * the file.
	 */
	byte[] m_savedPerProp;
	ServerFramework m_fw;
	/**
	 * Replaced on every start(); a count of 0 means the latest server has already terminated.
	 */
	CountDownLatch m_terminated;
	/**
	 * Component database of the latest server, taken from its COMPONENT_DB key; newDB overwrites
	 * this file.
	 */
	File m_db;

	/** A server component whose server interface is a plain serializable Remote. */
	public static class Echo extends ServerComponent
	{
		/**
		 * Tests recognise the component by checking that getServerInterface returns an instance of
		 * this class.
		 */
		static class Iface implements Remote, Serializable { }
		public String getName() { return "ECHO"; }
		public Remote getServerInterface() { return new Iface(); }
	}

	@Before public void savePerProp() throws Exception
	{
		if ( PERPROP.exists() )
			m_savedPerProp = Files.readAllBytes( PERPROP.toPath() );
		// Deleted after saving, so each test starts with no persistent public properties.
		PERPROP.delete();
	}

	@After public void restorePerProp() throws Exception
	{
		System.clearProperty( BYPASS );
		// Skipped when the test never started a server or the last one already terminated.
		if ( m_fw != null && m_terminated.getCount() > 0 )
			m_fw.terminate();
		PERPROP.delete();
		if ( m_savedPerProp != null )
			Files.write( PERPROP.toPath(), m_savedPerProp );
	}

	ServerFramework start() throws Exception
	{
		// The overrides below are set before the server starts, so it runs with them.
		// publicDescriptorAndFullProfile checks that these keys appear in the full profile but not
		// in the public descriptor.
		ServiceDescriptor sd = TestSupport.serverProfile( "admin/Admin.prp", tmp.getRoot() );
		sd.setStringValue( "AUTHENTICATION", "0" );
		sd.setStringValue( "AUTHORIZED_CLIENTS", "127.0.0.1" );
		sd.setStringValue( "VERBOSE", "false" );
		sd.setStringValue( "PASSWORD", "secret" );
		m_db = new File( sd.getStringValue( "COMPONENT_DB" ) );
		m_fw = TestSupport.startServer( sd );
		// The local copy is what the listener captures, so a server started earlier counts down
		// its own latch and never the new field value.
		CountDownLatch done = m_terminated = new CountDownLatch( 1 );
		// Returns true so this listener does not hold back termination.
		m_fw.addTerminateListener( r -> { done.countDown(); return true; } );
		return m_fw;
	}

	ClientFramework client( int expect ) throws Exception
	{
		// Each client gets a new folder under tmp for its profile.
		return TestSupport.login( expect, new File( tmp.newFolder(), "Client.prp" ), null );
	}

	AdminIF admin( ClientFramework cf )
	{
		AdminIF ad = cf.getAdminInterface();
		// Proves the calls go through RMI rather than to the server's local object.
		assertTrue( ad instanceof JCoreAdmin_Stub );
		return ad;
	}

	/**
	 * Every element of the raw Vector is cast to ComponentInfo.
	 */
	static Set<String> names( Vector infos )
	{
		Set<String> s = new HashSet<>();
		for ( Object o : infos )
			s.add( ( (ComponentInfo) o ).getComponentName() );
		return s;
	}

	void newDB() throws Exception
	{
		// The running server sees the new file only after a reload call, as reloadComponentDB
		// checks on both sides of the call.
		Files.copy( new File( TestSupport.CONFIG + "admin/Admin2.prp" ).toPath(), m_db.toPath(), StandardCopyOption.REPLACE_EXISTING );
	}

	@Test( timeout = 30000 ) public void terminateFromServerHost() throws Exception
	{
		start();
		admin( client( ClientFramework.LOGIN_SUCCESS ) ).terminate();
		assertTrue( m_terminated.await( 20, TimeUnit.SECONDS ) );
	}

	@Test( timeout = 30000 ) public void publicDescriptorAndFullProfile() throws Exception
	{
		start();
		AdminIF ad = admin( client( ClientFramework.LOGIN_SUCCESS ) );
		ServiceDescriptor sd = ad.getServerProperties();
		// The public descriptor carries the host, service name and version, but none of the
		// profile keys checked below, PASSWORD included.
		assertEquals( "127.0.0.1", sd.getServerHost() );
		assertEquals( TestSupport.SERVICE, sd.getServiceName() );
		assertNotNull( sd.getJCoreVersion() );
		ProfileDictionary cfg = ad.getServerConfigProperties();
		for ( String k : new String[] { "AUTHENTICATION", "AUTHORIZED_CLIENTS", "COMPONENT_DB", "VERBOSE", "PASSWORD" } )
		{
			assertNull( k, sd.getStringValue( k ) );
			assertNotNull( k, cfg.getStringValue( k ) );
		}
	}

	@Test( timeout = 30000 ) public void persistentPublicProperty() throws Exception
	{
		start();
		AdminIF ad = admin( client( ClientFramework.LOGIN_SUCCESS ) );
		ServiceDescriptor q = TestSupport.target();
		q.setStringValue( "SITE", "lab" );
		// Before the property exists, a lookup for SITE=lab matches no service.
		assertEquals( 0, ServiceManager.getInstance().findServiceMatches( q, 1, 1000 ).size() );
		ad.addPersistentPublicProperty( "SITE", "lab" );
		assertEquals( "lab", ad.getServerProperties().getStringValue( "SITE" ) );
		assertEquals( 1, ServiceManager.getInstance().findServiceMatches( q, 1, 20000 ).size() );
		assertEquals( "lab", new ProfileDictionary( PERPROP.getPath() ).getStringValue( "SITE" ) );
		ad.removePersistentPublicProperty( "SITE" );
		assertNull( ad.getServerProperties().getStringValue( "SITE" ) );
		assertEquals( 0, ServiceManager.getInstance().findServiceMatches( q, 1, 1000 ).size() );
		assertNull( new ProfileDictionary( PERPROP.getPath() ).getStringValue( "SITE" ) );
	}

	@Test( timeout = 30000 ) public void loadAndUnloadComponent() throws Exception
	{
		start();
		ClientFramework cf = client( ClientFramework.LOGIN_SUCCESS );
		AdminIF ad = admin( cf );
		// Built from the SERVER.ECHO entry of the server's database; the server has not loaded it
		// at start, as the next asserts show.
		ComponentInfo echo = new ComponentInfo( new com.hp.jcore.util.PropertyDB( m_db ).getSubkeyDB( "SERVER.ECHO" ) );
		FrameworkIF fw = cf.getServerFrameworkIF();
		assertNull( fw.getServerInterface( "ECHO" ) );
		assertTrue( ad.loadComponent( echo ) );
		// A second load of the same component returns false, and so does a second unload below.
		assertFalse( "already loaded", ad.loadComponent( echo ) );
		assertTrue( fw.getServerInterface( "ECHO" ) instanceof Echo.Iface );
		assertTrue( ad.unloadComponent( echo ) );
		assertFalse( "not loaded", ad.unloadComponent( echo ) );
		assertNull( fw.getServerInterface( "ECHO" ) );
	}

	@Test( timeout = 60000 ) public void reloadComponentDB() throws Exception
	{
		start();
		AdminIF ad = admin( client( ClientFramework.LOGIN_SUCCESS ) );
		newDB();
		// A client logging in after the file changed still sees the old list, because nothing has
		// been reloaded yet.
		assertFalse( names( client( ClientFramework.LOGIN_SUCCESS ).getComponentMgr().getComponentInfoList() ).contains( "NEWC" ) );
		ad.reloadComponentDB();
		assertTrue( names( client( ClientFramework.LOGIN_SUCCESS ).getComponentMgr().getComponentInfoList() ).contains( "NEWC" ) );
	}

	@Test( timeout = 60000 ) public void reloadServerComponentDB() throws Exception
	{
		start();
		ClientFramework adminClient = client( ClientFramework.LOGIN_SUCCESS ), other = client( ClientFramework.LOGIN_SUCCESS );
		AdminIF ad = admin( adminClient );
		adminClient.shutdown();	// the reload waits until every client has gone
		newDB();
		// Run on its own thread because the call blocks until the other client has logged off.
		FutureTask<Void> reload = new FutureTask<>( () -> { ad.reloadServerComponentDB(); return null; } );
		new Thread( reload ).start();
		// Locked once the reload has disabled client access; a login that comes before is logged off again.
		assertTrue( "locked", TestSupport.waitFor( () -> {
			// Each poll logs in a throwaway client and shuts it down, whatever status it got.
			ClientFramework cf = client( -1 );
			int status = cf.getLogonStatus();
			cf.shutdown();
			return status == ClientFramework.LOGIN_SERVER_LOCKED;
		}, 20000 ) );
		// The reload is still blocked while the other client is logged in.
		assertFalse( "waits for the other client", reload.isDone() );
		other.shutdown();
		reload.get( 20, TimeUnit.SECONDS );
		// After the reload the new database is in force, so a fresh client reaches ECHO.
		assertTrue( client( ClientFramework.LOGIN_SUCCESS ).getServerFrameworkIF().getServerInterface( "ECHO" ) instanceof Echo.Iface );
	}

	@Test( timeout = 30000 ) public void terminateOnlyForLocalCaller() throws Exception
	{
		// Taken from the server object itself, not through a client stub, so that isLocalCaller
		// can be called directly.
		JCoreAdmin ad = (JCoreAdmin) start().getAdminInterface();
		assertTrue( ad.isLocalCaller( "127.0.0.1" ) );
		assertTrue( ad.isLocalCaller( java.net.InetAddress.getByName( "127.0.0.1" ).getHostName() ) );
		assertFalse( ad.isLocalCaller( "10.9.8.7" ) );
		// The first server must be gone before the bypass property is set and a second one
		// started.
		m_fw.terminate();
		// Without a host address (localhostBypass) every caller is local, the server's own call too.
		System.setProperty( BYPASS, "TRUE" );
		ad = (JCoreAdmin) start().getAdminInterface();
		assertTrue( ad.isLocalCaller( "10.9.8.7" ) );
		// Here terminate is called in-process, with no remote caller, and the server still
		// terminates.
		ad.terminate();
		assertTrue( m_terminated.await( 20, TimeUnit.SECONDS ) );
	}

	@Test( timeout = 30000 ) public void perPropSurvivesRestart() throws Exception
	{
		start().addPersistentPublicProperty( "SITE", "lab" );
		m_fw.terminate();
		// The second server reads back the property the first one saved in PerProp.txt.
		assertEquals( "lab", start().getServiceDescriptor().getStringValue( "SITE" ) );
		m_fw.removePersistentPublicProperty( "SITE" );
		m_fw.terminate();
		// After removal and another restart the key is absent.
		assertNull( start().getServiceDescriptor().getStringValue( "SITE" ) );
	}
}
