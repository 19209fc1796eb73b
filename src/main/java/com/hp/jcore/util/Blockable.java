package com.hp.jcore.util;

/**
 * Marks an object that threads can block on.
 */
public interface Blockable
{
}
