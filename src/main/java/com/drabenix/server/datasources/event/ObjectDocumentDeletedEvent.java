package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class ObjectDocumentDeletedEvent extends AbstractCollectionEvent {
   
  /**
   * Creates a new <code>ObjectDocumentDeletedEvent</code> instance.
   * @param uri the URI of the document that was deleted
   */
  public ObjectDocumentDeletedEvent(CharArrayReference uri) {
     // The URI is stored without normalization. notify dispatches to onObjectDocumentDeleted.
     super(OBJECT_DOCUMENT_DELTED, uri);
  }

  public void notify(CollectionEventListener listener) {
     listener.onObjectDocumentDeleted(this);
  }
}
