package com.drabenix.server.transaction.common;

import com.drabenix.server.transaction.status.BaseStatus;

import java.util.Map;

import javax.transaction.Synchronization;

/**
 *         <p/>
 *         Implements the synchronization interface, provides undo transaction rollback functionality.
 *         The class is supposed for enclosing classes to make possible common undo operations in a 
 *         uniform way.
 *         Using this class enclosing classes provide information about the map structure/Map object and 
 *         object that has been modified. This class can be used only for structural modifications.
 *         On the enclosing class setting up the rollback is done with creating an instance of this class and 
 *         passing it to the transaction registry. On the transaction rollback internal undo processing will
 *         be executed.  
 */
public class StructuralUndoOnTransactionRollback implements Synchronization
{
   //add does modify add operation performed on the map instance
   public static final int DO_ADD = 1;
   //remove does modify remove operation performed on the map instance
   public static final int DO_REMOVE = 2;

   //instance of Map which operations are undone in this Synchronization
   private final Map m_map;

   private final RollbackEntry m_rollbackEntry;


   /**
    * Creates an instance of this class.
    *
    * @param map   Map instance on which the organization should be done.
    * @param operation which type of organization should be done
    * @param key   key
    * @param value updated value
    */
   public StructuralUndoOnTransactionRollback(Map map, int operation, Object key, Object value)
   {
      m_map = map;

      m_rollbackEntry = new RollbackEntry(operation, key, value);
   }

   /**
    * Provides undo transaction rollback actions.
    *
    * @param statusCode the status code indicating the outcome of the completed transaction
    */
   public void afterCompletion(int statusCode)
   {
      // Only a rolled-back outcome triggers the undo; any other status leaves the map as it is.
      if (BaseStatus.STATUS_ROLLEDBACK.getStatusCode() == statusCode)
      {
         m_rollbackEntry.undo();
      }
   }

   /**
    * Implement this method is not required
    */
   public void beforeCompletion()
   {
      // not implemented;
   }

   class RollbackEntry
   {
      int m_doOperation;
      Object m_key;
      Object m_value;

      RollbackEntry(int operation, Object key, Object value)
      {
         m_doOperation = operation;
         m_key = key;
         m_value = value;
      }

      void undo()
      {
         // An operation code other than DO_ADD or DO_REMOVE makes the undo do nothing.
         switch (m_doOperation)
         {
            // An add is undone by removing the key; if the add had replaced an earlier value, that
            // value is not restored.
            case DO_ADD :
               {
                  Object rv = m_map.remove(m_key);
                  // The assertion fires only when assertions are enabled; otherwise a missing key
                  // is ignored.
                  assert (rv != null) : "Warning value associated with key not found.";
                  break;
               }
            // A remove is undone by putting the saved value back under its key.
            case DO_REMOVE :
               {
                  m_map.put(m_key, m_value);
                  break;
               }
         }
      }
   }
}
