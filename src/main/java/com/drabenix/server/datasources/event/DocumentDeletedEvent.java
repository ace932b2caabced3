package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class DocumentDeletedEvent extends AbstractCollectionEvent {
   
   /**
    * Creates a new <code>DocumentDeletedEvent</code> instance.
    * @param uri the URI of the document that was deleted
    */
   public DocumentDeletedEvent(CharArrayReference uri) {
      // Backslashes in the URI become forward slashes. notify dispatches to onDocumentDeleted.
      super(DOCUMENT_DELETED, uri, true);
   }

   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
      listener.onDocumentDeleted(this);
   }
}
