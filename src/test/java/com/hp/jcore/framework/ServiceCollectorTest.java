/*
 * Tests ServiceCollector's two ways of finishing: reaching its match limit or timing out. It also
 * tests EventDispatcher's delivery by listener mask. Completion-listener calls are counted with an
 * AtomicInteger, which shows that listeners run once at the end and at once if added afterwards.
 */
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import org.junit.Test;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import static org.junit.Assert.*;

/** ServiceCollector's two ends and its completion listeners; LocalEventListener's id mask. */
public class ServiceCollectorTest
{
	/**
	 * A minimal descriptor that carries only a service name.
	 */
	static ServiceDescriptor sd( String name )
	{
		ServiceDescriptor sd = new ServiceDescriptor();
		sd.setStringValue( "SERVICE_NAME", name );
		return sd;
	}

	@Test( timeout = 5000 ) public void endsAtMaxMatchesAndTellsListenersOnce() throws Exception
	{
		ServiceCollector sc = new ServiceCollector( 2 );
		AtomicInteger calls = new AtomicInteger();
		sc.addCompletionListener( calls::incrementAndGet );
		// The adds come from another thread, so waitForServices must be woken by the second add.
		// S3, and S4 later, are beyond the limit of 2 and are not kept.
		new Thread( () -> { for ( int i = 1; i <= 3; i++ ) sc.add( sd( "S" + i ), "login" + i ); } ).start();
		long t0 = System.currentTimeMillis();
		sc.waitForServices( 4000 );
		// Returning well inside the 4000 ms wait shows that the limit ended it, not the timeout.
		assertTrue( System.currentTimeMillis() - t0 < 3000 );
		sc.add( sd( "S4" ), "login4" );
		assertEquals( "[login1, login2]", new ArrayList( sc.getFoundServices().values() ).toString() );
		assertEquals( 1, calls.get() );
		sc.addCompletionListener( calls::incrementAndGet );	// after the end: called at once
		assertEquals( 2, calls.get() );
	}

	@Test( timeout = 5000 ) public void endsAtTimeout()
	{
		ServiceCollector sc = new ServiceCollector( 2 );
		AtomicInteger calls = new AtomicInteger();
		sc.addCompletionListener( calls::incrementAndGet );
		sc.add( sd( "S1" ), "login1" );
		long t0 = System.currentTimeMillis();
		sc.waitForServices( 300 );
		// With one of two services found, the wait runs the full 300 ms; 290 allows for clock
		// granularity.
		assertTrue( System.currentTimeMillis() - t0 >= 290 );
		assertEquals( 1, sc.getFoundServices().size() );
		assertEquals( 1, calls.get() );
	}

	@Test( timeout = 5000 ) public void listenerGetsOnlyIdsInItsMask() throws Exception
	{
		EventDispatcher d = new EventDispatcher( null, null, "MaskTest" );
		List<Long> got = new ArrayList<Long>();
		CountDownLatch end = new CountDownLatch( 1 );
		// Mask 24 is 8|16. Of the ids 1, 8, 4, 16, 24 and 32, this listener receives 8, 16 and 24.
		d.addLocalListener( "C", new LocalEventListener( 24 ) { public void processEvent( SEvent e ) { got.add( e.getID() ); } } );
		// This listener sees only the final id 64. Since delivery keeps order, its countdown means
		// every earlier event has been handed out.
		d.addLocalListener( "C", new LocalEventListener( 64 ) { public void processEvent( SEvent e ) { end.countDown(); } } );
		for ( long id : new long[] { 1, 8, 4, 16, 24, 32 } )
			d.postEvent( new SEvent( "C", id, null ) );
		d.postEvent( new SEvent( "C", 64, null ) );
		assertTrue( end.await( 3, TimeUnit.SECONDS ) );
		assertEquals( "[8, 16, 24]", got.toString() );
		d.shutdown();
	}
}
