package com.hp.jcore.util;

/**
 * Declares no members, so it carries no state or behaviour.
 */
class ObjectQueue$1 {}
