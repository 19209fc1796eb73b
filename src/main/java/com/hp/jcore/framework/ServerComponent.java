package com.hp.jcore.framework;

import java.rmi.Remote;

/**
 * A component of the server framework; clients reach it through its server interface.
 */
public abstract class ServerComponent extends ClientComponent
{
	public ServerComponent()
	{
	}

	/**
	 * Returns the remote interface that clients get for this component, or null.
	 */
	public abstract Remote getServerInterface();
}
