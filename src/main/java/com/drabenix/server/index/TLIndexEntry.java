/*
 * Holds one index's node path, status text and type text for listing; status and type are kept as
 * given, while the full path and namespace queries are delegated to the wrapped TLXIndexNodePath
 * each time they are called.
 */
package com.drabenix.server.index;

import com.drabenix.server.customfunction.tlx.TLXIndexNodePath;

import java.util.Iterator;

public final class TLIndexEntry 
 { 
     public TLIndexEntry(TLXIndexNodePath path, 
                         String indexStatusAsString, 
                         String indexTypeAsString)
     {
         m_status = indexStatusAsString;
         m_type = indexTypeAsString;
         m_path = path;
     }
     
     /**
      * @return Returns the full path.
      */
     public String getPath()
     {
         // The path string is not cached: each call asks the path object again, so a null path
         // given to the constructor fails only here or in the namespace methods.
         return m_path.getFullPath();
     }
     
     /**
      * @return Returns the status.
      */
     public String getStatus()
     {
         return m_status;
     }
     
     /**
      * @return Returns the type.
      */
     public String getType()
     {
         return m_type;
     }
     
     public boolean hasNamespaces() {
         return m_path.hasNamespaces();
     }
     
     /**
      * Callers such as TLIndexEntryHandler check hasNamespaces first and cast each element to
      * TLXIndexNodePath.Namespace.
      */
     public Iterator getNamespacesIterator() {
         return m_path.getNamespacesIterator();
     }

     private TLXIndexNodePath m_path;
     private final String m_status;
     private final String m_type;
 }
