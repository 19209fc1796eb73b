package com.hp.jcore.framework;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each Status Container contains a general status indicator, a detailed status indicator, and more detailed messages.
 * Each StatusContainer can also contain many named child StatusContainers which could be used to nest StatusContainers.
 */
public class StatusContainer implements Serializable
{
   /**
    * A fixed serialVersionUID keeps serialized containers readable after recompiles that keep the
    * fields compatible.
    */
   static final long serialVersionUID = -8090926033313835160L;
   
   /**Hold general status for this StatusContainer*/
   private int m_genStat;
   /**Hold detail status for this StatusContainer*/
   private long m_detStat;
   /**Holds any messages about this StatusContainer*/
   private String[] m_msg;
   /**Holds any other StatusContainers that this StatusContainer may contain*/
   private Map childContainers;

   /**
    * Constructor for the StatusContainers which takes the general status, the detail status, and an array of the detailed messages.
    * @param gen int holds the status of the component associated with the StatusContainer
    * @param det long contains the detailed information pertaining to the status of the component associated with the StatusContainer
    * @param msg String array holds the individual messages concerning the component associated with the StatusContainer
    */
   public StatusContainer(int gen, long det, String[] msg)
   {
      // The constructor does not range-check, unlike setGeneralStatus.
      m_genStat = gen;
      m_detStat = det;
      // The array is stored as given. A null is allowed here and turned into an empty array by
      // getMessage.
      m_msg = msg;
      childContainers = new HashMap();
   }
   
   /**
    * Constructor for the StatusConatinrs which sets the status to 0, sets the detailed status to 0,
    * sets the messages to be an empty String array, and initializes the child container Map.
    */
   public StatusContainer()
   {
      m_genStat = 0;
      m_detStat = 0;
      m_msg = new String[0];
      childContainers = new HashMap();
   }
   
   /**
    * Sets the general status for the StatusContainer.
    * @param genStat int general status which must be a value from 0 to 6
    */
   public void setGeneralStatus(int genStat)
   {
      // On an invalid value the current status is left unchanged before the exception is thrown.
      if(validateGeneralStatus(genStat)) m_genStat = genStat;
      else throw new IllegalArgumentException(genStat + " is not a valid component status.");
   }
   
   /**
    * Validates the general status, making sure that the status is a value from 0 to 6.
    * @param stat int to be checked
    * @return boolean whether the stauts is valid
    */
   public static boolean validateGeneralStatus(int stat)
   {
      // Exactly 0 through 6 are accepted. For example, 7 or -1 return false.
      switch(stat)
      {
         case 0: return true; 
         case 1: return true; 
         case 2: return true; 
         case 3: return true; 
         case 4: return true; 
         case 5: return true; 
         case 6: return true; 
         default: return false;
      }
   }
   
   /**Return the general status of the StatusContainer.*/
   public int getGeneralStatus()
   {
      return m_genStat;
   }
   
   /**
    * Sets the detailed status for the StatusContainer.
    * @param detStat long holds detailed information concerning the health of the component associated with this StatusContainer
    */
   public void setDetailStatus(long detStat)
   {
      m_detStat = detStat;
   }
   
   /**Returns detailed status for the StatusContainer.*/
   public long getDetailStatus()
   {
      return m_detStat;
   }

   /** 
    * Sets the status messages for the StatusContainer.
    * @param msg String array messages
    */
   public void setMessage(String[] msg)
   {
      // Null is stored as an empty array, so getMessage never returns null.
      if(msg == null) m_msg = new String[0];
      else m_msg = msg;
   }
   
   /**
    * Returns a String array of messages about the StatusContainer.
    * @return String array of messages
    */
   public String[] getMessage()
   {
      if(m_msg == null) return new String[0];
      else return m_msg;
   }
   
   /**
    * Adds another StatusContainer as a child of this StatusContainer.
    * @param name String
    * @param container StatusContainer
    */
   public void addChildContainer(String name, StatusContainer container)
   {
      if(name == null)
         throw new IllegalArgumentException("Null Container name");
      if(container == null)
         throw new IllegalArgumentException("Null container");

      // Adding under an existing name replaces that child.
      childContainers.put(name, container);
   }
   
   /**
    * Gets the names of all child containers of this status container.
    * @return Set of child container names
    */
   public Set getContainerNames()
   {
      // The key set is a live view of the map, so removing a name through it also removes that
      // child.
      return childContainers.keySet();
   }
   
   /**
    * Gets a specific child container for a given name.
    * @param name
    */
   public StatusContainer getChildContainer(String name)
   {
      // An unknown name returns null.
      return (StatusContainer)childContainers.get(name);
   }
}
