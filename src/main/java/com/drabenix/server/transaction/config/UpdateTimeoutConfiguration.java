package com.drabenix.server.transaction.config;

import com.drabenix.error.TLException;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;

import java.util.Enumeration;

/**
 * Holds the update, Java lock and administrative action timeout intervals.
 */
public class UpdateTimeoutConfiguration extends TimeoutConfiguration
{
   static int ADMIN_ADDITIONAL_TIMEOUT = 20 * 1000;
   private static final UpdateTimeoutConfiguration INSTANCE = new UpdateTimeoutConfiguration();

   private int m_updateTimeout;
   private int m_javaLockTimeout;
   private int m_administrativeTimeout;

   /**
    * Constructs an instance of the update timeout config object.
    */
   private UpdateTimeoutConfiguration()
   {
      super();
      setDefaultTimeouts();
   }

   /**
    * Returns the single instance of <code>UpdateTimeoutConfiguration</code>.
    */
   public static UpdateTimeoutConfiguration getInstance()
   {
      return INSTANCE;
   }

   /**
    * Always throw the operation not supported exception.
    * UpdateTimeoutConfiguration does not support this
    * operation.
    *
    * @throws UnsupportedOperationException operation not supported 
    */
   public int getTransactionTimeout()
   {
      throw new UnsupportedOperationException(
         "UpdateTimeoutConfiguration.getTransactionTimeout(): is not supported");
   }

   /**
    * Return the update timeout setting. Returns default setting if timeout
    * value not read from configuration properties, else adjusted setting
    * value otherwise.
    * @return the timeout setting
    */
   public int getUpdateTimeout()
   {
      return m_updateTimeout;
   }

   /**
    * Returns the special timeout value to be used only for administrative actions.
    * @return timeout value
    */
   public int getAdministrativeActionTimeout()
   {
      return m_administrativeTimeout;
   }

   /**
    *
    * @return Java lock timeout value.
    */
   public int getJavaLockTimeout()
   {
      return m_javaLockTimeout;
   }

   /**
    * <p>Called whenever the update timeout configuration setting has been updated.</p>
    * <p>
    * Reads the update timeout setting and adjusts the timeout
    * values accordingly.
    * </p>
    *
    * @throws TLException declared by the base class.
    */
   public synchronized void updateNotify() throws TLException
   {
      super.updateNotify();
      try
      {
         Instance instance = getConfigurableInstance();
         if (instance != null)
         {
            setDirty(false);
            Enumeration props = instance.enumerateProperty();
            while (props.hasMoreElements())
            {
               Property prop = (Property)props.nextElement();
               if (PROP_UPDATE.equals(prop.getName()))
               {
                  if (UNLIMITED.equalsIgnoreCase(prop.getValue()))
                  {
                     // Integer.MAX_VALUE is later capped to the session timeout by
                     // adjustingTimeout.
                     m_updateTimeout = Integer.MAX_VALUE;
                  }
                  else
                  {
                     settingTimeout(Long.parseLong(prop.getValue()));
                  }
                  // Lock and administrative timeouts are recomputed only when an Update property
                  // is present.
                  adjustingTimeout();
               }
            }
         }
         else
         {
            setDefaultTimeouts();
            setDirty(false);
         }
      }
      catch (TLException e)
      {
         // All three timeouts return to their defaults, and the dirty flag stays set.
         setDefaultTimeouts();
      }
   }

   private void setDefaultTimeouts()
   {
      m_updateTimeout = 6 * 1000;
      // Defaults: update 6000, lock 6000 + 3000 = 9000, administrative 9000 + 20000 = 29000.
      m_javaLockTimeout = m_updateTimeout + (m_updateTimeout / 2);
      m_administrativeTimeout = m_javaLockTimeout + ADMIN_ADDITIONAL_TIMEOUT;
   }

   private void settingTimeout(long newTimeoutValue)
   {
      // Values above int range are clamped to Integer.MAX_VALUE; negative values are kept.
      if (newTimeoutValue > Integer.MAX_VALUE)
      {
         m_updateTimeout = Integer.MAX_VALUE;
      }
      else
      {
         m_updateTimeout = (int)newTimeoutValue;
      }
   }

   private void adjustingTimeout()
   {
      int sessionTimeout = getSessionTimeout();

      // All three timeouts are bounded by the session timeout. When update exceeds it, all three
      // equal the session timeout.
      if (m_updateTimeout > sessionTimeout)
      {
         m_updateTimeout = sessionTimeout;
         m_javaLockTimeout = m_updateTimeout;
         m_administrativeTimeout = m_javaLockTimeout;
      }
      else
      {
         // Example: update 6000 with session 30000 gives lock 9000 and administrative 29000. With
         // session 20000, lock stays 9000 and administrative falls back to 9000, not to the
         // session timeout.
         int lockTimeout = m_updateTimeout + (m_updateTimeout / 2);
         m_javaLockTimeout = (lockTimeout < sessionTimeout) ? lockTimeout
         : sessionTimeout;
         m_administrativeTimeout = ((m_javaLockTimeout + ADMIN_ADDITIONAL_TIMEOUT) < sessionTimeout)
         ? (m_javaLockTimeout + ADMIN_ADDITIONAL_TIMEOUT) : m_javaLockTimeout;
      }
   }
}
