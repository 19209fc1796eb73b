package com.hp.jcore.util;

import java.util.EventObject;

/**
 * Receives the firing of a Timer or MultiTimer.
 */
public interface TimerListener
{
	/**
	 * Called on the timer's thread when the timer fires.
	 */
	public void timerFired(EventObject evt);
}
