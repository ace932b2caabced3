package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

/**
 * The URI is stored as given, without slash normalization. notify dispatches to
 * onCollectionDeleted.
 */
public class CollectionDeletedEvent extends AbstractCollectionEvent {
      
   /**
    * Creates a new <code>CollectionDeletedEvent</code> instance.
    * @param uri the URI of the deleted collection
    */
   public CollectionDeletedEvent(CharArrayReference uri) {
      super(COLLECTION_DELETED, uri);
   }

   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
      listener.onCollectionDeleted(this);
   }
}
