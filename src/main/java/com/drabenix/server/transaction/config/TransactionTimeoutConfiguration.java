package com.drabenix.server.transaction.config;

import com.drabenix.error.TLException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;

import java.util.Enumeration;

/**
 * Holds the transaction timeout interval.
 */
public class TransactionTimeoutConfiguration extends TimeoutConfiguration

{
   private static final TransactionTimeoutConfiguration INSTANCE = new TransactionTimeoutConfiguration();

   private int m_transactionTimeout = -1;

   /**
    * Constructs an instance of the transaction timeout config object.
    */
   private TransactionTimeoutConfiguration()
   {
      super();
   }

   /**
    * Returns the single instance of <code>TransactionTimeoutConfiguration</code>.
    */
   public static TransactionTimeoutConfiguration getInstance()
   {
      return INSTANCE;
   }

   /**
    * Return the transaction timeout setting. Returns -1 if the timeout is
    * unlimited or not yet read, else the configured setting value.
    * @return the timeout setting
    */
   public int getTransactionTimeout()
   {
      return m_transactionTimeout;
   }

   /**
    * <p>Called whenever the transaction timeout configuration setting has been updated.</p>
    * <p>
    * Reads the transaction timeout setting; falls back to the session timeout
    * when the configuration is missing or cannot be read.
    * </p>
    *
    * @throws TLException declared by the base class.
    */
   public void updateNotify() throws TLException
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
               Property prop = (Property)(props.nextElement());
               if (PROP_TRANSACTION.equals(prop.getName()))
               {
                  if (UNLIMITED.equalsIgnoreCase(prop.getValue()))
                  {
                     m_transactionTimeout = -1;
                  }
                  else
                  {
                     // A non-numeric value throws NumberFormatException, which is not a
                     // TLException, so it escapes this method.
                     long progTO = Long.parseLong(prop.getValue());
                     // -1 and values beyond int range both mean unlimited; for example 3000000000
                     // becomes -1. Other negative values are kept as they are.
                     if (progTO == -1 || progTO > Integer.MAX_VALUE)
                     {
                         m_transactionTimeout = -1;
                     }
                     else
                     {
                         m_transactionTimeout = (int)progTO;                        
                     }
                  }
               }
               // Logged once for every property of the instance, not only for the Transaction one.
               TraceLogMessage.info("Transaction timeout is set for: " + m_transactionTimeout + " milliseconds.");
            }
         }
         else
         {
            // Without a Timeout instance, the session timeout is used.
            m_transactionTimeout = getSessionTimeout();
            setDirty(false);
         }
      }
      catch (TLException e)
      {
         // The dirty flag stays set on this path, because super.updateNotify set it and nothing
         // clears it.
         m_transactionTimeout = getSessionTimeout();
         TraceLogMessage.error("Error on getting transaction timeout value from the configuration file. Using the default value: "
         + m_transactionTimeout, e);
      }
   }

   /**
    * This operation is not supported.
    */
   public int getUpdateTimeout()
   {
      throw new UnsupportedOperationException(
         "TransactionTimeoutConfiguration.getUpdateTimeout(): is not supported");
   }
}
