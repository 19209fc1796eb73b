package com.hp.jcore.eventserver;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.EventMap;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.framework.ServerComponentMgr;

import java.rmi.Remote;
import java.util.ArrayList;

/**
 * Test component for server and client: listens on its side's event server (EVENT_SERVER or
 * CLIENT_EVENT_SERVER) to the Framework and Test categories and keeps what it gets.
 */
public class EventProbe extends ServerComponent
{
	public final ArrayList<SEvent> events = new ArrayList<SEvent>();
	public LocalEventServer les;

	public String getName() { return "EVENT_PROBE"; }

	public Remote getServerInterface() { return null; }

	public void initialize( ComponentInfo info, ComponentMgr mgr )
	{
		super.initialize( info, mgr );
		les = (LocalEventServer)mgr.getInterface( mgr instanceof ServerComponentMgr ? "EVENT_SERVER" : "CLIENT_EVENT_SERVER" );
		LocalEventListener l = new LocalEventListener( -1L ) {
			public void processEvent( SEvent e ) { synchronized ( events ) { events.add( e ); events.notifyAll(); } }
		};
		les.addListener( EventMap.CAT, l );
		les.addListener( "Test", l );
	}

	/** Waits up to 20 s until an event of category and id has come; null if none. */
	public SEvent await( String category, long id ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		synchronized ( events )
		{
			SEvent e;
			for ( long left = 1; ( e = got( category, id ) ) == null && left > 0; left = end - System.currentTimeMillis() )
				events.wait( left );
			return e;
		}
	}

	/** The event of category and id that has come, or null. */
	public SEvent got( String category, long id )
	{
		synchronized ( events )
		{
			for ( SEvent e : events )
				if ( e.getCategory().equals( category ) && e.getID() == id ) return e;
			return null;
		}
	}
}
