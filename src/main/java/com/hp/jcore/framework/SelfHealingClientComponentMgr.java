package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.rmi.Remote;

/**
 * The component manager of SelfHealingClientFramework. In standalone mode it gives no server
 * interfaces, until resetConnection hands it a new server.
 */
public class SelfHealingClientComponentMgr extends ClientComponentMgr
{
	/**
	 * @param mode SelfHealingClientFramework.MODE_CLIENT or MODE_STANDALONE
	 */
	public SelfHealingClientComponentMgr(FrameworkIF server, SelfHealingClientFramework fw, PropertyDB compDB, int mode)
	{
		super(server, fw, compDB);
		m_mode = mode;
	}

	/**
	 * Drops the dead server and the interfaces cached from it.
	 */
	public void standaloneMode()
	{
		m_mode = SelfHealingClientFramework.MODE_STANDALONE;
		clearReferenceCache();
	}

	/**
	 * Uses the new server and leaves standalone mode.
	 */
	@Override
	public void resetConnection(FrameworkIF server)
	{
		super.resetConnection(server);
		m_mode = SelfHealingClientFramework.MODE_CLIENT;
	}

	/**
	 * Returns null in standalone mode.
	 */
	@Override
	public Remote getServerInterface(String name)
	{
		if (m_mode == SelfHealingClientFramework.MODE_STANDALONE)
			return null;
		return super.getServerInterface(name);
	}

	private volatile int m_mode;
}
