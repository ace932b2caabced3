/*
 * Callbacks that the events' notify methods invoke, with one for each kind of document, object
 * document, properties or collection change.
 */
package com.drabenix.server.datasources.event;

public interface CollectionEventListener {
   void onDocumentCreated(DocumentCreatedEvent e);
   void onDocumentModified(DocumentModifiedEvent e);
   void onDocumentDeleted(DocumentDeletedEvent e);
   void onObjectDocumentCreated(final ObjectDocumentCreatedEvent e);
   void onObjectDocumentModified(final ObjectDocumentModifiedEvent e);
   void onObjectDocumentDeleted(final ObjectDocumentDeletedEvent e);
   void onDocumentPropertiesModified(DocumentModifiedEvent e);
   void onCollectionCleared(CollectionClearedEvent e);
   void onCollectionDeleted(CollectionDeletedEvent e);
}
