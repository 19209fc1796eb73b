package com.hp.jcore.eventserver;

import java.net.InetAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's event server as clients reach it: where to open the event delivery connection,
 * and which categories to send to a client.
 */
public interface RemoteEventServerIF extends Remote {
	/** Returns the TCP port that takes event delivery connections. */
	int getEventDeliveryPort() throws RemoteException;

	/** Returns the address the event delivery port listens on. */
	InetAddress getIpAddress() throws RemoteException;

	/** Sends the events of category to the client from now on. */
	void addListener(long clientID, String category) throws RemoteException;

	/** Stops sending the events of category to the client. */
	void removeListener(long clientID, String category) throws RemoteException;
}
