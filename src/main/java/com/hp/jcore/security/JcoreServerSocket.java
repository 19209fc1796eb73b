package com.hp.jcore.security;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Encrypted ServerSocket.
 * See JcoreSocket for more information.
 * 
 * @see JcoreSocket
 */
public class JcoreServerSocket extends ServerSocket {
	
	/** default encryption size: secret exponents of 256 bits */
	public JcoreServerSocket(int port) throws IOException {
		this(port,256);
	}
	
	/** Create ServerSocket using "Diffie-Hellman" algorithm */
	public JcoreServerSocket(int port,int encryptionSize) throws IOException {
		super(port);
		m_bits = encryptionSize;		
	}
	
	/** create and handshake with JcoreSocket client */
	public Socket accept() throws IOException {	
		JcoreSocket s = new JcoreSocket();
		implAccept(s);
		s.handShake(true,m_bits);
		return s;
	}
	private int m_bits = 256; 
}
