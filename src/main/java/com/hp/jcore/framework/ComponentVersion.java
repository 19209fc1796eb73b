package com.hp.jcore.framework;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple class that wrap's a version Date. Makes the code a little
 * more readable.
 */
public class ComponentVersion implements Serializable {

   Date m_date;

   public ComponentVersion() {
      m_date = new Date();
   }

   public ComponentVersion(long l) {
      m_date = new Date(l);
   }

   /** Creates a version from the specified string. */
   public ComponentVersion(String versionString) {
      Long l = null;
      try {
        l = new Long(versionString);
      }
      catch ( NumberFormatException nfe ) {
        System.out.println( "ComponentVersion::ComponentVersion(String) NumberFormatException versionString=" + versionString );
      }

      if ( l != null )  m_date = new Date( l.longValue() );
      else             m_date = new Date( 0L );
   }

   /** Converts this object to a string. */
   public String toString() {
      return Long.toString(m_date.getTime());
   }

   /** Returns true if this version is newer than the passed one */
   public boolean newerThan(ComponentVersion version) {
      return m_date.after(version.m_date);
   }

   /** Returns true if the two version's are equal. */
   public boolean equals(ComponentVersion version) {
      return m_date.equals(version.m_date);
   }
}
