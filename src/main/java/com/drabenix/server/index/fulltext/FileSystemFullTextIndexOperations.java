package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;

/**
 * An implementation of the FullTextIndex methods that are file system specific.
 */
public class FileSystemFullTextIndexOperations implements FullTextIndexOperations {

    /** Singleton instance of this class */
    private static FullTextIndexOperations INSTANCE = new FileSystemFullTextIndexOperations();

    /**
     * Class is not intended to be instantiated.
     */
    private FileSystemFullTextIndexOperations() {
        // do nothing
    }

    /**
     * Get an instance of this class.
     */
    public static FullTextIndexOperations getInstance() {
        // One shared instance serves every caller. It holds no state, and both index operations
        // below do nothing for the file system.
        return INSTANCE;
    }

    /**
     * @see FullTextIndexOperations#deleteFullTextIndex(InternalEntryId, boolean)
     */
    public void deleteFullTextIndex(InternalEntryId collection, boolean inMemory) throws TLException {
    // do nothing
    }

    /**
     * @see FullTextIndexOperations#createFullTextIndex(InternalEntryId, boolean)
     */
    public void createFullTextIndex(final InternalEntryId collection, final boolean inMemory) throws TLException {
    // do nothing
    }

}
