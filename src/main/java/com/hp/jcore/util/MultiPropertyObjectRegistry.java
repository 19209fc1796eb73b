package com.hp.jcore.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
<br><br><b>Description:</b><br>
<br>	Registry of objects keyed by sets of properties.
	Objects are added along with a Map of properties, and the
	collection is then queried using Maps of properties.
<br>
		"register" argument:
			Map		Properties		The properties of the object
			Object	obj				The object to be entered into the
									registry
		"lookup" argument:
			Map		Properties		A Map of the properties to search
									for
		The optional boolean argument, allowDupProps, when set to false
		in the register() method, will cause any other object registered
		with exactly the same properties to be deregistered first.
<br>
	The MultiPropertyObjectRegistry is built entirely in memory; thread-safe
	access is managed by synchronized methods. The memory structure consists
	of a pair of maps: the principal registry, mapping a property to its
	values and each value to the set of objects registered with it, and an
	index mapping each object to its property sets and their registration
	timestamps.
<br>
	When an object registers the same property set again, only the
	timestamp is updated, signifying to the ageout agent that the object
	has remained in the system.
<br>
			*NOTE*	All lookups require a .contains() relationship between
					the properties and the query Map. Objects that have
					at the very least all of the properties in a query
					Map will be returned.
 */
public class MultiPropertyObjectRegistry
{

	public MultiPropertyObjectRegistry()
	{
		this(0,0);
	}



	/**
	 *  Constructor for the MultiPropertyObjectRegistry object. Registrations
	 *  are aged out only when both arguments are positive.
	 *
	 *@param  registrationLife  time in ms a registration stays valid
	 *@param  ageoutInterval    time in ms between ageout runs
	 */
	public MultiPropertyObjectRegistry(long registrationLife, long ageoutInterval)
	{
		// If either value is zero or negative, no agent is created and registrations never expire.
		if (registrationLife > 0 && ageoutInterval > 0)
		{
			m_life = registrationLife;
			m_interval = ageoutInterval;

			//create our agent
			m_ageoutAgent = new AgeoutAgent(m_interval);
		}

		m_index = new HashMap();
		m_reg = new HashMap();
	}


    /**
     *  Periodically removes registrations that have not been renewed.
     */
    private class AgeoutAgent implements TimerListener
    {

		public AgeoutAgent(long interval)
		{
            // The scheduler name includes the interval, so registries with the same interval share
            // one scheduler thread and each new interval starts another.
            m_timer = new MultiTimer(interval, this, "MultiPropertyObjectRegistry-AgeoutAgent-"+interval);
    	}



        public void timerFired(EventObject event)
        {
	        ageout();
        }

        private MultiTimer m_timer = null;
    }




	/**
	 *  Deregisters every property set whose last registration is older
	 *  than the registration life.
	 */
	private synchronized void ageout()
	{
		// Expired pairs are collected first and removed afterwards, because deregister changes
		// m_index and its inner maps, which are being iterated here.
		List ageoutList = new ArrayList();

		// registrations made before this date are aged out
		java.util.Date cutOff = new Date(System.currentTimeMillis() - m_life);

		//walk through the index
		Iterator indexIter = m_index.entrySet().iterator();
		while ( indexIter.hasNext() )
		{
			Map.Entry entry = (Map.Entry)indexIter.next();
			Object obj = entry.getKey();
			Map propsMap = (Map)entry.getValue();

			//walk though the object entry
			Iterator propsIter = propsMap.entrySet().iterator();
			while ( propsIter.hasNext() )
			{
				//get entry
				Map.Entry subEntry = (Map.Entry)propsIter.next();
				Map props = (Map)subEntry.getKey();
				Date lastRegd = (Date)subEntry.getValue();

				//check the timestamp
				if ( lastRegd.before(cutOff) )
				{
					//throw them on the list
					ageoutList.add(new Object[]{props,obj});
				}
			}
		}

		//loop through the list and deregister
		Iterator ageoutIter = ageoutList.iterator();
		while ( ageoutIter.hasNext() )
		{
			Object[] elem = (Object[])ageoutIter.next();
			deregister( (Map)elem[0], elem[1] );
		}
		ageoutList.clear();
	}

	private AgeoutAgent m_ageoutAgent = null;
	private long m_life;
	private long m_interval;

	private HashMap m_index;
	private HashMap m_reg;




	/**
	 *  Accepts a Map and returns a List of the objects whose registered
	 *  properties contain all entries of that Map. Entries in the returned
	 *  List are Object[]{obj, Map}.
	 */
	public synchronized List lookup(Map properties)
	{
		List rtnList = new ArrayList();
		HashSet bucket = null;

		//lookup each of these property:value:objs
		boolean firstPass = true;
		Iterator i = properties.keySet().iterator();
		while ( i.hasNext() )
		{
			//get prop Key
			Object key = i.next();

			//get value
			Object value = properties.get(key);

			//look in main reg for the Property
			HashMap vals = (HashMap)m_reg.get(key);
			if ( vals == null )
			{
				//nothing
				return rtnList;
			} else
			{
				//something, look in this mapping for the value
				//objs is a set of objs that associate to the key
				HashSet objs = (HashSet)vals.get(value);
				if ( objs == null )
				{
					//nothing
					return rtnList;
				} else
				{
					//something
					if ( firstPass )
					{
						// A copy is taken so that retainAll narrows the candidates without
						// altering the registry's own sets.
						bucket = new HashSet(objs);

						firstPass = false;
					} else
					{
						bucket.retainAll(objs);
					}

					//if the bucket is empty, nothing matches
					if ( bucket.isEmpty() )
					{
						return rtnList;
					}
				}
			}
		}

		//we should have a set of objects that pass the first cut.
		//now resolve the set; an empty query is contained in every property set
		if ( bucket == null )
		{
			bucket = new HashSet(m_index.keySet());
		}
		i = bucket.iterator();
		// The first cut matches each pair separately, possibly from different property sets. An
		// object registered with {a=1} and {b=2} passes a query for {a=1,b=2}, so each set is
		// checked whole here. One result entry is produced per matching set.
		while ( i.hasNext() )
		{
			//examine the object's properties. Check for the
			//subset relationships
			Object obj = i.next();
			Map wrapper = (Map)m_index.get(obj);

			Iterator propsIter = wrapper.keySet().iterator();
			while ( propsIter.hasNext() )
			{
				HashMap props = (HashMap)propsIter.next();

				//check for containment
				if ( containsSubMap(props,properties) )
				{
					rtnList.add(new Object[]{obj,props});
				}
			}
		}
		return rtnList;
	}



	/**
	 * True when every entry of sub has an equal value in full. A key missing from full, or mapped
	 * to null, fails the match.
	 */
	private static boolean containsSubMap(Map full, Map sub)
	{
		Iterator i = sub.keySet().iterator();
		while ( i.hasNext() )
		{
			Object key = i.next();
			Object value = sub.get(key);
			Object o = full.get(key);
			if (o == null)
			{
				return false;
			} else
			{
				if (value.equals(o))
				{
					//continue
				} else
				{
					return false;
				}
			}
		}
		//ok
		return true;
	}



	/**
	 *  Returns a set of the property Maps for the given object. This is a
	 *  copy, so do not try and manipulate the registry with
	 *  this. Use register() and deregister()
	 */
	public synchronized Set reverseLookup(Object obj)
	{
		Object o = m_index.get(obj);
		if (o == null)
		{

			return new HashSet();
		} else
		{
			// The set is new, but its elements are the registered Map instances themselves.
			return new HashSet(((Map)o).keySet());
		}
	}



	public synchronized void register(Map properties, Object obj)
	{
		this.register(properties,obj,true);
	}



	/**
	 * Property maps are used as keys of the object's HashMap. Changing a map after registering it
	 * alters its hash, and it can then no longer be found or renewed.
	 */
	public synchronized void register(Map properties, Object obj, boolean allowDupProps )
	{
		//properties exist check, this checks the properties against
		//all properties, without regard to what the object is for
		if ( !allowDupProps )
		{
			// deregister properties if they exist for another object
			List found = lookup(properties);
			Iterator i = found.iterator();
			while ( i.hasNext() )
			{
				Object[] elem = (Object[])i.next();
				// Only other objects with an equal property set are removed. Objects whose sets
				// merely contain these properties stay registered.
				if ( (elem[0] != obj) && (elem[1].equals(properties)) )
				{
					deregister(properties,elem[0]);
				}
			}
		}

		// continue with registration
		Map wrapper = (Map)m_index.get(obj);
		if (wrapper != null)
		{
			// so we have some registration entrys for this object
			if (wrapper.containsKey(properties))
			{
				// we have a previous registration by the same provider
				// so reset the date and leave
				Date d = (Date) wrapper.get(properties);
				// The stored Date is updated in place, so no index entry has to be replaced.
				d.setTime(System.currentTimeMillis());
				return;
			} else
			{
				//add to existing list
				wrapper.put(properties,new Date());
			}
		} else
		{
			// new registration
			wrapper = new HashMap();
			wrapper.put(properties,new Date());
			m_index.put(obj,wrapper);
		}

		// for each property (key) in the argument list, add it to the
		// main registation, update the set that maps the key:value
		// relationship

		Iterator i = properties.keySet().iterator();
		while ( i.hasNext() )
		{
			//get key
			Object key = i.next();

			//get key:value
			Object value = properties.get(key);

			//get key : map pointer
			HashMap vals = (HashMap)m_reg.get(key);
			if (vals == null)
			{
				//none existent map
				vals = new HashMap();
				m_reg.put(key,vals);
			}

			//get the subset for this key:value, may not exist
			HashSet objs = (HashSet)vals.get(value);
			if (objs == null)
			{
				//create
				objs = new HashSet();
				vals.put(value,objs);
			}

			//place object into this set
			objs.add(obj);
		}
	}





	/**
	 * Returns false and changes nothing when the object or this exact property set is not
	 * registered.
	 */
	public synchronized boolean deregister(Map properties, Object obj)
	{
		Set otherProps = null;

		//check to make sure that it is present
		Map wrapper = (Map)m_index.get(obj);
		if (wrapper != null)
		{
			//check for properties
			if (wrapper.containsKey(properties))
			{
				//deregister this set
				wrapper.remove(properties);
				if (wrapper.isEmpty())
				{
					//remove obj from index
					m_index.remove(obj);
				} else
				{
					//get all other props
					otherProps = wrapper.keySet();
				}

				//keep entries still used by the object's other property sets
				if (otherProps != null)
				{
					//make a non-duplicated set for this key
					properties = getUniqueSubset(properties,otherProps);
				}
			} else
			{
				//not an actual registered property
				return false;
			}
		} else
		{
			//not registered object
			return false;
		}

		//remove from the registry
		Iterator i = properties.keySet().iterator();
		// Pairs shared with the object's remaining property sets were dropped from properties
		// above, so the object stays listed under them.
		while ( i.hasNext() )
		{
			Object key = i.next();

			//get key:value
			Object value = properties.get(key);

			//get key
			HashMap vals = (HashMap)m_reg.get(key);

			//get the subset for this key:value, this one is
			//set to contain this obj for that key:value pair
			HashSet objs = (HashSet)vals.get(value);

			//remove this object from this subset
			objs.remove(obj);

			//check the subset place
			if ( objs.isEmpty() )
			{
				//remove from vals
				vals.remove(value);

				//check the vals
				if ( vals.isEmpty() )
				{
					//remove prop
					m_reg.remove(key);
				}
			}
		}
		return true;
	}




	/**
	 *  Returns the entries of primary that appear in none of the
	 *  secondary maps.
	 */
	private static Map getUniqueSubset(Map primary, Set secondaryMaps)
	{
		HashMap rtnMap = new HashMap(primary);
		Iterator i = secondaryMaps.iterator();
		while ( i.hasNext() )
		{
			HashMap m = (HashMap)i.next();
			// Removes pairs equal in both key and value. Primary {a=1,b=2} against {a=1,c=3}
			// leaves {b=2}.
			rtnMap.entrySet().removeAll(m.entrySet());
			if (rtnMap.size() == 0)
			{
				break;
			}
		}
	return rtnMap;
	}



	public synchronized void clear()
	{
		// Only the data is cleared. An ageout agent keeps running.
		m_reg.clear();
		m_index.clear();
	}



	public synchronized Map lookupAll()
	{
		// Shallow copy: the values are the registry's live per-object maps.
		return new HashMap(m_index);
	}



	public synchronized String toString()
	{
		String rtn =	"Index:\n"+ m_index.toString() +"\n\n"+
						"Registry:\n"+ m_reg.toString();
		return rtn;
	}

}
