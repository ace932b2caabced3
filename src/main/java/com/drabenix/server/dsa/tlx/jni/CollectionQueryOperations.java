/*
 * Declares the collection operations the storage layer performs through native queries: creating
 * and deleting collections, correlatives, value indexes and full-text indexes on an account, and
 * clearing, listing, counting and membership checks on a TLXFile. Collection and index creation
 * and deletion report failure through their own checked exception types, while the correlative
 * methods use TLException.
 */
package com.drabenix.server.dsa.tlx.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public interface CollectionQueryOperations
{
   //marks using the default modulo provided by the server
   int USE_DEFAULT_MODULO = -1;

/**
 *
 * Support for Collection APIs
 *
 */
   String create(TLXAccount account, String collectionId, String pathAlias)
     throws CollectionCreateException;

    /**
     * Passing USE_DEFAULT_MODULO leaves the modulo to the server; in TLXCollectionOperations the
     * three-argument create is this call with that value.
     */
    String create(TLXAccount account, String collectionId, String pathAlias,
      int modulo)
        throws  CollectionCreateException;

   void delete(TLXAccount account, String collectionId)
     throws CollectionDeleteException;

   void createCorrelative(TLXAccount database, String collectionId,
        String correlativeValue) throws TLException;

   void deleteCorrelative(TLXAccount database, String collectionId,
        String correlativeValue) throws TLException;

   void createIndex(TLXAccount account, String collectionId,
      String index, int modulo, boolean uniqueness,
      boolean invertedIndex) throws CollectionIndexCreateException;

   void deleteIndex(TLXAccount account, String collectionId,
     String index) throws CollectionIndexDeleteException;

   void createFullTextIndex(TLXAccount account, String collectionId)
     throws CollectionIndexCreateException;

   void deleteFullTextIndex(TLXAccount account, String collectionId)
     throws CollectionIndexDeleteException;

/**
 *
 * Support for TLXFile APIs.
 *
 */
   void compress(TLXFile file);
   void setCompressThreshold(TLXFile file, long size);
   /**
    * The runtime is passed so the implementation can place its query on the runtime's execution
    * stack while it steps through the file.
    */
   void clear(QueryRuntime runtime, TLXFile file) throws NativeQueryException;
   boolean isDocumentPresent(TLXFile file, Id id) throws TLException;
   Id[] getChildren(TLXFile file, InternalEntryId id) throws NativeQueryException;
   long count(TLXFile file, boolean includeDeleted) throws TLException;
}
