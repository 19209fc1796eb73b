package com.hp.jcore.framework;

/**
 * This class declares no members, so it holds no state or behaviour.
 */
class SharedJCoreConnection$1 {}
