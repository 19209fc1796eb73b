package com.hp.jcore.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A map that holds its values weakly: a value the rest of the program drops disappears from it.
 */
public class WeakReferenceHashMap
{
	private HashMap<Object, WeakReference<Object>> m_map = new HashMap<>();

	/**
	 * Maps key to a weak reference to value.
	 */
	public synchronized void put(Object key, Object value)
	{
		m_map.put(key, new WeakReference<>(value));
	}

	/**
	 * Returns the values still alive; the entries of cleared ones are removed.
	 */
	public synchronized Collection values()
	{
		ArrayList<Object> list = new ArrayList<>();
		Iterator<WeakReference<Object>> i = m_map.values().iterator();
		while (i.hasNext())
		{
			Object value = i.next().get();
			if (value == null)
				i.remove();
			else
				list.add(value);
		}
		return list;
	}
}
