package com.drabenix.server.session;

import com.drabenix.error.server.InvalidTimeoutException;
import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.scheduler.AbstractRecurringEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.event.EventContext;

/**
 * 1) This process extracts a list of session object instances from the
 * ActiveSessionList.
 * 2) It then checks to see if the session has been idle for a configurable
 * period of time and flags the session for termination.
 * 3) It then sleeps for a fixed period of time before running again.
 *
 */
public class SessionMonitor extends AbstractRecurringEvent
{
   // ==============================================
   // Property constants.
   // ==============================================
   private static final String PROPERTIES_BIND_NAME 
                                  = "ServerConfiguration.Globals.Session";
   /**
    * Key in the Properties object bound under PROPERTIES_BIND_NAME; its value is milliseconds or
    * "unlimited" in any case.
    */
   private static final String SESSION_MAX_IDLE_TIME_IN_MILLIS = "maxIdleTime";
   private static final String UNLIMITED_TIMEOUT = "unlimited";

   /**
    * Default of 1800000 ms, which is 30 minutes; it stays in effect if loading the properties
    * fails.
    */
   private static int          maxIdleTime = Integer.parseInt( "1800000" );

   /**
    * 2 * 60 * 1000 = 120000 ms, so the monitor runs every two minutes.
    */
   private static final int SLEEP_TIME = 2 * 60 * 1000;

   /**
    * Stays null until a load succeeds, and toString then returns null.
    */
   private static String desc;

   /**
    * Must stay declared after maxIdleTime. The constructor's load writes maxIdleTime, and a later
    * field initializer would reset it to the default.
    */
   private static final SessionMonitor 
                             SESSION_MONITOR = new SessionMonitor();


/**
 * True when the properties need to be reloaded.
 */
private boolean                              m_isDirty = true;


/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   private SessionMonitor()
   {
      super( "SessionMonitor", SLEEP_TIME );
      
      // m_isDirty is already true here, so the first load always reads the configuration.
      loadProperties();
   }
   
   

/**
=============================================================
OVERRIDES...
=============================================================
*/
   protected void doExecute()
   {
      // picks up a configuration change flagged by updateNotify
      loadProperties();

      // Admin sessions are processed first, then user sessions. Each list gets the current
      // threshold before it is asked for timeout candidates.
      ActiveUserSessionList asList = 
          ActiveAdminSessionList.getAdminListInstance();

      // update the minimum time to allow before timeout eligibility
      asList.
             setMinimumIdleTimeBeforeTimeout( maxIdleTime );

      // get the list of eligible admin sessions
      List list = 
      ActiveAdminSessionList.
                             getAdminListInstance().
                                                    getCandidatesForTimeout();

      // disconnect the eligible sessions
      terminateExpiredSessions( list );

      // get a reference to the active user session list.
      asList = ActiveUserSessionList.getUserListInstance();

      // update the minimum time to allow before timeout eligibility
      asList.setMinimumIdleTimeBeforeTimeout( maxIdleTime );

      // get the list of eligible user sessions
      list = ActiveUserSessionList.getUserListInstance()
                                                       .getCandidatesForTimeout();

      // disconnect the eligible sessions
      terminateExpiredSessions( list );
   }

   
   
/**
=============================================================
public PROPERTIES...
=============================================================
*/
   /**
    * Factory method for instances of this class.
    */
    public static SessionMonitor getInstance()
    {
       return SESSION_MONITOR;
    }



/**
=============================================================
public METHODS...
=============================================================
*/
   /**
    * Flags for the properties to be reloaded.
    */
   public synchronized void updateNotify()
   {
      // Only marks the flag; loadProperties reads it and clears it after a successful load.
      m_isDirty = true;
   }

   /**
    * Terminates all session's passed in the list as candidates for timeout.
    * @param allCandidates
    */
   private static void terminateExpiredSessions( List allCandidates )
   {
      // flag each eligible session for termination...
      Iterator itor = allCandidates.iterator();

      // Each failure is logged and the loop continues, so one failing session does not stop the
      // others being flagged.
      while( itor.hasNext() )
      {
         try
         {
            ( (Session) itor.next() ).flagForTermination();
         }
         catch( SessionException e )
         {
            TraceLogMessage.warn( e );
         }
      }
   }

   /**
    * Loads the properties that determine the max idle time.
    *
    */
   private synchronized void loadProperties()
   {
      if( m_isDirty )
      {
         try
         {
            EventContext ctx = Home.getInitialContext();
            Object obj = ctx.lookup( PROPERTIES_BIND_NAME );
            Properties props = (Properties) obj;
            String str = props.getProperty( SESSION_MAX_IDLE_TIME_IN_MILLIS ); 
  
            // A missing key yields null, which fails this test and makes Long.parseLong throw,
            // reported as an invalid timeout.
            if( UNLIMITED_TIMEOUT.equalsIgnoreCase( str ) )
            {
               maxIdleTime = Integer.MAX_VALUE;
            }
            else
            {
               try
               {
                  // Parsed as a long so that values beyond int range can be clamped instead of
                  // rejected.
                  long timeout = Long.parseLong( str );
                  
                  // since the monitor does an 'anything greater than or equal to'
                  // comparison, the lowest it can ever be is "1".
                  if( timeout < 1 )
                  {
                     InvalidTimeoutException ite = new InvalidTimeoutException();
                     
                     ite.setArguments( str );
                     
                     // Not a NumberFormatException, so it goes to the outer catch. maxIdleTime
                     // keeps its previous value and m_isDirty stays true.
                     throw ite;
                  }
                  
                  // the resource supports 'int's, 
                  // so we cant go any higher than this...
                  if( timeout >= Integer.MAX_VALUE )
                  {
                     // For example, "3000000000" becomes 2147483647.
                     maxIdleTime = Integer.MAX_VALUE;
                  }
                  else
                  {
                     // Here timeout is between 1 and Integer.MAX_VALUE - 1, so it fits in an int.
                     maxIdleTime = (int) timeout;
                  }
               }
               catch( NumberFormatException nfe )
               {
                  InvalidTimeoutException ite = new InvalidTimeoutException();
                  
                  ite.setArguments( str );
                  
                  throw ite;
               }
            }
            
            UnsyncStringBuffer strBuf = new UnsyncStringBuffer();
            
            strBuf
                    .append( "SessionMonitor[" )
                   .append( "  Max idle timeout: [" )
                                        .append( maxIdleTime )
                                        .append( ']' );
            
            desc = strBuf.toString();
            
            // Cleared only after a full success; after any error the flag stays set.
            m_isDirty = false;
         }
         catch( InvalidTimeoutException ite )
         {
            // Errors are logged rather than thrown, so construction and class initialization still
            // complete with the default timeout.
            TraceLogMessage.error( ite );
         }
         catch( NamingException ne )
         {
            TraceLogMessage.error( ne );
         }
      }
   }
   
   /**
    * Returns the session-timeout value specified in the server configuration file in
    * milliseconds.
    */
   public static int getSessionTimeout()
   {
      // Milliseconds; Integer.MAX_VALUE stands for an unlimited timeout.
      return maxIdleTime;
   }


   /**
=============================================================
OVERRIDES...
=============================================================
*/
@Override
public String toString()
{
   return desc;
}



}
