package com.hp.jcore.framework;

/**
 * Declares no fields or methods; it has only the implicit default constructor.
 */
class ServiceManager$1
{
}
