/*
 * Named event codes for the framework, grouped under two category strings. Public codes are
 * distinct powers of two, so they can be combined as bit masks.
 */
package com.hp.jcore.framework;

/**
 * List of events for framework module.
 */
public class EventMap {

  //==========================================================================
  public static final String CAT = "Framework";
  public static final long COMPSSTARTED       = 1;
  public static final long SHUTDOWN           = 2;
  public static final long CLIENTLOGIN        = 4;
  public static final long CLIENTLOGOFF       = 8;
  public static final long CLIENTDEAD         = 16;
  public static final long SERVER_BROKEN      = 32;
  public static final long CLIENTRUNNING      = 64;
  public static final long SERVER_RESTORED    = 128;
  public static final long AUTH_FAILURE       = 256;
  //==========================================================================

  public final static String PRIVATE_CAT = "PrivateFramework";
  /**
   * The private category reuses codes 1 and 2, so a code only has meaning together with its
   * category.
   */
  public static final long CLIENTSTARTED      = 1;
  public static final long CLIENTRESTART      = 2;
}
