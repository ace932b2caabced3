/*
 * Factory that creates the jni account, file and field objects from entry ids or field numbers and
 * releases them again. The shared instance is reached through getInstance and can be swapped with
 * replaceImplementation. Each file acquires its own new account for its database, and
 * releaseTLXFile releases that account after the file, so a file should be paired with
 * releaseTLXFile rather than released by hand. Queries are released by deleting their object, with
 * failures rewrapped as TLXJException.
 */
package com.drabenix.server.database.storage.xds;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.JAccount;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXJException;
import com.drabenix.server.nodedefinitions.NodeDefinition;

/**
 * The Resource Manager acts as a factory for TLX accounts, files and fields
 * and releases them again.
 */
public class TLXResourceManager {
    private static TLXResourceManager sharedInstance = new TLXResourceManager();
    
    public static TLXResourceManager getInstance() {
        return sharedInstance;
    }
    
    /**
     * @no.rdta.testutil Test use
     */
    public static void replaceImplementation(TLXResourceManager testInstance){
        // Every later getInstance call returns the replacement until it is swapped again.
        sharedInstance = testInstance;
    }
    
    /**
     * @param id InternalEntryId
     * @return TLXAccount
     * @throws TLException
     */
    public TLXAccount acquireTLXAccount(InternalEntryId id) throws TLException {
        // Each call opens a new JAccount for the entry's database; nothing is pooled or cached
        // here.
        return new JAccount(id.getEntryIdOfDatabase());
    }
    
    public void releaseTLXAccount(TLXAccount tlxAccount) throws TLException {
        if (tlxAccount != null) {
            tlxAccount.release();
        }
    }
    
    /**
     * @param id InternalEntryId
     * @return TLXFile
     * @throws TLException
     */
    public TLXFile acquireTLXFile(InternalEntryId id) throws TLException {
        TLXAccount tlxAccount = acquireTLXAccount(id);
        // Stays false if the JFile constructor throws, so the finally block releases the account
        // that would otherwise stay open.
        boolean created = false;
        try {
            TLXFile tlxFile = new JFile(tlxAccount, id.getCollectionId().getId());
            created = true;
            return tlxFile;
        } finally {
            if (!created) {
                try {
                    // A release failure is dropped so the exception from creating the file is the
                    // one that propagates.
                    releaseTLXAccount(tlxAccount);
                } catch (TLException releaseException) {
                    // Keep the original failure from creating the file.
                }
            }
        }
    }
    
    public void releaseTLXFile(TLXFile tlxFile) throws TLException {
        if (tlxFile != null) {
            // The file is released before its parent account, and the account is read from the
            // file rather than tracked here.
            tlxFile.release();
            // When releasing the file we must also release the parent account
            TLXAccount tlxAccount = tlxFile.getParentAccount();
            releaseTLXAccount(tlxAccount);
        }
    }
    
    public void releaseTLXQuery(TLXQuery tlxQuery) throws TLException {
        if (tlxQuery != null) {
            try {
                tlxQuery.deleteObject();
            } catch (JXQueryException jxQueryException) {
                throw new TLXJException("Error releasing TLXQuery",
                                        jxQueryException);
            }
        }
    }

    /**
     * Same body as releaseTLXQuery.
     */
    public void releaseNonTransactionalTLXQuery(TLXQuery tlxQuery) throws TLException {
        if (tlxQuery != null) {
            try {
                tlxQuery.deleteObject();
            } catch (JXQueryException jxQueryException) {
                throw new TLXJException("Error releasing TLXQuery",
                                        jxQueryException);
            }
        }
    }
    
    public TLXField acquireTLXField(NodeDefinition nodeDefinition,
                                    int multivalueCoordinate) {
        return new TLXField(nodeDefinition, multivalueCoordinate);
    }

    public TLXField acquireTLXField(int fieldNumber) {
        return new TLXField(fieldNumber);
    }

    /**
     * Same result as constructing the field directly; a new instance is returned on each call.
     */
    public TLXField getTLXField(int fieldNumber, int multivalueCoordinate){
        return new TLXField(fieldNumber, multivalueCoordinate);
    }
        
}
