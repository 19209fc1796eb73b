/*
 * Starts one server for the whole class from ServerComponents.prp in a temporary folder and
 * gathers its login, logoff and auth-failure events into a shared queue. Each test builds its own
 * Login on that server and calls it through its RMI stub. A refusal therefore arrives wrapped in a
 * ServerException, and refusal unwraps its failure code. The marker drained before each test keeps
 * leftover events out of nextEvent. Each test shuts down its Login, and the framework is
 * terminated once after all tests.
 */
package com.hp.jcore.framework;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ProfileDictionary;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.rmi.server.RemoteObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import static org.junit.Assert.*;

/** Login's refusals and a successful login, through the RMI stub as clients call it. */
public class LoginTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerFramework s_fw;
	/**
	 * The event server's listener thread fills this queue and the test thread drains it, in
	 * arrival order.
	 */
	static final LinkedBlockingQueue<SEvent> s_events = new LinkedBlockingQueue<SEvent>();

	@BeforeClass public static void start() throws Exception
	{
		s_fw = TestSupport.startServer( TestSupport.serverProfile( "ServerComponents.prp", tmp.getRoot() ) );
		// The listener is built with this combined mask, so other EventMap.CAT ids are not queued.
		long mask = EventMap.CLIENTLOGIN | EventMap.CLIENTLOGOFF | EventMap.AUTH_FAILURE;
		( (LocalEventServer) s_fw.getComponentMgr().getInterface( "EVENT_SERVER" ) ).addListener( EventMap.CAT,
			new LocalEventListener( mask ) { public void processEvent( SEvent e ) { s_events.add( e ); } } );
	}

	@AfterClass public static void stop()
	{
		s_fw.terminate();
	}

	/**
	 * fail throws an AssertionError, which the catch below does not take, so the trailing return
	 * -1 only satisfies the compiler.
	 */
	static int refusal( LoginIF login, byte[] passPhrase ) throws Exception
	{
		try
		{
			login.login( 10000, passPhrase );
			fail( "login accepted" );
		}
		catch ( java.rmi.ServerException e )	// RMI wraps it, as ClientFramework expects
		{
			// The server's exception travels in ServerException.detail. If it is not a
			// JCoreLoginException, the cast fails the test with a ClassCastException.
			return ( (JCoreLoginException) e.detail ).getFailureCode();
		}
		return -1;
	}

	/** One thread delivers the events in order: once a marker posted now has come, no earlier test's event is on its way. */
	@Before public void clearEvents() throws Exception
	{
		( (LocalEventServer) s_fw.getComponentMgr().getInterface( "EVENT_SERVER" ) ).postEvent( new SEvent( EventMap.CAT, EventMap.AUTH_FAILURE, "mark" ) );
		while ( !"mark".equals( nextEvent().getPayload() ) ) ;
	}

	static SEvent nextEvent() throws InterruptedException
	{
		// Returns null after 20 seconds without an event, so a missing event fails on the null
		// instead of hanging the test.
		return s_events.poll( 20, TimeUnit.SECONDS );
	}

	@Test public void refusesUntilLoadedAndWhileDisabled() throws Exception
	{
		Login login = new Login( s_fw );
		LoginIF stub = (LoginIF) RemoteObject.toStub( login );
		byte[] pp = new Negotiator().getPassPhrase();
		// A fresh Login refuses with SERVER_LOCKED until allComponentsLoaded has been called.
		assertEquals( JCoreLoginException.SERVER_LOCKED, refusal( stub, pp ) );
		login.allComponentsLoaded();
		// After loading, disabling client access still gives SERVER_LOCKED until
		// enableClientAccess is called.
		login.disableClientAccess( false );
		assertEquals( JCoreLoginException.SERVER_LOCKED, refusal( stub, pp ) );
		login.enableClientAccess();
		// A successful login counts one client and posts CLIENTLOGIN. Its payload is the
		// ClientInstance with the same client id as the returned interface.
		FrameworkIF ci = stub.login( 10000, pp );
		assertEquals( 1, login.getNumCurrentClients() );
		SEvent e = nextEvent();
		assertEquals( EventMap.CLIENTLOGIN, e.getID() );
		assertEquals( ci.getClientID(), ( (ClientInstance) e.getPayload() ).getClientID() );
		login.shutdown();
	}

	@Test public void refusesUnauthorizedAddressAndPassPhrase() throws Exception
	{
		Login login = new Login( s_fw );
		login.allComponentsLoaded();
		LoginIF stub = (LoginIF) RemoteObject.toStub( login );
		ProfileDictionary p = s_fw.getProfile();
		try
		{
			p.setIntValue( ServiceDescriptor.AUTHENTICATION, ServiceDescriptor.AUTH_IPONLY );
			p.setStringValue( "AUTHORIZED_CLIENTS", "10.0.0.1" );
			assertEquals( JCoreLoginException.UNAUTHORIZED, refusal( stub, new Negotiator().getPassPhrase() ) );
			assertEquals( EventMap.AUTH_FAILURE, nextEvent().getID() );
			// In IP-plus mode the address now passes, but the default Negotiator pass phrase does
			// not match the configured password, so the login is still refused. The phrase built
			// from the password gets in, and logOff ends that session.
			p.setIntValue( ServiceDescriptor.AUTHENTICATION, ServiceDescriptor.AUTH_IPPLUS );
			p.setStringValue( "AUTHORIZED_CLIENTS", "10.0.0.1, 127.0.0.1" );
			p.setStringValue( "PASSWORD", "secret" );
			assertEquals( JCoreLoginException.UNAUTHORIZED, refusal( stub, new Negotiator().getPassPhrase() ) );
			stub.login( 10000, Negotiator.createEncryptedPassPhrase( "secret" ) ).logOff();
		}
		finally
		{
			// The profile belongs to the shared server, so the authentication mode is removed even
			// when an assertion fails.
			p.removeKey( ServiceDescriptor.AUTHENTICATION );
			login.shutdown();
		}
	}
}
