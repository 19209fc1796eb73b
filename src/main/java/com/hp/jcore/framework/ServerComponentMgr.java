package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * The <B>ServerComponentMgr</B> class manages the loading and startup
  * of <B>ServerComponent</B> instances on the server side.
**/

public class ServerComponentMgr extends ComponentMgr
{
	/**
	  * Create a new <B>ServerComponentMgr</B> instance from the passed
	  * ComponentDB.
	**/
	 public ServerComponentMgr(ServerFramework fw, PropertyDB compDB)
	{super(fw, compDB, "SERVER");
		if (compDB == null)
		{
			log(8, "ServerComponentMgr::constructor null PropertyDB");
			return;
		}
		processDB(compDB);
	}

	/**
	 * Rebuilds the download groups. Every top-level subkey except SERVER is a group holding its
	 * components' ComponentInfo. m_version restarts at 0 and ends as the newest version found in
	 * any group.
	 */
	public synchronized void processDB(PropertyDB db)
	{
		m_downloadDBs.clear();

		m_version = new ComponentVersion(0L);
		Vector vdbKeys = db.getSubkeys(null);
		Enumeration e = vdbKeys.elements();
		String key;

		PropertyDB sdb;
		while (e.hasMoreElements())
		{
			key = (String)e.nextElement();
			sdb = db.getSubkeyDB(key);

			if (key.equals("SERVER"))
				continue;
			if (sdb == null)
				continue;
			scanComponentInfoFiles(sdb);
			m_downloadDBs.put(key, createGroupVector(sdb));
		}
	}

	/**
	 * ComponentInfo entries marked dirty while being read are written back into the group DB.
	 */
	private Vector createGroupVector(PropertyDB cdb)
	{
		Vector v = new Vector();
		Vector vCompKeys = cdb.getSubkeys(null);
		PropertyDB comp;
		Enumeration en = vCompKeys.elements();
		ComponentInfo info;
		while (en.hasMoreElements())
		{
			String s = (String) en.nextElement();
			comp = cdb.getSubkeyDB(s);
			info = null;

			info = new ComponentInfo(comp);
			v.addElement(info);
			if (info.getVersion().newerThan(m_version))
				m_version = info.getVersion();
			if (info.isDirty(true))
				cdb.addSubkey(info);
		}
		return v;
	}

	public void processServerDB(PropertyDB db)
	{
		// The SERVER DB is replaced first so that the group tables are rebuilt from the new DB.
		super.replaceDB(db, "SERVER");
		processDB(db);
	}

	/**
	  * Given the name of a Component subkey, return the component's
	  * server interface.
	**/
	@Override
	public Remote getServerInterface(String name)
	{
		try
		{
			// A component that is not a ServerComponent gives a ClassCastException, which is
			// logged, and the method returns null.
			ServerComponent svrC = 
				(ServerComponent)super.getComponent(name);
			if (svrC != null)
				return svrC.getServerInterface();
			else
			{
				log(8, "ServerComponentMgr::getServerInterface couldn't find component: " + name);
			}
		}
		catch (java.lang.ClassCastException cce)
		{
			logStackTrace(cce);
		}
		return null;
	}

	/**
	  * Returns a Vector of all the public server interfaces.
	**/
	public Vector listServerInterfaces() throws RemoteException
	{
		return super.listInterfaces();
	}

	public synchronized ComponentVersion getClientComponentsVersion()
	{
		return m_version;
	}

	/**
	 * Offers components that are missing from the client's DB or newer there. An empty or null
	 * group means CLIENT, and an unknown group falls back to CLIENT. With no CLIENT group, or a
	 * null client DB, the list is empty.
	 */
	public synchronized Vector getOutdatedComponentList(PropertyDB compDB, String group)
	{
		Vector list = new Vector();
		if ((group == null) || (group.length() == 0))
			group = "CLIENT"; // default case!

		Vector v = (Vector)(m_downloadDBs.get(group));
		if (v != null && v.size() == 0)
			log(8, "ServerComponentMgr::getOutdatedComponentList Vector of downloadDBs is empty");
		if (v == null)
		{
			v = (Vector) (m_downloadDBs.get("CLIENT"));
			if (v == null)
				return list; //empty list is return in this case!
		}
		if (compDB == null)
		{
			log(8,"ServerComponentMgr::getOutdatedComponentList: Parameter PropertyDB is null.");
			return list;
		}
		log(10,"ServerComponentMgr::getOutdatedComponentList: \nServer side components in group="+group+" are:\n" + v.toString());
		log(10,"ServerComponentMgr::getOutdatedComponentList: \nClient side components are:\n" + compDB.toString());
		Enumeration e = v.elements();

		ComponentInfo info;

		while (e.hasMoreElements())
		{
			info = (ComponentInfo) e.nextElement();
			boolean bAdd = false;
			if (compDB.existsKey(info.getComponentName()))
			{
				PropertyDB comp = compDB.getSubkeyDB(info.getComponentName());
				ComponentInfo compInfo = new ComponentInfo(comp);
				ComponentVersion ver = compInfo.getVersion();

				if (info.getVersion().newerThan(ver))
				{
					log(8,"ServerComponentMgr::getOutdatedComponentsList: found outdated component: \nComponent name=" + info.getComponentName() + " OldVer=" + ver + " ServerVer=" + info.getVersion());
					bAdd = true;
				}
			}
			else
			{
				log(8,"ServerComponentMgr::getOutdatedComponentsList: found new component on server: \nComponent name=" + info.getComponentName());
				bAdd = true;			
			}

			if (bAdd)
			{
				boolean bInGroup = true;	// assume component is in the same client group
				// A component without COMPONENT_GROUPS is offered to every group. Otherwise the
				// group must be one of the names listed there.
				if (group != null)
				{
					String groupList = info.getString(null, "COMPONENT_GROUPS");
					if (groupList != null)
					{
						if (!isInGroupList(groupList, group))
							bInGroup = false;
					}
				}
				if (bInGroup)
				{
					// The copy keeps the stored info unchanged. Only the file's last path element
					// goes to the client, so "dir/sub/x.jar" becomes "x.jar".
					info = new ComponentInfo(info);		// make a copy
					if (info.isFile())
					{
						String name = (new File(info.getFilename())).getName();
						info.setFilename(name);		// reset component's filename to just name
					}
					list.addElement(info);
				}
			}
		}
		log(5,"ServerComponentMgr::getOutdatedComponentList: \n\tReturning the following list of outdated components to update:\n" + list.toString());
		return list;	 
	}

	/**
	  * Returns a Vector of ComponentInfo objects which are newer
	  * than the version passed in.  Components offered to the client are only
	  * those which are members of the specified component group.
	  * All components which need updating are added to the vector.
    **/
	public synchronized Vector getOutdatedComponentList(ComponentVersion ver, String group)
	{
		Vector list = new Vector();
		if ((group == null) || (group.length() == 0))
			group = "CLIENT"; // default case!

		Vector v = (Vector)(m_downloadDBs.get(group));
		if (v != null && v.size() == 0)
			log(8, "ServerComponentMgr::getOutdatedComponentList Vector of downloadDBs is empty");
		if (v == null)
		{
			v = (Vector) (m_downloadDBs.get("CLIENT"));
			if (v == null)
				return list; // emtpy list is returned in this case!
		}

		Enumeration e = v.elements();

		ComponentInfo info;

		while (e.hasMoreElements())
		{
			info = (ComponentInfo) e.nextElement();
			// Unlike the other overload, every component is compared against one version instead
			// of the client's own per-component versions.
			if (info.getVersion().newerThan(ver))
			{
				boolean bAdd = true;	// assume component is in the same client group
				if (group != null)
				{
					String groupList = info.getString(null, "COMPONENT_GROUPS");
					if (groupList != null)
					{
						if (!isInGroupList(groupList, group))
							bAdd = false;
					}
				}
				if (bAdd)
				{
					info = new ComponentInfo(info);		// make a copy
					if (info.isFile())
					{
						String name = (new File(info.getFilename())).getName();
						info.setFilename(name);		// reset component's filename to just name
					}
					list.addElement(info);
				}
			}
		}
		return list;	 
	}

	/**
	  * Startup all the components by calling the <B>startComponent</B>
	  * method on each <B>ServerComponent</B> in the order they were loaded.
	  * @see ServerComponent#startComponent
	**/
	public void startComponents()
	{
		super.startComponents(null);
		
		LocalEventServer evSvr = (LocalEventServer)getInterface("EVENT_SERVER");
		if (evSvr != null)
		{
			// COMPSSTARTED is posted only after every server component has been started.
			evSvr.postEvent(new SEvent(EventMap.CAT, EventMap.COMPSSTARTED, null));
		}

	}

	private ComponentVersion m_version;
	/**
	 * Group name maps to a Vector of ComponentInfo. Both getOutdatedComponentList() overloads read
	 * this table.
	 */
	private Hashtable m_downloadDBs = new Hashtable();	 // both client update and download use downloadDBs
	                                        // downloadDBs=hashtable of all server-side groups and vector of componentinfo
	private boolean m_bVerbose = isVerbose();
}
