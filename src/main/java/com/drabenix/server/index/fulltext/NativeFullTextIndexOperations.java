/*
 * Passes requests to create or delete a collection's full-text index on to native collection
 * operations through one shared instance. Each call gets a TLXAccount for the collection from the
 * resource manager and hands it, with the collection's id and the withDocuments flag, to a new
 * TLXCollectionOperations. The account is released in a finally block, so it is returned even when
 * the native call throws.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;

public class NativeFullTextIndexOperations implements FullTextIndexOperations
{
	private static FullTextIndexOperations INSTANCE = new NativeFullTextIndexOperations();
	
	private NativeFullTextIndexOperations()
    {
    	
    }
    
    public static FullTextIndexOperations getInstance()
    {
        return INSTANCE;
    }
    
    public void deleteFullTextIndex(InternalEntryId collectionId, boolean withDocuments)
    throws TLException
    {
        // Acquired before the try, so if acquiring fails there is nothing to release.
        TLXAccount account = TLXResourceManager.getInstance().acquireTLXAccount(collectionId);
        
        TLXCollectionOperations collectionOpers = new TLXCollectionOperations();
        
        try
        {
            collectionOpers.deleteFullTextIndex(account, collectionId.getCollectionId().getId(), withDocuments);    
        }
        finally
        {
            TLXResourceManager.getInstance().releaseTLXAccount(account);            
        }
    }
    
    
    public void createFullTextIndex(InternalEntryId collectionId, boolean withDocuments)
    throws TLException
    {
        TLXAccount account = TLXResourceManager.getInstance().acquireTLXAccount(collectionId);
        
        try
        {
            TLXCollectionOperations collectionOpers = new TLXCollectionOperations();

            collectionOpers.createFullTextIndex(account, collectionId.getCollectionId().getId(), withDocuments);          
        }
        finally
        {
            TLXResourceManager.getInstance().releaseTLXAccount(account);            
        }
    }
}
