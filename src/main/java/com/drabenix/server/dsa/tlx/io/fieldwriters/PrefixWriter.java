package com.drabenix.server.dsa.tlx.io.fieldwriters;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.CharArrayReference;

/**
 * Implementations get every prefix through addPrefixEntry and then one setComplete call. After
 * that, the returned selector, not the prefix text, identifies the prefix.
 */
public interface PrefixWriter
{
   /**
    * Adds prefix to set of prefixes. Prefixes can come in any order
    * and do not necessarily preserve correlation with xmlns attribute
    * names at the element level.
    * @param prefix
    * @return prefix selector associated with given prefix.
    */
   int addPrefixEntry(CharArrayReference prefix)
      throws TLIOException, TLException;

   /**
    * Called when no more prefixes will be added.
    */
   void setComplete() throws TLException;

}
