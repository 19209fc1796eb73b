/*
 * Runs one daemon thread that takes queued elements in order and hands each to its logger, so
 * callers of addLogEntry do not wait for the write. A null element ends the thread. shutdown
 * empties the queue, posts that null, and then blocks further adds.
 */
package com.hp.jcore.logger;

import com.hp.jcore.util.ObjectQueue;

import java.util.concurrent.Executors;

class LogQServicer {

	protected ObjectQueue _q;
	private boolean _shutdown = false;
	
	public LogQServicer() {
		this("JCore Logger Entry Service Thread");
	}

	protected LogQServicer(String threadName) {
		_q = new ObjectQueue();

		Thread t = Executors.defaultThreadFactory().newThread(new ServiceRunnable());		
		t.setName(threadName);
		t.setDaemon(true);
		t.start();
	}
	
	public void addLogEntry(LogQElement element) {
		if(!_shutdown) {
			_q.postObject(element);
		}
	}
	
	public void shutdown() {
		_q.empty();
		_q.postObject(null);
		_shutdown=true;
	}
	
	protected void serviceLogEntry(LogQElement element) {
		element._logger.processLogEntry(element);
	}
	
	protected class ServiceRunnable implements Runnable {

		public void run() {
			LogQElement element;
			boolean keepgoing=true;
			while(keepgoing) {
				element = (LogQElement) _q.waitForObject();
				keepgoing = (element!=null);
				if(keepgoing)serviceLogEntry(element);
			}
		}
		
	}
	
}
