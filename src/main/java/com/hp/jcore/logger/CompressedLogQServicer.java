package com.hp.jcore.logger;

import com.hp.jcore.util.ObjectQueue;

import java.util.concurrent.Executors;

/**
 * Uses the same queue and daemon thread as LogQServicer, but each entry goes to the logger's
 * compressed processing path.
 */
class CompressedLogQServicer extends LogQServicer {

	public CompressedLogQServicer() {
		_q = new ObjectQueue();

		Thread t = Executors.defaultThreadFactory().newThread(new ServiceRunnable());		
		t.setName("JCore Compressed Logger Entry Service Thread");
		t.setDaemon(true);
		t.start();
	}
	
	protected void serviceLogEntry(LogQElement element) {
		element._logger.processCompressedLogEntry(element);
	}
}
