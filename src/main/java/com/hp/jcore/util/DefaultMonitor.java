package com.hp.jcore.util;

import com.hp.jcore.logger.Tracer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Description:  Default units debug class<p>
 */

public class DefaultMonitor implements Monitor
{

	/**
	 * Constructor for DefaultMonitor.  This constructor
	 * takes a tracer.
	 * 
	 * @param trc
	 * @param prefix
	 */
	public DefaultMonitor(Tracer trc, String prefix)
	{
		// A null prefix becomes "" so output doesn't start with "null".
		if (prefix != null)
			pre = prefix;
		else
			pre = "";
		m_tracer = trc;
	}
	
	/**
	 * Constructor for DefaultMonitor without a tracer; output goes to System.out.
	 * 
	 * @param prefix
	 */
	public DefaultMonitor(String prefix)
	{
		if (prefix != null)
			pre = prefix;
		else
			pre = "";
	}
	
	/**
	 * Gets the Tracer for this DefaultMonitor. 
	 * 
	 * @return Tracer
	 */
	public Tracer getTracer()
	{
		return m_tracer;
	}
	
	private String    pre = null;
	private Tracer    m_tracer = null;

	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		t.printStackTrace(pw);

		String stackTrace = sw.toString();

		try
		{
			sw.close();
			pw.close();
		} catch (IOException ioe)
		{}

		return (stackTrace);
	}

	public void trace(String msg)
	{
		String content = pre+msg;
		// Level 7 is passed to the tracer. Without a tracer, output goes to System.out.
		if (m_tracer != null)
			m_tracer.trace (Tracer.TL_MEDIUM, content);
		else
			System.out.println(content);
	}

	public void stackTrace(String msg, Throwable t)
	{
		// The stack trace follows the message on a new line.
		String content = pre+msg + "\n" + getStackTrace(t);
		if (m_tracer != null)
			m_tracer.trace (Tracer.TL_MEDIUM, content);
		else
			System.out.println(content);
	}

	public void replacedBy(Monitor newMonitor)
	{
		// Always written to System.out, even when a tracer is set.
		System.out.println(pre+"Monitor replaced by " + newMonitor.getClass().getName());
	}
}
