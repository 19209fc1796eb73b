package com.hp.jcore.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Establish an encrypted connection using a Diffie-Hellman style
 * key exchange; the shared key is handed to the encrypting streams.
 */
public class JcoreSocket extends Socket {
		
	private int m_id;
	static int gid=0;
	
	/** create unconnected socket */
	public JcoreSocket() {
		super();
		m_id=gid++;
	}
	
	/** create socket without handshake */
	public JcoreSocket(String host,int port) throws IOException {
		super(host,port);
		m_id=gid++;
	}
	
	/** handshake using preset p, q and n values */
	public void handShake(boolean isServer,BigInteger[] b) throws IOException {
		if(b!=null) {
			m_p=b[0];
			m_q=b[1];
			m_n=b[2];
		}
		handShake(isServer,256);
	}
	
	/**
	 * perform handshake using secret exponents of x bits; unless preset, p and q are the
	 * 2048-bit group of RFC 3526 and its generator 2
	 */
	public synchronized void handShake(boolean isServer,int bits) throws IOException {
		Random r = new SecureRandom();
		BigInteger key=null; 
		try {
			ObjectInputStream ois=null;
			ObjectOutputStream oos=null;
			// write key objects directly to socket - not to crypto stream!
			//
			oos = new ObjectOutputStream(super.getOutputStream());
			if(!isServer) {
				/*
				 * CLIENT
				 */
				ois = new ObjectInputStream(super.getInputStream());
				ois.setObjectInputFilter(s_filter);
				BigInteger n = new BigInteger(bits,2,r);
				// 
				// 1. get p/q from server
				//
				BigInteger p = new BigInteger((String)ois.readObject(),Character.MAX_RADIX);
				BigInteger q = new BigInteger((String)ois.readObject(),Character.MAX_RADIX);
				//
				// 2. compute yc and send it to the server
				//
				BigInteger yc = q.modPow(n,p);
				oos.writeObject(yc.toString(Character.MAX_RADIX));
				oos.flush();
				//
				// 3. get server ys
				//
				BigInteger ys = new BigInteger((String)ois.readObject(),Character.MAX_RADIX);
				//
				// 4. compute shared key
				//
				key = ys.modPow(n,p);				
			} else {
				/*
				 * SERVER
				 */				
				//
				// 1. if no p,q..take the group's, then send them to client
				//
				if(m_p==null) m_p = s_p;
				if(m_q==null) m_q = BigInteger.TWO;
				if(m_n==null) m_n = new BigInteger(bits,2,r);
				// 
				// compute initial key
				//				
				BigInteger ys = m_q.modPow(m_n,m_p);
				// write p,q,ys to client
				oos.writeObject(m_p.toString(Character.MAX_RADIX));
				oos.writeObject(m_q.toString(Character.MAX_RADIX));
				oos.writeObject(ys.toString(Character.MAX_RADIX));
				oos.flush();
				//
				// 2. get the client yc
				//
				ois = new ObjectInputStream(super.getInputStream());
				ois.setObjectInputFilter(s_filter);
				BigInteger yc = new BigInteger((String)ois.readObject(),Character.MAX_RADIX);
				//
				// 3. compute shared key
				//
				key = yc.modPow(m_n,m_p);
			}
			m_key = key.toByteArray();
		}
		catch (ClassNotFoundException cnf) {
			System.err.println("JcoreSocket.handshake():\n\t"+"SOCKET ID="+m_id+"\n\tTHREAD="+Thread.currentThread().getName()+"\n\tSOCKET="+this.toString()+"\ncaught and rethrew the following as an IOException:");
			cnf.printStackTrace();
			close();
			throw new IOException("JcoreSocket.handshake()  ID="+m_id+" wrapping ClassNotFoundException: "+cnf.getMessage());
		}
		catch (IOException e) {			
			System.err.println("JcoreSocket.handshake():\n\t"+"SOCKET ID="+m_id+"\n\tTHREAD="+Thread.currentThread().getName()+"\n\tSOCKET="+this.toString()+"\ncaught and rethrew the following:");
			e.printStackTrace();
			close();			
			throw e;
		}		
	}
	
	/** close streams and socket */
	public synchronized void close() throws IOException {
		if(m_sos!=null) {
			m_sos.flush();
			m_sos.close();
			m_sos=null;
		}
		if(m_sis!=null) {
			m_sis.close();
			m_sis=null;
		}
		super.close();
	}
	
	/** get decrypting input stream */
	public synchronized InputStream getInputStream() throws IOException {
		if(m_sis==null) {
			m_sis = new JcoreInputStream(super.getInputStream(),m_key);
		}
		return m_sis;
	}

	/** get encrypting output stream */
	public synchronized OutputStream getOutputStream() throws IOException {
		if(m_sos==null) {			
			m_sos = new JcoreOutputStream(super.getOutputStream(),m_key);
		}
		return m_sos;		
	}
	
	
	
	private InputStream m_sis = null;
	private OutputStream m_sos = null;
	private BigInteger m_q = null;
	private BigInteger m_p = null;
	private BigInteger m_n = null;
	private byte[] m_key = null;
	
	/** the handshake carries strings only */
	private static final ObjectInputFilter s_filter = ObjectInputFilter.Config.createFilter("java.lang.String;!*");
	
	/** the prime of the 2048-bit MODP group (RFC 3526, group 14) */
	private static final BigInteger s_p = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
		+"514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
		+"F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
		+"C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
		+"9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E8603"
		+"9B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
		+"15728E5A8AACAA68FFFFFFFFFFFFFFFF",16);
	
}
