package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;

public class NativeFullTextIndexing implements FullTextIndexing
{

    /** Singleton instance of the NativeFullTextIndexing. */
    private static final NativeFullTextIndexing INSTANCE;

    static {
        INSTANCE = new NativeFullTextIndexing ();
    }

    /** Singleton constructor. */
    private NativeFullTextIndexing ()
    {
        super ();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.engine.FullTextIndexing#delete(com.drabenix.server.entryid.InternalEntryId, com.drabenix.server.engine.FullTextIndexing.Option[])
     */
    public boolean delete (InternalEntryId id, Option... options) throws TLException
    {
        TLXAccount account = null;
        boolean inMemory = false;

        // A null options array means no options. IN_MEMORY anywhere in the array sets the flag,
        // and repeating it changes nothing.
        if (options != null)
        {
            for (Option o : options)
            {
                if (o == Option.IN_MEMORY)
                {
                    inMemory = true;
                }
            }
        }

        try
        {
            // acquire a TLXAccount from the ResourceManager
            account = TLXResourceManager.getInstance ().acquireTLXAccount (id);

            // get a new TLXCollectionOps
            new TLXCollectionOperations ();

            // delete the index(es) from TLX
            TLXCollectionOperations.deleteFullTextIndex (account, id.getCollectionId ().getId (), inMemory);
        }
        finally
        {
            // The account is released only if it was acquired. If acquireTLXAccount throws,
            // account is still null and nothing is released.
            if (account != null)
            {
                // release the account to the ResourceManager
                TLXResourceManager.getInstance ().releaseTLXAccount (account);
            }
        }

        // Always true; failures reach the caller as TLException instead.
        return true;
    }

    /**
     * Obtain the singleton instance of the NativeFullTextIndexing.
     * 
     * @return The singleton instance of the NativeFullTextIndexing.
     */
    public static NativeFullTextIndexing getInstance ()
    {
        return INSTANCE;
    }

}
