/*
 * Decides whether a new session may be created by re-reading the session settings each time it is
 * asked. isNewSessionAllowed calls reload only while the server reports ready, copies the flag
 * that reload may set, and then always resets that flag to true. reload walks the configuration
 * tree from root to configurable to instance by id and stops quietly at any missing level. On the
 * way it also pushes maxCapacity to the user session list. The synchronized caller keeps each
 * reload, read and reset together.
 */
package com.drabenix.server.session;

import com.drabenix.error.server.SessionException;
import com.drabenix.server.Server;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.Home;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Verifies that a new session is allowed to be created based on the
 * current configuration.
 *
 */
public class SessionVerifier
{
   // ==============================================
   // Property constants.
   // ==============================================
   private static final String UNLIMITED   = "UNLIMITED";
   private static final String ROOT_ID     = "ServerConfiguration";
   private static final String CONFIG_ID   = "Globals";
   private static final String INSTANCE_ID = "Session";
   private static final String PROP_MAX_CAPACITY       = "maxCapacity";
   private static final String PROP_NEW_SESSION_ALLOWED = "allowNewSessions";

   private static final SessionVerifier INSTANCE = new SessionVerifier();
   
   /**
    * Starts true, and only reload sets it to false. The reset after every check means a later
    * reload without allowNewSessions counts as allowed.
    */
   private boolean m_isNewSessionAllowed = true;

/**
=============================================================
CONSTRUCTOR(S)
=============================================================
*/
   private SessionVerifier()
   {}

   
   /**
    * Factory method for instances of this class.
    */
    public static SessionVerifier getInstance()
    {
       return INSTANCE;
    }
    
/**
=============================================================
public METHODS
=============================================================
*/
    public synchronized boolean isNewSessionAllowed() throws SessionException
    {
       // Stays true when the server is not ready, so new sessions are not refused during startup.
       boolean isNewSessionAllowed = true;
       try
       {
          // if the server is ready...
          if( Server.getInstance().isServerReady() )
          {
             // reload the configuration so we get the latest values.
             reload();
             
             // Copied here because the finally block below resets the field before the method
             // returns.
             isNewSessionAllowed = m_isNewSessionAllowed;
          }
       }
       finally
       {
          // always reset the allow new session attribute
          m_isNewSessionAllowed = true;
       }

       return isNewSessionAllowed;
    }
     
/**
=============================================================
private METHODS
=============================================================
*/
   private void reload() 
   {
      Instance           instanceDO    = null;
      Root               rootDO        = null;
      Configurable       configDO      = null;
      Root[]             rootDOs       = null;
      Property[]         propertyDOs   = null;
      Configurable[]     configDOs     = null;
      ConfigurationSettings configMasterList    = null;
      
      Context ctx = Home.getInitialContext();

      try
      {
         configMasterList = 
            (ConfigurationSettings) ctx.lookup( 
                                                            "configuration-master-list");
      }
      catch( NamingException ne )
      {
         TraceLogMessage.error( "Failed to lookup configuration master list.", ne );

         // A failed lookup is logged and skipped, leaving the flag true, so sessions stay allowed
         // and the capacity is unchanged.
         return;
      }
      
      rootDOs = configMasterList.getRoot();

      // find the root configuration node according to the root id string...
      for( int i=0; i<rootDOs.length; i++ )
      {
         // The first root with a matching id wins, and any later duplicates are ignored.
         if( ROOT_ID.equals( rootDOs[i].getId() ) )
         {
            rootDO = rootDOs[i];
            break;
         }
      }

      if( rootDO == null )
         return;
      
      // find the configuration node according to the config id string...
      configDOs = rootDO.getConfigurable();
      
      for( int j=0; j<configDOs.length; j++ )
      {
         if( CONFIG_ID.equals( configDOs[j].getId() ) )
         {
            configDO = configDOs[j];
            break;
         }
      }
      
      if( configDO == null )
         return;
      
      // find the instance node according to the instance id string...
      Instance[] instanceDOs = configDO.getInstance();
      
      for( int k=0; k<instanceDOs.length; k++ )
      {
         if( INSTANCE_ID.equals( instanceDOs[k].getId() ) )
         {
            instanceDO = instanceDOs[k];
            break;
         }
      }
      
      if( instanceDO == null )
         return;
      
      propertyDOs = instanceDO.getProperty();
      
      // Properties are applied in array order, so if a name appears twice the last value wins.
      // Capacity is applied whatever the allow flag says.
      for( int l=0; l<propertyDOs.length; l++ )
      {
         if( PROP_MAX_CAPACITY.equals( propertyDOs[l].getName() ) )
         {
            int maxCapacity;
            // Matched ignoring case, so "unlimited" and "UNLIMITED" both lift the cap to
            // Integer.MAX_VALUE.
            if( UNLIMITED.equalsIgnoreCase( propertyDOs[l].getValue() ) )
            {
               maxCapacity = Integer.MAX_VALUE;
            }
            else
            {
               // A non-numeric value throws NumberFormatException, which leaves
               // isNewSessionAllowed after its finally block resets the flag.
               maxCapacity = Integer.parseInt( propertyDOs[l].getValue() );
            }

            ActiveUserSessionList.getUserListInstance()
                              .setMaximumNumberOfSessions( maxCapacity );
         }
         else if( PROP_NEW_SESSION_ALLOWED.equals( propertyDOs[l].getName() ) )
         {
            // Boolean parsing gives true only for "true" in any case, so any other text, such as
            // "yes", blocks new sessions.
            m_isNewSessionAllowed = ( new Boolean( propertyDOs[l].getValue() ) ).booleanValue();
         }
      }
   }
   
}
