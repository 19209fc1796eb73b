package com.hp.jcore.eventserver;

/**
 * A monitor set on an EventDispatcher, told of each event it dispatches in the monitored category
 * (or in every category, when set under a null category).
 */
public interface EventServerMonitorIF {
	/** Called on the dispatcher's thread after the event has gone to the listeners. */
	void eventDispatched(SEvent event);
}
