package com.hp.jcore.util;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Description: Simple statistic
 * Uses synchronized methods. This might result in
 * noticable performance impact...
 *
 * Now can periodically generate publish events !!!
 *
 */
public class MetricRecorder implements TimerListener
{

  /**
   * Publishing needs a non-null cat, because saveData only queues event data when cat is set. The
   * timer fires every time ms on the shared "JCore.frameworkTimer" scheduler and posts whatever
   * saveData last queued.
   */
  public MetricRecorder(String fname, String cat,long id, LocalEventServer les, long time)
	{
		this(fname);
		this.cat = cat;
		this.id = id;
		this.les = les;
		this.time = time;

		mt = new MultiTimer(time,this,"JCore.frameworkTimer");

	}

	public MetricRecorder(String fname)
	{
		fileName = fname;
	}
	public synchronized Object startTimer(String id)
	{
		// Each call gets its own instance key, so starts can overlap. With gid at 0, id "load"
		// gives "load:0".
		String iid = id+":"+gid++;
		java.util.Date d = new java.util.Date(System.currentTimeMillis());
		startTimes.put(iid,d);
		instanceToClass.put(iid,id);
		return iid;
	}

	public synchronized void stopTimer(Object k)
	{
		java.util.Date stop = 	new Date(System.currentTimeMillis());
		// The start time is removed on stop, so a key can be stopped only once. A second stop
		// finds no start time and takes the null-key branch.
		java.util.Date start = (Date) startTimes.remove(k);
		if (stop!=null&&start!=null)
		{
			long elapsed = stop.getTime()-start.getTime();
			// From here on k is the caller's id rather than the instance key, so all instances of
			// one id add to the same statistics.
			k = instanceToClass.remove(k);
			if (k == null)
			{
				System.err.println("Tried to stop a Metric Recorder that doesn't exist!");
			}
			Long h = (Long) highMarker.get(k);
			// The MIN_VALUE and MAX_VALUE defaults make the first sample both the high and the low
			// mark.
			if (h==null)h = new Long(Long.MIN_VALUE);
			if (elapsed>h)
				highMarker.put(k,new Long(elapsed));
			Long l = (Long) lowMarker.get(k);
			if (l==null)l = new Long(Long.MAX_VALUE);
			if (elapsed<l)
				lowMarker.put(k,new Long(elapsed));
			Long c = (Long) count.get(k);
			if (c==null)c = new Long(0);
			Long cc = new Long(c.longValue()+1);
			count.put(k,cc);
			Long t = (Long) total.get(k);
			if (t==null)t = new Long(0);
			Long tt = new Long(t.longValue()+elapsed);
			total.put(k,tt);
			// Integer division truncates: a total of 25 ms over 2 counts averages 12 ms.
			long newAverage = tt/cc;
			average.put(k,new Long(newAverage));
		} else
		{
			System.err.println("MetricRecorder got a null key!");
		}
	}
	public String getAverage(String id)
	{
		Long l = (Long) average.get(id);
		return makePrettyString(l,"ms");
	}
	public String getHigh(String id)
	{
		Long l = (Long) highMarker.get(id);
		return makePrettyString(l,"ms");
	}
	public String getLow(String id)
	{
		Long l = (Long) lowMarker.get(id);
		return makePrettyString(l,"ms");
	}
	public String getCount(String id)
	{
		Long l = (Long) count.get(id);
		return makePrettyString(l);
	}
	public String getTotal(String id)
	{
		Long l = (Long) total.get(id);
		return makePrettyString(l,"ms");
	}
	int gid = 0;
	private HashMap lowMarker = new HashMap();
	private HashMap highMarker = new HashMap();
	private HashMap average = new HashMap();
	private HashMap total = new HashMap();
	private HashMap count = new HashMap();
	private HashMap instanceToClass = new HashMap();
	private HashMap startTimes = new HashMap();
	private String fileName = null;
	private LocalEventServer les = null;

	/*
	 * Used to save our data in the event publication
	 */
	String cat = null;
	long id = 0;


  MultiTimer mt = null;
  Object outbound = null;// The object we are saving in the publish event
  long time = 1000*10;// 10 seconds

	/*
	 * Formats a number with comma separated groups of three digits
	 */
	private String makePrettyString(long l)
	{
		String initial = new String(" "+l+"" );
		StringBuffer start = new StringBuffer(initial.trim());
		StringBuffer rtn = new StringBuffer();
		while (start.length()>0)
		{
			if (start.length()>3)
			{
				int a = start.length()-3;
				rtn.insert(0,","+ start.substring(a,start.length()));
				start.delete(a,start.length());
			} else
			{
				rtn.insert(0,start);
				start.delete(0,start.length());
			}
		}
		return rtn.toString();
	}
	private String makePrettyString(Long l)
	{
		return makePrettyString(l.longValue());
	}
	private String makePrettyString(Long l, String append)
	{
		String r = makePrettyString(l);
		r = r +append;
		return r;
	}
	/**
	 * A TreeSet orders the lines by their text, so output is sorted by id.
	 */
	private synchronized TreeSet makeData()
	{
		Iterator iKey = average.keySet().iterator();
		TreeSet sorted = new TreeSet();
		while (iKey.hasNext())
		{
			String id = (String)iKey.next();
			String c = getCount(id);
			String a = getAverage(id);
			String l = getLow(id);
			String h = getHigh(id);
			String out = id+":\t C: "+c+"\tA: "+a+"\tL: "+l+"\tH: "+h;
			sorted.add(out);
		}
		return sorted;
	}

	/**
	 * This will save a reference to the event data we want to send. It will
	 * be sent at the next timer event.
	 */
	public synchronized void saveEventData(TreeSet sorted)
	{
		// Only the latest snapshot is kept. An unsent earlier one is replaced, not queued.
		outbound = sorted;
	}
	/**
	 * Write out the collected data to the file specified.
	 *
	 */
	public synchronized void writeData(TreeSet sorted)
	{
		try
		{
			// FileWriter truncates the file, so it only ever holds the most recent snapshot.
			FileWriter fw = new FileWriter(fileName );
			PrintWriter pw = new PrintWriter(fw);
			Iterator i = sorted.iterator();
			while (i.hasNext())
			{
				String s = (String)i.next();
				pw.println(s);
			}
			pw.flush();
			pw.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/*
	 * This must be called periodically, or manually
	 */
	public void saveData()
	{
		// One snapshot is built and shared by the file and the event, so both report the same
		// numbers.
		TreeSet data = makeData();
		if (fileName != null)
		{
			writeData(data);
		}
		if (cat != null)
		{
			saveEventData(data);
		}

	}
	/**
	 * Runs on the scheduler thread. Clearing outbound after posting means each snapshot is
	 * published at most once.
	 */
	public synchronized void timerFired(EventObject evt)
	{
		if (outbound != null)
		{
			SEvent s = new SEvent(cat,id,outbound);
			les.postServerEvent(s);
			outbound = null;
		}

	}

}
