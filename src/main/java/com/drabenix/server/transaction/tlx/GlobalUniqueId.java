package com.drabenix.server.transaction.tlx;

import java.util.Arrays;

/**
 * GlobalUniqueId class
 * Used as key in the hashamp so when the hashmap is cleaned up a simple equality check is performed
 */
class GlobalUniqueId {
   private byte[] m_uniqueIdByteA;
   public GlobalUniqueId(byte[] id) {
      m_uniqueIdByteA=id;
   }
   public boolean equals(Object obj) {
      boolean suc=false; 
      try {
         // Equal when the byte contents match, so a new wrapper around another array with the same
         // bytes finds the map entry.
         suc=Arrays.equals(m_uniqueIdByteA, ((GlobalUniqueId)obj).m_uniqueIdByteA);
      }
      catch (ClassCastException e) {
         suc=false;
      }
      return suc;
   }
   public int hashCode() {
      // just a low cost hash code take the first octet
      return m_uniqueIdByteA[0];
   }
}
