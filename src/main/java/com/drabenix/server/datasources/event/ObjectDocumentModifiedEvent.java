package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class ObjectDocumentModifiedEvent extends AbstractCollectionEvent {
   
   /**
    * Creates a new <code>ObjectDocumentModifiedEvent</code> instance.
    * @param uri the URI of the document that was updated
    */
   public ObjectDocumentModifiedEvent(CharArrayReference uri) {
       // The URI is stored without normalization. notify dispatches to onObjectDocumentModified.
       super(OBJECT_DOCUMENT_MODIFIED, uri);
   }

  public void notify(CollectionEventListener listener) {
     listener.onObjectDocumentModified(this);
  }

}
