package com.hp.jcore.util;

/**
 * Event style mutex.
 *
 * MtxEvent(bManual, bSignaled):
 *     bManual indicates if this event should be an AutoReset style
 *         or Manual Reset
 *     bSignaled indicates if the event should be created in the
 *         signalled (if true) or non-signalled (if false) state.
 *
 * signalEvent() forces the event into the signalled state.
 * resetEvent() forces the event into the non-signalled state.
 * pulseEvent() raises the event and then immediately lowers it.
 */
public class MtxEvent extends BaseMutex implements Blockable
{

	public MtxEvent(boolean bManual,boolean bSignaled)
	{
		super(bManual,bSignaled);
	}


	public MtxEvent()
	{
		this(false,false);
	}


	public int waitForSignal()
	{
		// Long.MAX_VALUE serves as an effectively unbounded wait.
		return waitForSignal(Long.MAX_VALUE);
	}


	public synchronized int waitForSignal(long ulTimeout)
	{
		return super.waitForSignal(ulTimeout);
	}


	public synchronized void signalEvent()
	{
		signal();
	}


	public synchronized void resetEvent()
	{
		reset();
	}


	/**
	 * Both steps run under this object's lock, so no other synchronized caller sees the event
	 * between signal and reset.
	 */
	public synchronized void pulseEvent()
	{
		signal();
		reset();
	}

}
