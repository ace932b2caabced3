/*
 * Walks each database's child collections at startup, opening and immediately releasing a storage
 * file handle for each one. The class is a singleton, but the work lives in the static execute
 * method, so no instance is needed to run it.
 */
package com.drabenix.server.caches.inmemory;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

public class CacheOnStartup {
   private static CacheOnStartup INSTANCE = new CacheOnStartup();
   
   private CacheOnStartup() {}
   
   public static CacheOnStartup getInstance() {
      return INSTANCE;
   }
   
   public static void execute() throws TLException {
      Id[] dbIds = CollectionInstanceFactory.getCollection(CollectionId.DATABASE_COLLECTION).getChildren();

      // One entry id is reused for the whole walk; only its database id is reset per database,
      // before any account is acquired for that database's collections.
      InternalEntryId eid = new InternalEntryId();
      TLXAccount txAcct = null;
      JFile jfile = null;
      for (int i=0; i < dbIds.length;i++) {
         List<CollectionId> docIds = DatabaseInstanceFactory.getDatabase(new DatabaseId(dbIds[i].getId())).retrieveChildrenCollectionId(ServerRuntime.getInstance());
         int size = docIds.size();
         eid.setDatabaseId(new DatabaseId(dbIds[i].getId()));
         for (int j=0; j < size; j++) {
           txAcct = null;
           jfile = null;
           try {
              txAcct =  TLXResourceManager.getInstance().acquireTLXAccount(eid);
              jfile = new JFile(txAcct, docIds.get(j).getId());
           } finally {
              if (jfile != null) {
                 jfile.release();
              }
              if (txAcct != null) {
                 txAcct.release();
              }
           }
         }
      }
      
   }
}
