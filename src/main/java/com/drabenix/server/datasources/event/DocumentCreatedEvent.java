package com.drabenix.server.datasources.event;

import com.drabenix.util.CharArrayReference;

public class DocumentCreatedEvent extends AbstractCollectionEvent {
   
   private boolean m_isParent;
   
   /**
    * Creates a new <code>DocumentCreatedEvent</code> instance.
    * @param uri the URI of the document that was created
    */
   public DocumentCreatedEvent(CharArrayReference uri) {
      // Backslashes in the URI become forward slashes. isParent defaults to false.
      super(DOCUMENT_CREATED, uri, true);
      m_isParent = false;
   }

   /**
    * Creates a new <code>DocumentCreatedEvent</code> instance.
    * @param uri the URI of the document that was created
    * @param isParent indicate if the entity is a parent
    */
   public DocumentCreatedEvent(CharArrayReference uri, boolean isParent) {
       super(DOCUMENT_CREATED, uri, true);
       m_isParent = isParent;
    }
   
   /**
    * @see com.drabenix.server.datasources.event.CollectionEvent#notify
    */
   public void notify(CollectionEventListener listener) {
      listener.onDocumentCreated(this);
   }
   
   public boolean isParent() { 
      return m_isParent; 
   }
   
   /**
    * Events with the same type and URI but different isParent flags are not equal.
    */
   public boolean equals(Object o) {
      boolean equal = false;
      
      if (o instanceof DocumentCreatedEvent) {
         equal = super.equals(o) && 
                 m_isParent == ((DocumentCreatedEvent) o).m_isParent;
      }
      
      return equal;
   }
}
