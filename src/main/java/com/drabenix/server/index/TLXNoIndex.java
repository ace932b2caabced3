/*
 * Represents a node with no index: isIndexed always returns false, create only records an
 * unindexed state with type NONE through updateIndex, and recreateIndexForCopyCollection does
 * nothing.
 */
package com.drabenix.server.index;

import com.drabenix.error.tlx.IndexException;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.names.Id;
import com.drabenix.util.xml.QName;

public class TLXNoIndex extends AbstractTLXIndex
{
      public boolean isIndexed()
      {
          return false;
      }
    
      public TLXNoIndex(Id collectionId, TLXNodeDefinition nodeDefinition)
      {
          super(collectionId, nodeDefinition, false, false, false);        
      }
      
      /**
       * Ignores isCreate and tlxIndexScheme, so creating and dropping both store the same
       * unindexed state.
       */
      protected void updateIndex(boolean isCreate, IndexTypeType indexScheme, String tlxIndexScheme)
        throws IndexException
      {
          setIndexed(false);
          setIndexType(indexScheme);
      }
      
      public void create(QName indexName) throws IndexException
      {
          create(indexName, false);
      }
    
      public void recreateIndexForCopyCollection()
        throws IndexException
      {
          // do nothing
      }
      
      public void create(QName indexName, boolean replaceIfExists) throws IndexException
      {
          updateIndex(false, IndexTypeType.NONE, null);
      }
      
      /**
       * Records the NONE state first, so validateExistentIndexBeforeDrop sees the updated state.
       */
      public void drop() throws IndexException
      {
          updateIndex(false, IndexTypeType.NONE, null);
          validateExistentIndexBeforeDrop();
      }
    
}
