package com.hp.jcore.util;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Timer. Usage:
 *
 *  <pre>
 *  public void MyClass implements TimerListener
 *  {
 *      ...
 *
 *      private MultiTimer mt = new MultiTimer(ms2wait,this); // start the countdown
 *      public void timerFired(event)
 *      {
 *          <do something>
 *      }
 *      public void cancelTimer()
 *      {
 *          mt.stop();
 *      }
 *
 *      ...
 *
 *  }
 *  </pre>
 */

public class MultiTimer
{
    private TimerListener m_listener;
    private long m_timeout;
    /**
     * Volatile so the scheduler thread sees a stop through isStopped without taking this timer's
     * lock.
     */
    private volatile boolean m_bStopThisTimer = false;
    private long m_fireTime;

    /**
     * Constructs a new timer.
     *
     * @param timeout - time to wait in milliseconds
     * @param listener - the TimerListener to send the event to
     */
    public MultiTimer(long timeout, TimerListener listener)
    {
        m_timeout = timeout;
        m_listener = listener;
        // The first firing is timeout ms after construction. Later ones are timeout ms after each
        // firing completes, so the period grows by the listener's run time.
        m_fireTime = System.currentTimeMillis() + timeout;
        s_scheduler.scheduleNewTimer(this);
    }

    /**
     * Constructs a new MultiTimer, specifying the scheduler
     * thread that should be used.  If the specified scheduler
     * thread does not exist, one is created (with the specified
     * name).  If the scheduler thread is created as the result
     * of this call, the application MUST also call destroyNamedScheduler()
     * before shutting down
     *
     * @param timeout - time to wait in milliseconds
     * @param listener - the TimerListener to send the event to
     * @param schedulerName - name of scheduler thread to use
     */
    public MultiTimer(long timeout, TimerListener listener,
                      String schedulerName)
    {
        m_timeout = timeout;
        m_listener = listener;
        m_fireTime = System.currentTimeMillis() + timeout;

        // find or create the right scheduler (singleton for this name)
        Scheduler s;
        synchronized (s_schedulersTable)
        {
            s = (Scheduler) s_schedulersTable.get(schedulerName);
            if (s == null)
            {
                s = new Scheduler(schedulerName);
                s_schedulersTable.put(schedulerName, s);
            }
        }
        // add the timer to the correct scheduler
        s.scheduleNewTimer(this);
    }

    /**
     * Allows a temporary scheduler thread to be stopped.  Schedulers
     * are never released if you use a different
     * scheduler name each time you construct a MultiTimer.  If
     * you are going to do this you should call this operation
     * before dereferencing all of your MultiTimers.  If you only
     * use 1 scheduler, calling this operation is optional.
     *
     * When this operation returns the scheduler will have been told
     * to stop and will have been removed from s_schedulersTable.
     *
     * If this is called on a non existent scheduler name
     * nothing happens.
     *
     * @param schedulerName - name of scheduler thread to remove
     */
    public static void destroyNamedScheduler(String schedulerName)
    {
        // Stopped before removal. Timers still attached to it no longer fire once its thread
        // exits.
        Scheduler s = (Scheduler) s_schedulersTable.get(schedulerName);
        if ( s != null )
        {
            // make the scheduler's internal data fall out of scope
            // so the garbage collector can pick it up
            s.stop();
            s = null;
            s = (Scheduler) s_schedulersTable.remove(schedulerName);
            s = null;
        }
    }

    /**
     * Stop this timer.
     *
     */
    public synchronized void stop()
    {
        // fire checks the flag before touching the listener, so clearing the listener here is not
        // reached by a later fire.
        m_bStopThisTimer = true;
        m_listener = null;
    }

    public boolean isStopped()
    {
        return m_bStopThisTimer;
    }

    protected synchronized void fire()
    {
        if (!m_bStopThisTimer)
        {
            try
            {
                // Exceptions and errors are caught so that one listener cannot end a scheduler
                // thread that other timers share.
                m_listener.timerFired(new EventObject(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Error err)
            {
                err.printStackTrace();
            }
            m_fireTime = System.currentTimeMillis() + m_timeout;
        }
    }

    public long getScheduledTime()
    {
        return m_fireTime;
    }

    public String toString()
    {
        return "MultiTimer instance {m_listener=" + (m_listener == null ? null : m_listener.getClass().getName()) + ", "+
            "m_bStopThisTimer=" + m_bStopThisTimer + ", "+
            "m_timeout=" + m_timeout + ", "+
            "m_fireTime=" + m_fireTime +
            "} ";
    }

    public static String dump()
    {
        return "MultiTimer { Default scheduler: " + s_scheduler.toString() +
        " Named schedulers: " + s_schedulersTable.toString() + "} ";
    }

    static private Hashtable s_schedulersTable = new Hashtable();

    static class Scheduler implements Runnable
    {
        public Scheduler()
        {
            this("Default");
        }

        public Scheduler(String schedulerName)
        {
            m_name = schedulerName;
            // A daemon thread, so schedulers never keep the JVM alive.
            Thread t = new Thread(this, "JCoreMTScheduler-" + m_name);
            t.setDaemon(true);
            t.start();
        }

        public String toString()
        {
            return "MultiTimer$Scheduler name=" + m_name + " {" +
            "MultiTimers=" + m_list.toString()+
            "} ";
        }

        /**
         * Schedules the timer.
         * @param mt the timer to schedule
         */
        public void scheduleNewTimer( MultiTimer mt )
        {
            insertTimer(mt);
        }

        /**
         * Stops the thread.
         */

        public void stop()
        {
            // The signal wakes a thread blocked in waitForSignal so it notices m_bStop.
            m_bStop = true;
            m_sem.signalEvent();
        }

        public void run()
        {
            int rc;

            // Blocks until the first insertTimer signals. It returns null once stopped, and the
            // loop condition then ends run before mt is used.
            MultiTimer mt = waitForNext();

            while( !m_bStop )
            {
                long nxtWait = 0;
                long now = System.currentTimeMillis();
                nxtWait = mt.getScheduledTime()-now;

                if( nxtWait > 0 )
                {
                    // A signal from insertTimer or stop can end this wait early. The head is then
                    // re-read, because a newly inserted timer may be due sooner.
                    rc = m_sem.waitForSignal(nxtWait);

                    if (rc == BaseMutex.TIMEOUT)
                    {
                        // Fire this timer. It will be removed and rescheduled
                        // as needed.
                        fireTimer(mt);
                        // wait for next timer
                        mt = waitForNext();
                    }
                    // otherwise re-read the head of the list
                    else if (rc == BaseMutex.SIGNALED)
                    {
                        synchronized( this )
                        {
                            if ( m_list.size() > 0 )
                            {
                                mt = (MultiTimer)m_list.elementAt(0);
                            }
                        }
                    }
                }
                else
                {
                    // Fire this timer. fireTimer removes it from m_list
                    // and reschedules it as needed.
                    fireTimer(mt);
                    mt = waitForNext();
                }
            }
        }
        // Block indefinitely waiting for the first timer.
        public MultiTimer waitForNext()
        {
            int rc;
            MultiTimer mt = null;

            while ( mt == null )
            {
                do
                {
                    rc = m_sem.waitForSignal();
                    if (m_bStop) return null;
                } while( rc == BaseMutex.INTERRUPTED );
                // The list is read under the scheduler lock because insertTimer runs on callers'
                // threads.
                synchronized(this)
                {
                    if ( m_list.size() > 0 )
                    {
                        mt = (MultiTimer)m_list.elementAt(0);
                    }
                }
            }

            return mt;
        }

        private void fireTimer(MultiTimer mt)
        {
            if (!mt.isStopped())
            {
                mt.fire();
            }

            // Remove this timer from the list.
            synchronized (this)
            {
                // Removing and reinserting keeps m_list sorted by the newly computed fire time.
                m_list.removeElement(mt);
                // insert this timer again if it hasn't been stopped
                // we have to reinsert rather than reuse or else we get
                // into boundry situations where the event list and
                // <code>this</code> are the same.
                if (!mt.isStopped())
                {
                    insertTimer(mt);
                }
                // otherwise check for signal that we should restart waitForNext
                else if (m_list.size() > 0)
                {
                    // A stopped timer is not reinserted, so insertTimer gives no signal. This one
                    // lets waitForNext pick up the remaining timers.
                    m_sem.signalEvent();
                }
            }// end synch
        }

        private synchronized void insertTimer(MultiTimer mt)
        {
            long nxtTime = mt.getScheduledTime();
            // find where we should insert this timer then add it to m_list accordingly
            boolean bFound = false;
            int idx=0;
            int n = m_list.size();
            while(!bFound && idx < n)
            {
                MultiTimer m = (MultiTimer)m_list.elementAt(idx);
                // Strict < places a timer after others due at the same time, so equal times fire
                // in insertion order.
                if ( nxtTime < m.getScheduledTime() )
                {
                    m_list.insertElementAt(mt, idx);
                    bFound = true;
                }
                ++idx;
            }
            if( !bFound ) // we havn't inserted this mt yet, so its time must be later than all other timers.
            {
                m_list.addElement(mt);
            }
            // Every insert wakes the scheduler so it recomputes its wait against the new head.
            m_sem.signalEvent();
        }

        volatile private boolean	m_bStop = false;
        private MtxEvent			m_sem = new MtxEvent(false, false);
        /**
         * Kept in ascending scheduled time. Element 0 is always the next timer due.
         */
        private Vector				m_list = new Vector(10, 5);
        private String m_name = null;
    }

    /**
     * Created during class initialization, so the default thread starts when MultiTimer is first
     * used.
     */
    static private Scheduler s_scheduler = new Scheduler();
}
