/*
 * Queue servicer whose worker thread passes each element to its logger's compressed-entry
 * processing rather than the plain path.
 */
package com.hp.jcore.logger;

class CompressedLogQServicer extends LogQServicer {

	public CompressedLogQServicer() {
		super("JCore Compressed Logger Entry Service Thread");
	}
	
	protected void serviceLogEntry(LogQElement element) {
		element._logger.processCompressedLogEntry(element);
	}
}
