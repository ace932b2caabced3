/*
 * Stream filter, shared through one static instance, that hides entries lying inside the adapter,
 * datasource and collection admin collections, judged by the name of each entry's parent
 * directory.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.streaming.filter.AbstractStreamFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class AdminStreamFilter extends AbstractStreamFilter {
   /**
    * Only the keys matter, because the lookup is containsKey and every value is TRUE.
    */
   private static Map<String, Boolean> RESTRICTED_COLS = new HashMap<String, Boolean>();
   
   static {
      RESTRICTED_COLS.put(CollectionId.ADAPTER_COLLECTION.getId(), Boolean.TRUE);
      RESTRICTED_COLS.put(CollectionId.DATASOURCE_COLLECTION.getId(), Boolean.TRUE);
      RESTRICTED_COLS.put(CollectionId.COLLECTION_COLLECTION.getId(), Boolean.TRUE);
   }
   
   /**
    * Shared instance of this filter.
    */
   protected static AdminStreamFilter ADMIN_STREAM_FILTER = new AdminStreamFilter();
   
   /**
    * Creates an <code>AdminStreamFilter</code> instance.
    * 
    */
   private AdminStreamFilter() { 
      super();
   }
   
   /**
    * Accepts files without an extension, and anything whose parent
    * is not one of the restricted admin collections.
    */
   public boolean accepts(CharArrayReference system, PropertyAccessor tlInfoset) throws TLException {

      // The system id is treated as a file system path.
      File file = new File(system.toString());
      
      // An entry is accepted if it is a non-directory with no dot in its name, or if its parent's
      // name is not a restricted id; for example, x.xml under the datasource collection is
      // rejected, while x in the same folder is accepted.
      return (!file.isDirectory() && 
             file.getName().indexOf('.') == -1) || 
             !RESTRICTED_COLS.containsKey(file.getParentFile().getName());
   }
}
