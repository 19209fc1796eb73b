package com.hp.jcore.util;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Values are stored wrapped in an ObjectRef that records the last access time. A MultiTimer fires
 * every ageoutTime / 10 ms and removes entries not accessed within their ageout time, unless an
 * AgeoutListener vetoes the removal.
 */
public class AgingHashtable
    extends Hashtable
{

    /**
     *  Constructor AgingHashtable
     *
     *
     * @param ageoutTime  Object ageing value in milliseconds
     */
    public AgingHashtable(long ageoutTime)
    {
        // Save the ageout time
        m_ageoutTime = ageoutTime;

        // Create a timer to scan the table for old references
        m_timer = new MultiTimer(m_ageoutTime / 10, new AgeoutTimerListener(), "JCore.frameworkTimer");
    }
    

    /**
     * When bResetOnGet is false, get never refreshes the access time. Entries then age out
     * counting from put, or from the last veto, no matter how often they are read.
     */
    public AgingHashtable(long ageoutTime, boolean bResetOnGet)
    {
    	// set control to whether AgingHashtable is reset on get
    	m_bResetOnGet = bResetOnGet;
    	
        // Save the ageout time
        m_ageoutTime = ageoutTime;

        // Create a timer to scan the table for old references
        m_timer = new MultiTimer(m_ageoutTime / 10, new AgeoutTimerListener(), "JCore.frameworkTimer");
    }

    /**
     *  Constructor AgingHashtable
     *
     *
     * @param ageoutTime  Object ageing value in milliseconds
     * @param initialCapacity
     */
    public AgingHashtable(long ageoutTime, int initialCapacity)
    {
        super(initialCapacity);

        // Save the ageout time
        m_ageoutTime = ageoutTime;

        // Create a timer to scan the table for old references
        m_timer = new MultiTimer(m_ageoutTime / 10, new AgeoutTimerListener(), "JCore.frameworkTimer");
    }

    /**
     *  Constructor AgingHashtable
     *
     *
     * @param ageoutTime  Object ageing value in milliseconds
     * @param initialCapacity
     * @param loadFactor
     */
    public AgingHashtable(long ageoutTime, int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);

        // Save the ageout time
        m_ageoutTime = ageoutTime;

        // Create a timer to scan the table for old references
        m_timer = new MultiTimer(m_ageoutTime / 10, new AgeoutTimerListener(), "JCore.frameworkTimer");
    }

    /**
     *  Constructor AgingHashtable
     *
     *
     * @param ageoutTime  Object ageing value in milliseconds
     * @param t
     */
    public AgingHashtable(long ageoutTime, Map t)
    {
        super(Math.max(2 * t.size(), 11));

        // Save the ageout time
        m_ageoutTime = ageoutTime;

        // The entries are copied once the ageout time is set, so they take it
        putAll(t);

        // Create a timer to scan the table for old references
        m_timer = new MultiTimer(m_ageoutTime / 10, new AgeoutTimerListener(), "JCore.frameworkTimer");
    }

    /**
     * Only the table-wide ageout time goes into the copy. Per-entry ageout times, listeners and
     * the reset-on-get flag are not carried over. Each entry is put anew, so its age restarts at
     * clone time.
     */
    public synchronized Object clone()
    {
        // Create a new AgingHashtable object
        AgingHashtable t = new AgingHashtable(m_ageoutTime);

        // For all of the keys and values in the
        // source Hashtable, add them to the new
        // object.
        Enumeration e = keys();

        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            // With reset-on-get enabled, this get also refreshes the access time of the entry in
            // this table.
            Object val = get(key);

            t.put(key, val);
        }

        // Return the new AgingHashtable
        return t;
    }

    public synchronized boolean contains(Object value)
    {
        return (containsValue(value));
    }

    /**
     * Compares the unwrapped stored values, not the ObjectRef wrappers held by the underlying
     * Hashtable.
     */
    public boolean containsValue(Object value)
    {
        Enumeration e = elements();

        while (e.hasMoreElements())
        {
            ObjectRef ref = (ObjectRef)e.nextElement();

            if (ref.m_obj == null ? value == null : ref.m_obj.equals(value))
            {
                return (true);
            }
        }

        return (false);
    }

    public synchronized Object get(Object key)
    {
        // Get the ObjectRef
        ObjectRef oRef = (ObjectRef)super.get(key);

        // Returns the unwrapped value, and refreshes its access time only when m_bResetOnGet is
        // set.
        if (oRef != null)
        {
            // Return the object reference
            
        	// determine whether to reset aged object
            return (oRef.getFreshReference(m_bResetOnGet));
        }

        return (null);
    }

    /**
     *  Method put
     *
     *
     * @param key         Object
     * @param value       Object
     * @param ageoutTime  Object ageing value in milliseconds
     * @return            the previous value for the key, or null
     */
    public synchronized Object put(Object key, Object value, long ageoutTime)
    {
        // Get the new ObjectRef for the Object
        ObjectRef oRef = new ObjectRef(value, ageoutTime);

        // Add the object to the table
        oRef = (ObjectRef)super.put(key, oRef);

        // The replaced entry's ObjectRef is discarded. The new value's age starts now, and the
        // caller gets the old unwrapped value.
        if (oRef != null)
        {
            // Return the value previously stored under the key
            return (oRef.m_obj);
        }

        return (null);
    }

    public Object put(Object key, Object value)
    {
        // Entries put through the plain Map interface use the table-wide ageout time.
        return (put(key, value, m_ageoutTime));
    }

    public synchronized Object remove(Object key)
    {
        // Get the ObjectRef
        ObjectRef oRef = (ObjectRef)super.remove(key);

        if (oRef != null)
        {
            // Return the object reference
            // without resetting its access time
            return (oRef.getFreshReference(false));
        }

        return (null);
    }

    public synchronized void addAgeoutListener(AgeoutListener listener)
    {
        m_listeners.addElement(listener);
    }

    public synchronized void removeAgeoutListener(AgeoutListener listener)
    {
        m_listeners.removeElement(listener);
    }

    /**
     * True unless the two-argument constructor sets it, so by default every read keeps an entry
     * alive.
     */
    private boolean m_bResetOnGet = true;
    private long m_ageoutTime;
    private MultiTimer m_timer;
    private Vector m_listeners = new Vector();

    /**
     * Runs on the timer thread while holding the table lock for the whole scan. Removing keys
     * mid-enumeration relies on the Enumeration from Hashtable.keys() not being fail-fast.
     */
    private synchronized void scanForOldReferences()
    {
        // Scan the objects in the Hashtable
        Enumeration e = keys();

        while (e.hasMoreElements())
        {
            // Get the next key
            Object key = e.nextElement();

            // Get the associated ObjectRef
            ObjectRef oRef = (ObjectRef)super.get(key);

            // Skips keys whose entry is no longer present.
            if (oRef != null)
            {
                // Check and see if the object was
                // accessed too long ago
                if (oRef.isAgedOut() == true)
                {
                    // Fire the ageout listeners
                    if (fireAgeoutListeners(key, oRef.m_obj) == true)
                    {
                        // Listeners allow the removal
                        remove(key);
                    } else
                    {
                        // Listeners veto the ageout,
                        // reset the timer
                        oRef.getFreshReference(true);
                    }
                }
            }
        }
    }

    /**
     *  Notifies every listener; returns false if any of them vetoes the ageout.
     */
    private boolean fireAgeoutListeners(Object key, Object obj)
    {
        // Ageout proceeds only if no listener returns false. With no listeners registered, aged
        // entries are always removed.
        boolean bAllowAgeout = true;

        Enumeration e = m_listeners.elements();

        while (e.hasMoreElements())
        {
            // Get the next listener
            AgeoutListener l = (AgeoutListener)e.nextElement();

            // All listeners are notified even if one vetoes
            if (l.ageoutObject(key, obj) == false) bAllowAgeout = false;
        }

        return (bAllowAgeout);
    }

    /**
     *  Local timer event handler
     */
    private class AgeoutTimerListener
        implements TimerListener
    {

        public void timerFired(EventObject evt)
        {
            // Called on the MultiTimer thread, not the caller's thread.
            scanForOldReferences();
        }
    }

    /**
     *  Internal class ObjectRef
     */
    private class ObjectRef
    {
        public Object m_obj;
        private long m_lastAccess;
        private long m_LclAgeoutTime;

        public ObjectRef(Object obj, long ageoutTime)
        {
            m_obj = obj;
            m_LclAgeoutTime = ageoutTime;
            // A new entry's age is counted from its creation.
            m_lastAccess = System.currentTimeMillis();
        }

        public synchronized Object getFreshReference(boolean bReset)
        {
            // Reset the last access time
        	
        	if (bReset == true)
        	{
        		m_lastAccess = System.currentTimeMillis();
        	}

            // Return the object
            return (m_obj);
        }

        public synchronized boolean isAgedOut()
        {
            // Determine if the object needs
            // to be gc in the Hashtable
            long elapsed = System.currentTimeMillis() - m_lastAccess;

            // Strictly greater: with an ageout of 1000 ms and a last access at t=5000, the entry
            // ages out only after t=6000. It is removed at the next scan, at most ageoutTime / 10
            // = 100 ms later.
            return (elapsed > m_LclAgeoutTime);
        }
    }
}
