package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.tlx.TLXInitializer;

/**
 * Thin warapper around native statistics functions
 */
public final class Statistics {

   // Load the TLX library if necessary.
   static {
      // A failed initialization is printed and swallowed, so the class still loads.
      try {
         TLXInitializer.initialize();
      } catch ( TLException e ) {
         e.printStackTrace();
      }
   }

   private Statistics() {}

   public native static long getDocumentCount( long tlxQueryState, boolean excludeDeleted )
            throws TLException;
}
