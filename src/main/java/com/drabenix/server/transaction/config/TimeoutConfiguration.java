/*
 * Base for the timeout settings. It finds the configuration instance with id Timeout by walking
 * the configuration master list bound in JNDI, from the ServerConfiguration root through the
 * Globals configurable, and caches that instance. Subclasses supply getTransactionTimeout and
 * getUpdateTimeout and read their own property from the instance. updateNotify clears the cache
 * and sets the dirty flag, so the next getConfigurableInstance call repeats the lookup. Subclasses
 * call it first and then clear the flag through setDirty once their values are read.
 */
package com.drabenix.server.transaction.config;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ConfigurationNotFoundException;
import com.drabenix.server.session.SessionMonitor;
import com.drabenix.util.Home;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Root;

import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Holds various timeout intervals.
 *
 * Subclasses extending TimeoutConfiguration provide the individual timeout intervals.
 */
public abstract class TimeoutConfiguration
{
   /**
    * Matched ignoring case by the subclasses, which map it to -1 or Integer.MAX_VALUE instead of
    * parsing a number.
    */
   protected static final String UNLIMITED = "UNLIMITED";
   /**
    * Ids matched exactly with equals at the three levels of getConfigurableInstance: first the
    * root, then the configurable, then the instance.
    */
   protected static final String ROOT_ID = "ServerConfiguration";
   protected static final String CONFIG_ID = "Globals";
   protected static final String INSTANCE_ID = "Timeout";

   /**
    * Names of the properties inside the Timeout instance that the subclasses read.
    */
   protected static final String PROP_TRANSACTION = "Transaction";
   protected static final String PROP_UPDATE = "Update";

   /**
    * Cached result of the lookup; it is null until a lookup succeeds and becomes null again after
    * updateNotify.
    */
   private Instance m_configurableInstance = null;
   /**
    * True from construction; this class only stores the flag, and subclasses decide when the
    * settings count as read.
    */
   private boolean m_isDirty = true;

   protected TimeoutConfiguration()
   {
      super();
   }

   public abstract int getTransactionTimeout();

   public abstract int getUpdateTimeout(); 


   /**
    * <p>Called whenever the timeout configuration setting has been updated.</p>
    * <p>
    * Discards the cached configuration instance and marks the settings dirty.
    * </p>
    *
    * @throws TLException declared for subclasses that re-read the configuration.
    */
   public void updateNotify() throws TLException
   {
      m_configurableInstance = null;
      m_isDirty = true;
   }

   /**
    * Returns the session timeout value.
    * @return session timeout value
    */
   protected static int getSessionTimeout()
   {
      return SessionMonitor.getSessionTimeout();
   }

   protected boolean isDirty()
   {
      return m_isDirty;
   }

   protected void setDirty(boolean dirty)
   {
      m_isDirty = dirty;
   }

   protected Instance getConfigurableInstance()
      throws TLException
   {
      // A failed search leaves the cache null, so the whole JNDI lookup runs again on every call
      // until an instance is found.
      if (m_configurableInstance == null)
      {
         Context jndiContext = Home.getInitialContext();
         ConfigurationSettings configurationList = null;
         try
         {
            configurationList =
            (ConfigurationSettings)jndiContext.lookup("configuration-master-list");
         }
         catch (NamingException e)
         {
            // Only a naming failure throws; a missing root, configurable or instance makes the
            // method return null instead.
            throw new ConfigurationNotFoundException(e);
         }

         Root root = null;
         Enumeration configurationEntries = configurationList.enumerateRoot();
         boolean foundRoot = false;
         // The !foundRoot test stops at the first root whose id matches, so any later root with
         // the same id is ignored. If none matches, root holds the last element but foundRoot
         // stays false, and the next level is skipped.
         while (configurationEntries.hasMoreElements() && !foundRoot)
         {
            root = (Root)configurationEntries.nextElement();
            foundRoot = (ROOT_ID.equals(root.getId()));
         }
         if (foundRoot)
         {
            Configurable configuration = null;
            boolean foundConfigurable = false;
            Enumeration configurableEntries = root.enumerateConfigurable();
            while (configurableEntries.hasMoreElements() && !foundConfigurable)
            {
               configuration = (Configurable)configurableEntries.nextElement();
               foundConfigurable = (CONFIG_ID.equals(configuration.getId()));
            }
            if (foundConfigurable)
            {
               Instance instance = null;
               boolean foundInstance = false;
               Enumeration instanceEntries = configuration.enumerateInstance();
               // Unlike the two levels above, the match is stored in the cache as soon as it is
               // found. A configurable without a Timeout instance leaves the method returning
               // null.
               while (instanceEntries.hasMoreElements() && !foundInstance)
               {
                  instance = (Instance)instanceEntries.nextElement();
                  if (TimeoutConfiguration.INSTANCE_ID.equals(instance.getId()))
                  {
                     m_configurableInstance = instance;
                     foundInstance = true;
                  }
               }
            }
         }
      }
      return m_configurableInstance;
   }
}
