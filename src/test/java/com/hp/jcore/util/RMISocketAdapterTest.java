package com.hp.jcore.util;

import static org.junit.Assert.*;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.RemoteEventServerIF;
import com.hp.jcore.framework.ServerFramework;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The adapter installed before any export: a server's anonymous exports and event delivery land on the mapped ports. */
public class RMISocketAdapterTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void mapsWellKnownPortsAndAddresses() throws Exception
	{
		RMISocketAdapter none = new RMISocketAdapter(true, null);	// enabled without a map: the defaults
		assertEquals(0, none.getWellKnownPortProtected("DefaultRMI"));
		assertEquals("10.1.2.3", none.mapIpAddressProtected("10.1.2.3"));
		HashMap<String, Object> map = new HashMap<>();
		map.put("DefaultRMI", 7791);
		map.put("EventDelivery", 7792);
		map.put("10.1.2.3", "127.0.0.1");
		map.put("private.invalid", "127.0.0.1");
		RMISocketAdapter.createInstance(true, map);
		// Names absent from the map give port 0, and unmapped addresses come back unchanged.
		assertEquals(0, RMISocketAdapter.getWellKnownPort("Other"));
		assertEquals("127.0.0.1", RMISocketAdapter.mapIpAddress(InetAddress.getByName("10.1.2.3")).getHostAddress());
		assertEquals("10.9.9.9", RMISocketAdapter.mapIpAddress("10.9.9.9"));

		ServerFramework s = TestSupport.startServer(TestSupport.serverProfile("ServerComponents.prp", tmp.getRoot()));
		try
		{
			// A stub's string form includes its endpoint host and port, which shows where the
			// object was exported.
			RemoteEventServerIF es = (RemoteEventServerIF)RemoteObject.toStub(s.getComponentMgr().getServerInterface("EVENT_SERVER"));
			assertTrue(es.toString(), es.toString().contains("127.0.0.1:7791"));
			assertTrue(RemoteObject.toStub(s.getAdminInterface()).toString().contains("127.0.0.1:7791"));
			assertEquals(7792, es.getEventDeliveryPort());
			// A .invalid name cannot resolve in DNS, so a socket to it opening on port 7791 shows
			// the factory replaced the name through the map.
			try (Socket c = RMISocketFactory.getSocketFactory().createSocket("private.invalid", 7791))
			{
				assertEquals(7791, c.getPort());
			}
		} finally
		{
			s.terminate();
		}
	}
}
