package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class ObjectDocumentCreatedEvent extends AbstractCollectionEvent {
   
   /**
    * Creates a new <code>ObjectDocumentCreatedEvent</code> instance.
    * @param uri the URI of the document that was created
    */
   public ObjectDocumentCreatedEvent(CharArrayReference uri) {
       // Unlike DocumentCreatedEvent, the URI is stored as given, without backslash normalization.
       super(OBJECT_DOCUMENT_CREATED, uri);
   }

   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
        listener.onObjectDocumentCreated(this);
   }
}
