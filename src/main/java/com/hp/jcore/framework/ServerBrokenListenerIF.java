package com.hp.jcore.framework;

/**
 * Told when a client framework loses its server.
 */
public interface ServerBrokenListenerIF
{
	/**
	 * The lease renewal of cf failed.
	 */
	public void serverBroken(ClientFramework cf);
}
