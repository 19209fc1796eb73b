package com.hp.jcore.framework;

/**
 * Told when a ServiceCollector stops collecting.
 */
public interface CompletionListener
{
	/**
	 * The collection has ended.
	 */
	public void complete();
}
