/*
 * Runs one server for the class and looks up its service through ServiceManager, with
 * ServiceFinder's channel count set by a system property before the start. The lookup tests cover
 * a hit, a timeout on an unknown name, more lookups in a row than there are channels, and a stray
 * datagram sent to the unicast agent. The packet tests encode QPacket byte arrays, read them back
 * field by field, reject malformed headers, and resolve the remote stub from many threads at once.
 * The last test drives a ServiceResponder directly with a fixed random source.
 */
package com.hp.jcore.q;

import com.hp.jcore.TestSupport;
import com.hp.jcore.framework.*;
import com.hp.jcore.util.PropertyDB;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

/** The q module on 127.0.0.1 with multicast off (src/test/config/q.dmc): unicast agent 7755. */
public class QDiscoveryTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerFramework server;
	/**
	 * Lets lookupsFreeTheirChannels run one more lookup than the finder has channels.
	 */
	static final int CHANNELS = 2;
	/**
	 * An exportable Remote with no methods; exporting it gives the stub that a response packet
	 * carries.
	 */
	static class Obj implements Remote {}

	@BeforeClass public static void start() throws Exception
	{
		System.setProperty( "com.hp.jcore.q.ServiceFinder.NUM_CHANNELS", "" + CHANNELS );
		server = TestSupport.startServer( TestSupport.serverProfile( "ServerComponents.prp", tmp.getRoot() ) );
	}

	@AfterClass public static void stop() { server.terminate(); }

	static LoginIF lookup( ServiceDescriptor sd, long timeout ) throws Exception
	{
		return ServiceManager.getInstance().lookupService( sd, timeout, false );
	}

	@Test public void lookupThroughUnicastAgent() throws Exception
	{
		assertEquals( TestSupport.SERVICE, lookup( TestSupport.target(), 20000 ).getServerProperties().getServiceName() );
	}

	@Test public void unknownNameIsNotBoundAfterTimeout() throws Exception
	{
		ServiceDescriptor sd = TestSupport.target();
		sd.setStringValue( "SERVICE_NAME", "Nobody" );
		long t0 = System.currentTimeMillis();
		try { lookup( sd, 500 ); fail(); }
		catch ( ServiceManagerException e ) { assertEquals( ServiceManagerException.NOT_BOUND, e.getFailureCode() ); }
		// NOT_BOUND comes only after the full 500 ms timeout has passed.
		assertTrue( System.currentTimeMillis() - t0 >= 500 );
	}

	@Test public void lookupsFreeTheirChannels() throws Exception
	{
		// i runs from 0 to CHANNELS, which makes three lookups on two channels. The third lookup
		// succeeds only if an earlier one released its channel.
		for ( int i = 0; i <= CHANNELS; i++ )
			assertNotNull( lookup( TestSupport.target(), 20000 ) );
	}

	@Test public void foreignDatagramLeavesModuleWorking() throws Exception
	{
		try ( DatagramSocket ds = new DatagramSocket() )
		{
			byte[] b = "not a packet".getBytes();
			// After an unparsable datagram on the agent's port, the module must still answer the
			// lookup below.
			ds.send( new DatagramPacket( b, b.length, InetAddress.getByName( "127.0.0.1" ), 7755 ) );
		}
		assertNotNull( lookup( TestSupport.target(), 20000 ) );
	}

	@Test public void packetRoundTrip() throws Exception
	{
		InetAddress lo = InetAddress.getByName( "127.0.0.1" );
		ServiceDescriptor sd = TestSupport.target();
		// A discovery packet keeps requesting port 4242, channel 7 and max backoff 1500 through
		// encoding. The sender is the address passed when reading.
		QPacket p = new QPacket( new QPacket( 4242, 7, sd, 1500 ).getBytes(), lo );
		assertEquals( QPacket.TYPE_DISCOVERY, p.getPacketType() );
		assertEquals( 4242, p.getRequestingPort() );
		assertEquals( 7, p.getChannelIndex() );
		assertEquals( 1500, p.getMaxBackoff() );
		assertEquals( sd, p.getServiceDescriptor() );
		assertEquals( lo, p.getSender() );
		// Without a backoff argument, the discovery packet reads back with max backoff 0.
		p = new QPacket( new QPacket( 4243, 8, sd ).getBytes(), lo );
		assertEquals( 4243, p.getRequestingPort() );
		assertEquals( 0, p.getMaxBackoff() );
		// Built with false, the announce packet reads back REASON_TERMINATE in its channel-index
		// field.
		p = new QPacket( new QPacket( false, sd ).getBytes(), lo );
		assertEquals( QPacket.TYPE_ANNOUNCE, p.getPacketType() );
		assertEquals( QPacket.REASON_TERMINATE, p.getChannelIndex() );
		Obj obj = new Obj();
		Remote stub = UnicastRemoteObject.exportObject( obj, 0 );
		try
		{
			// A response built from the exported object reads back with a stub equal to the one
			// exportObject returned.
			p = new QPacket( new QPacket( 9, sd, obj ).getBytes(), lo );
			assertEquals( QPacket.TYPE_RESPONSE, p.getPacketType() );
			assertEquals( 9, p.getChannelIndex() );
			assertEquals( stub, p.getServiceInterface() );
		}
		finally { UnicastRemoteObject.unexportObject( obj, true ); }
		// Written in the same field order as the header helper: id, an int 10 where the version
		// goes, type, channel, descriptor. A plain serializable object takes the stub's place, and
		// getServiceInterface returns null for it.
		ByteArrayOutputStream b = new ByteArrayOutputStream();	// a response whose "stub" is a plain object
		try ( ObjectOutputStream o = new ObjectOutputStream( b ) )
		{ o.writeObject( "Q-JCore" ); o.writeInt( 10 ); o.writeInt( QPacket.TYPE_RESPONSE ); o.writeInt( 9 ); o.writeObject( sd ); o.writeObject( new Plain() ); }
		assertNull( new QPacket( b.toByteArray(), lo ).getServiceInterface() );
	}

	static class Plain implements Remote, Serializable {}

	@Test public void stubsOfManyThreadsAllBuilt() throws Exception
	{
		Obj obj = new Obj();
		Remote stub = UnicastRemoteObject.exportObject( obj, 0 );
		try
		{
			// One byte array is parsed by 16 tasks on 8 threads, and every task must obtain the
			// same stub.
			byte[] bytes = new QPacket( 9, TestSupport.target(), obj ).getBytes();
			java.util.concurrent.ExecutorService ex = java.util.concurrent.Executors.newFixedThreadPool( 8 );
			java.util.List<java.util.concurrent.Callable<Remote>> calls = new java.util.ArrayList<>();
			for ( int i = 0; i < 16; i++ )
				calls.add( () -> new QPacket( bytes, InetAddress.getByName( "127.0.0.1" ) ).getServiceInterface() );
			for ( java.util.concurrent.Future<Remote> f : ex.invokeAll( calls ) )
				assertEquals( stub, f.get() );
			ex.shutdown();
		}
		finally { UnicastRemoteObject.unexportObject( obj, true ); }
	}

	/**
	 * Writes only the leading fields, in the order a packet begins: id object, version, type.
	 */
	static byte[] header( Object id, int version, int type ) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try ( ObjectOutputStream o = new ObjectOutputStream( b ) ) { o.writeObject( id ); o.writeInt( version ); o.writeInt( type ); }
		return b.toByteArray();
	}

	@Test public void foreignDataIsRejected() throws Exception
	{
		// Rejected inputs: raw text, a foreign id, version 13, type 9, and a discovery header with
		// no body.
		byte[][] bad = { "not a packet".getBytes(), header( "other", 12, 1 ), header( "Q-JCore", 13, 1 ),
			header( "Q-JCore", 12, 9 ), header( "Q-JCore", 12, QPacket.TYPE_DISCOVERY ) };
		for ( byte[] b : bad )
		{
			try { new QPacket( b, InetAddress.getByName( "127.0.0.1" ) ); fail( new String( b ) ); }
			catch ( QPacketException e ) {}
		}
	}

	@Test public void delayedResponseDroppedAfterDeregistration() throws Exception
	{
		// Both multicast directions and the unicast agent are off, so the only traffic is the
		// response sent to the test socket.
		PropertyDB cfg = new PropertyDB( "QDISCOVERY" );
		cfg.setBoolean( "MULTICAST_TRANSCEIVER", "SEND", false );
		cfg.setBoolean( "MULTICAST_TRANSCEIVER", "RECEIVE", false );
		cfg.setBoolean( "RESPONDER.UNICAST_AGENT", "ENABLED", false );
		ServiceResponder r = new ServiceResponder( new MulticastTransceiver( cfg.getSubkeyDB( "MULTICAST_TRANSCEIVER" ) ), cfg );
		ServiceDescriptor sd = TestSupport.target();
		Obj obj = new Obj();
		UnicastRemoteObject.exportObject( obj, 0 );
		// The random source is a static field shared by all responders, so the original is saved
		// here and restored in finally.
		java.lang.reflect.Field random = ServiceResponder.class.getDeclaredField( "s_r" );
		random.setAccessible( true );
		Object saved = random.get( null );
		random.set( null, new java.util.Random() { public int nextInt() { return Integer.MAX_VALUE / 2; } } );	// each delay: half the backoff
		try ( DatagramSocket ds = new DatagramSocket( 0, InetAddress.getByName( "127.0.0.1" ) ) )
		{
			r.registerService( sd, obj );
			byte[] buf = new byte[10000];
			r.packetReceived( new QPacket( ds.getLocalPort(), 1, sd, 1000 ), ds.getLocalAddress() );	// queued, sent after 500 ms
			ds.setSoTimeout( 20000 );
			// The first response arrives, and its channel index 1 matches the request.
			ds.receive( new DatagramPacket( buf, buf.length ) );
			assertEquals( 1, new QPacket( buf, ds.getLocalAddress() ).getChannelIndex() );
			r.packetReceived( new QPacket( ds.getLocalPort(), 2, sd, 2000 ), ds.getLocalAddress() );	// due after 1000 ms
			// Deregistering falls inside the 1000 ms delay of the channel-2 request. The 1500 ms
			// receive covers when that response would have been due, so a timeout is the expected
			// outcome.
			r.deregisterService( sd );
			ds.setSoTimeout( 1500 );
			try { ds.receive( new DatagramPacket( buf, buf.length ) ); fail( "response after deregistration" ); }
			catch ( SocketTimeoutException e ) {}
		}
		finally { random.set( null, saved ); UnicastRemoteObject.unexportObject( obj, true ); }
	}
}
