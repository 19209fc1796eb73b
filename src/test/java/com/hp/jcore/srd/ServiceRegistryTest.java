/*
 * Exercises the service registry three ways: a full server whose registration is watched through a
 * listener and the registry's summary page, direct POST commands to a registry built from an
 * in-memory config on port 2716, and the discovery module reading canned replies from a fake
 * registry on port 2717. The helpers below the tests build a property map, serialize a {map,
 * object} body, send one raw HTTP/1.0 request and decode a lookup reply, so every POST test talks
 * to port 2716 through them.
 */
package com.hp.jcore.srd;

import com.hp.jcore.TestSupport;
import com.hp.jcore.framework.*;
import com.hp.jcore.util.HashableByteArray;
import com.hp.jcore.util.PropertyDB;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

import java.io.*;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Remote;
import java.util.*;

public class ServiceRegistryTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** The server registers with the registry component in its database; a client finds it there and logs in. */
	@Test public void serverIsFoundThroughTheRegistry() throws Exception
	{
		TestSupport.useDiscoveryConfig( TestSupport.CONFIG + "srd/ServiceManager.cfg" );
		ServiceManager smgr = ServiceManager.getInstance();
		// Synchronized because the listener's callbacks append to it while the waits below read
		// its size.
		final List<String> heard = Collections.synchronizedList( new ArrayList<String>() );
		ServiceDescriptor name = new ServiceDescriptor();
		name.setStringValue( "SERVICE_NAME", TestSupport.SERVICE );
		// The listener records each add and remove as text, so the final list shows both which
		// events came and in what order; the call itself is expected to return 1.
		assertEquals( 1, smgr.addServiceChangeListener( name, new ServiceChangeListener() {
			public void serviceAdded( ServiceDescriptor sd, Remote r ) { heard.add( "added " + sd.getServiceName() ); }
			public void serviceRemoved( ServiceDescriptor sd ) { heard.add( "removed " + sd.getServiceName() ); }
		}, 200 ) );
		ServerFramework server = TestSupport.startServer( TestSupport.serverProfile( "srd/ServerComponents.prp", tmp.getRoot() ) );
		try
		{
			// The summary page on port 2715 shows each registered service name in a table cell.
			assertTrue( new String( http( "GET /summary", null, 2715 ) ).contains( "<td>" + TestSupport.SERVICE + "</td>" ) );
			LoginIF login = smgr.lookupService( TestSupport.target(), false );
			// Logging in proves the service found through the registry can actually be used before
			// it is removed.
			TestSupport.login( ClientFramework.LOGIN_SUCCESS, new File( tmp.getRoot(), "client.prp" ), null ).shutdown();
			TestSupport.waitFor( () -> heard.size() >= 1, 20000 );

			// Removing the service must both empty the summary and produce a removed event, so the
			// list ends as exactly the added event followed by the removed one.
			assertTrue( smgr.removeService( login ) );
			assertTrue( new String( http( "GET /summary", null, 2715 ) ).contains( "Total services = 0" ) );
			TestSupport.waitFor( () -> heard.size() >= 2, 20000 );
			assertEquals( Arrays.asList( "added " + TestSupport.SERVICE, "removed " + TestSupport.SERVICE ), heard );
			// With the registration gone, a lookup that may wait 500 ms has to fail with NOT_BOUND
			// rather than find a stale entry.
			try { smgr.lookupService( TestSupport.target(), 500, false ); fail(); }
			catch ( ServiceManagerException e ) { assertEquals( ServiceManagerException.NOT_BOUND, e.getFailureCode() ); }
		}
		finally { server.terminate(); }
	}

	/** The POST commands' replies (a lookup by a subset of properties for the reply's form), the ageout, a body past the bound, and the port closing at shutdown. */
	@Test public void postCommandsAnswer() throws Exception
	{
		// Registrations live 3000 ms and the ageout check runs every 100 ms, so an entry that is
		// not renewed disappears within a few seconds, which the ageout wait below relies on.
		PropertyDB cfg = new PropertyDB( "ServiceRegistry" );
		cfg.setInteger( "HttpServer", "port", 2716 );
		cfg.setString( "Registry", "registrationLife", "3000" );
		cfg.setString( "Registry", "ageoutInterval", "100" );
		ServiceRegistry reg = new ServiceRegistry( cfg );
		Map a = props( "A", "h1" ), b = props( "A", "h2" );
		// Each command replies with a single byte, 1 when the change was made; registering a again
		// with a null object gets 0.
		assertArrayEquals( new byte[] { 1 }, post( "register", a, "x" ) );
		assertArrayEquals( new byte[] { 1 }, post( "register", b, "y" ) );
		assertArrayEquals( new byte[] { 0 }, post( "register", a, null ) );

		// The second deregister of b answers 0 because the first one already removed it.
		assertArrayEquals( new byte[] { 1 }, post( "deregister", b, "y" ) );
		assertArrayEquals( new byte[] { 0 }, post( "deregister", b, "y" ) );
		// A query holding only SERVICE_NAME matches a's full property set; each hit is an Object[]
		// of the registered object and its properties.
		List one = lookup( props( "A", null ) );
		assertEquals( 1, one.size() );
		assertEquals( "x", ((Object[]) one.get( 0 ))[0] );
		assertEquals( a, ((Object[]) one.get( 0 ))[1] );
		assertArrayEquals( new byte[0], post( "register", b, new StringBuilder( "y" ) ) );	// not a class the registry takes

		assertArrayEquals( new byte[] { 1 }, post( "register", props( "<b>\"R&D\"</b>", null ), "z" ) );	// markup in the pages is escaped
		for ( String page : new String[] { "summary", "lookupAll", "getRegistry" } )
		{
			String html = new String( http( "GET /" + page, null, 2716 ) );
			assertFalse( page, html.contains( "<b>" ) || html.contains( "\"R&D" ) );
			// Either HTML entity escaping or URL percent-encoding is accepted, as a page may carry
			// the name in text or in a link.
			assertTrue( page, html.contains( "&lt;b&gt;&quot;R&amp;D&quot;&lt;/b&gt;" ) || html.contains( "%3Cb%3E%22R%26D%22%3C%2Fb%3E" ) );
		}

		// Nothing renews a, so once its 3000 ms life passes the lookup by subset comes back empty.
		assertTrue( "aged out", TestSupport.waitFor( () -> lookup( props( "A", null ) ).isEmpty(), 20000 ) );

		// The declared Content-Length of 100000000 is past the registry's bound; read returns -1
		// only if the registry closes the connection, while waiting past the 3000 ms timeout would
		// throw instead.
		try ( Socket s = new Socket( "127.0.0.1", 2716 ) )
		{
			s.setSoTimeout( 3000 );
			s.getOutputStream().write( "POST /register HTTP/1.0\nContent-Length: 100000000\n\n".getBytes() );
			assertEquals( "a body past the bound is refused at once", -1, s.getInputStream().read() );
		}

		reg.shutdown();	// the port is freed once the thread blocked in accept has woken, with no client connecting
		// The port counts as free once a new ServerSocket binds to it; a BindException means the
		// registry still holds it, so the wait retries.
		assertTrue( "port free after shutdown", TestSupport.waitFor( () -> {
			try { new ServerSocket( 2716 ).close(); return true; }
			catch ( BindException e ) { return false; }
		}, 20000 ) );
	}

	/** A registry's reply is taken only as far as it holds the classes a registry sends, and a found stub only as a stub. */
	@Test public void lookupTakesOnlyRegistryClasses() throws Exception
	{
		Map p = props( "A", "h1" );
		Object[] replies = {	// a plain object beside a service; then a service whose stub is a plain object
			new ArrayList( Arrays.asList( (Object) new Object[] { HashableByteArray.createFromObject( "x" ), p, new StringBuilder() } ) ),
			new ArrayList( Arrays.asList( (Object) new Object[] { HashableByteArray.createFromObject( new StringBuilder() ), p } ) ) };
		// The fake registry answers connection i with replies[i % 2], so the two discoveries below
		// are expected to get the two replies in turn; it then drains the request for up to one
		// second, and the loop ends only when accept fails after the socket is closed.
		try ( java.net.ServerSocket ss = new java.net.ServerSocket( 2717 ) )
		{
			new Thread( () -> {
				for ( int i = 0; ; i++ )
					try ( Socket s = ss.accept() )
					{
						new ObjectOutputStream( s.getOutputStream() ).writeObject( replies[i % 2] );
						s.shutdownOutput();
						s.setSoTimeout( 1000 );
						s.getInputStream().readAllBytes();
					}
					catch ( IOException e ) { if ( ss.isClosed() ) return; }
			} ).start();
			PropertyDB cfg = new PropertyDB( "srdm" );
			// A null section puts RegistryPort at the top level of the module's config, pointing
			// it at the fake registry.
			cfg.setInteger( null, "RegistryPort", 2717 );
			ServiceRegistryDiscoveryModule m = new ServiceRegistryDiscoveryModule();
			m.initialize( cfg, null );
			for ( Object r : replies )
			{
				ServiceCollector sc = new ServiceCollector( 5 );
				m.discoverAllServices( sc, TestSupport.target(), 5, 1000, 0 );
				// Neither reply may yield a found service: the first carries an extra plain object
				// beside a valid entry, the second a stub that is a plain object.
				assertEquals( Collections.emptyMap(), sc.getFoundServices() );
			}
			m.shutdown();
		}
	}

	/**
	 * SERVER_HOST is left out for a null host, so props("A", null) is a partial set usable as a
	 * lookup query.
	 */
	private static Map props( String service, String host )
	{
		Map m = new HashMap();
		m.put( "SERVICE_NAME", service );
		if ( host != null ) m.put( "SERVER_HOST", host );
		return m;
	}

	private static List lookup( Map m ) throws Exception
	{
		// The lookup reply body is a Java-serialized List of Object[] hits.
		return (List) new ObjectInputStream( new ByteArrayInputStream( post( "lookup", m, null ) ) ).readObject();
	}

	private static byte[] post( String cmd, Map m, Object obj ) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream( b );
		// The body is always a two-element array of the property map and the object, and the
		// object may be null.
		oos.writeObject( new Object[] { m, obj } );
		oos.flush();
		return http( "POST /" + cmd, b.toByteArray(), 2716 );
	}

	/** Sends one request and returns the raw reply, which has no status line. */
	private static byte[] http( String request, byte[] body, int port ) throws Exception
	{
		// Lines end in bare newlines and Content-Length is always sent, 0 without a body; the
		// reply is read until the server closes the connection.
		try ( Socket s = new Socket( "127.0.0.1", port ) )
		{
			OutputStream out = s.getOutputStream();
			out.write( ( request + " HTTP/1.0\nContent-Length: " + ( body == null ? 0 : body.length ) + "\n\n" ).getBytes() );
			if ( body != null ) out.write( body );
			out.flush();
			return s.getInputStream().readAllBytes();
		}
	}
}
