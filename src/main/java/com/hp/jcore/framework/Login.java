package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ProfileDictionary;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The server framework's LoginIF. It checks each client against the server profile
 * (AUTHENTICATION, AUTHORIZED_CLIENTS, PASSWORD) and keeps a ClientInstance for each one logged in.
 */
public class Login extends JCoreUnicastRemoteObject implements LoginIF
{
	public Login(ServerFramework fw) throws RemoteException
	{
		super(ServiceManager.getSuggestedRemotePort());
		m_fw = fw;
	}

	/**
	 * Logs a client in. Refused with SERVER_LOCKED until all components are loaded and while
	 * client access is disabled, and with UNAUTHORIZED when the client fails the authentication.
	 */
	public FrameworkIF login(int leaseMs, byte[] passPhrase) throws RemoteException
	{
		String ip;
		try
		{
			ip = getClientHost();
		}
		catch (ServerNotActiveException snae)
		{
			ip = m_fw.getServiceDescriptor().getServerHost();
		}
		ClientInstance ci = null;
		synchronized (this)
		{
			if (!m_bLoaded || !m_bEnabled)
				throw new JCoreLoginException(JCoreLoginException.SERVER_LOCKED);
			if (isAuthorized(ip, passPhrase))
			{
				ci = new ClientInstance(this, m_nextID++, leaseMs, ip, m_gcRunner, m_fw.getComponentMgr());
				m_clients.addElement(ci);
			}
		}
		if (ci == null)
		{
			m_fw.log(4, "Login:: refused client at " + ip);
			postEvent(EventMap.AUTH_FAILURE, ip);
			throw new JCoreLoginException(JCoreLoginException.UNAUTHORIZED);
		}
		postEvent(EventMap.CLIENTLOGIN, ci);
		return ci;
	}

	/**
	 * Returns the server's public descriptor.
	 */
	public ServiceDescriptor getServerProperties()
	{
		return m_fw.getServiceDescriptor();
	}

	public AdminIF getAdminInterface()
	{
		return m_fw.getAdminInterface();
	}

	/**
	 * Drops a client that logged off and posts CLIENTLOGOFF with it.
	 */
	public void logOff(ClientInstance ci)
	{
		clientDied(ci);
		postEvent(EventMap.CLIENTLOGOFF, ci);
	}

	/**
	 * Drops a client whose lease ran out.
	 */
	public synchronized void clientDied(ClientInstance ci)
	{
		m_clients.removeElement(ci);
		notifyAll();
	}

	/**
	 * Lets clients in once the server components are loaded.
	 */
	public synchronized void allComponentsLoaded()
	{
		m_bLoaded = true;
	}

	public synchronized int getNumCurrentClients()
	{
		return m_clients.size();
	}

	/**
	 * Returns the number of clients that are not on the server's host.
	 */
	public synchronized int getNumCurrentRemoteClients(JCoreAdmin admin)
	{
		int n = 0;
		for (Enumeration e = m_clients.elements(); e.hasMoreElements(); )
		{
			if (!admin.isLocalCaller(((ClientInstance) e.nextElement()).getClientIP()))
				n++;
		}
		return n;
	}

	/**
	 * Refuses new logins. With bWaitForZero, waits until every client is gone.
	 * @return the number of clients logged in
	 */
	public synchronized int disableClientAccess(boolean bWaitForZero)
	{
		m_bEnabled = false;
		try
		{
			while (bWaitForZero && !m_clients.isEmpty())
				wait();
		}
		catch (InterruptedException ie)
		{
		}
		return m_clients.size();
	}

	public synchronized void enableClientAccess()
	{
		m_bEnabled = true;
	}

	/**
	 * Refuses further logins and withdraws this object from RMI.
	 */
	public synchronized void shutdown()
	{
		m_bLoaded = false;
		// Withdraw the clients too, so that their lease renewals fail as if the server had gone.
		for (Enumeration e = m_clients.elements(); e.hasMoreElements(); )
		{
			try
			{
				unexportObject((ClientInstance) e.nextElement(), true);
			}
			catch (RemoteException re)
			{
			}
		}
		m_clients.removeAllElements();
		notifyAll();
		try
		{
			unexportObject(this, true);
		}
		catch (RemoteException re)
		{
		}
	}

	/**
	 * At AUTH_IPONLY and above the address must be in AUTHORIZED_CLIENTS; at AUTH_IPPLUS and
	 * above the pass phrase must match the server's PASSWORD too.
	 */
	private boolean isAuthorized(String ip, byte[] passPhrase)
	{
		ProfileDictionary profile = m_fw.getProfile();
		int level = profile.getIntValue(ServiceDescriptor.AUTHENTICATION, ServiceDescriptor.AUTH_NONE);
		if (level < ServiceDescriptor.AUTH_IPONLY)
			return true;
		boolean bListed = false;
		StringTokenizer st = new StringTokenizer(profile.getStringValue(AUTHORIZED_CLIENTS, ""), ", ");
		while (st.hasMoreTokens())
			bListed = bListed || st.nextToken().equals(ip);
		if (!bListed || level < ServiceDescriptor.AUTH_IPPLUS)
			return bListed;
		String password = profile.getStringValue(PASSWORD);
		byte[] expected = (password != null) ? Negotiator.createEncryptedPassPhrase(password) : new Negotiator().getPassPhrase();
		return MessageDigest.isEqual(expected, passPhrase);
	}

	/**
	 * Posts a Framework event on the server's event server.
	 */
	private void postEvent(long id, Object payload)
	{
		LocalEventServer evSvr = (LocalEventServer) m_fw.getComponentMgr().getInterface("EVENT_SERVER");
		if (evSvr != null)
			evSvr.postEvent(new SEvent(EventMap.CAT, id, payload));
	}

	private ServerFramework m_fw;
	private Vector m_clients = new Vector();
	private GCRunner m_gcRunner = new GCRunner();
	private boolean m_bLoaded = false;
	private boolean m_bEnabled = true;
	private long m_nextID = 1;

	private static final String AUTHORIZED_CLIENTS = "AUTHORIZED_CLIENTS";
	private static final String PASSWORD = "PASSWORD";
}
