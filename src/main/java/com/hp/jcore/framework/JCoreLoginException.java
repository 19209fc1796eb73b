/*
 * Login failure exception that carries a numeric code, and whose text form looks up a message for
 * that code.
 */
package com.hp.jcore.framework;

import java.rmi.RemoteException;

public class JCoreLoginException extends RemoteException {
	public static final int UNKNOWN			= 0;
	public static final int UNAUTHORIZED		= 1;
	public static final int SERVER_LOCKED		= 2;

	public JCoreLoginException(int failureCode ) {
		super();

		m_code   = failureCode;
	}

	public int getFailureCode() {
		return m_code;
	}

	public String toString() {
		// The code indexes msgs directly, so only codes 0 to 2 have a message.
		String message = msgs[m_code];

		return "JCore login exception #" + m_code + " "+ message;
	}

	//-------------------------------------------------------------------------

	static private String[] msgs = {
		"Unknown failure",
		"Login unauthorized",
		"Server locked temporarily"
	};

	private int m_code;
}
