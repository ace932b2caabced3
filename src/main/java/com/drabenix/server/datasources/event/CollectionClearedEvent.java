package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

/**
 * The URI is stored as given, without slash normalization. notify dispatches to
 * onCollectionCleared.
 */
public class CollectionClearedEvent extends AbstractCollectionEvent {
      
   /**
    * Creates a new <code>CollectionClearedEvent</code> instance.
    * @param uri the URI of the collection that was cleared
    */
   public CollectionClearedEvent(CharArrayReference uri) {
      super(COLLECTION_CLEARED, uri);
   }

   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
      listener.onCollectionCleared(this);
   }
}
