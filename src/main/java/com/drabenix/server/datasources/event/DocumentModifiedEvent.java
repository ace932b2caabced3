package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class DocumentModifiedEvent extends AbstractCollectionEvent {
   
   /**
    * Creates a new <code>DocumentModifiedEvent</code> instance.
    * @param uri the URI of the document that was updated
    */
   public DocumentModifiedEvent(CharArrayReference uri) {
      // Backslashes in the URI become forward slashes. notify dispatches to onDocumentModified.
      super(DOCUMENT_MODIFIED, uri, true);
   }
   
   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
      listener.onDocumentModified(this);
   }
}
