package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;

/**
 * Meta-data field handler.
 */
public class MetaDataFieldHandler {

    /**
     * Writes a document's meta data.
     *
     * @param entry    the cache entry id
     * @param metaData the meta data
     * @throws TLException on error
     */
    public static void writeDocumentMetaData(InternalEntryId entry,
                                             MetaData metaData) throws TLException {
        // Static entry point that delegates to the metadata builder from the server context
        // factory. The server instance must exist.
        Server.getInstance().getContextFactory().getMetaDataBuilderInstance().writeDocumentMetaData(entry, metaData);
    }

    /**
     * Reads the document's meta data.
     *
     * @param entry the entry
     * @throws TLException on error
     */
    public static MetaData readDocumentMetaData(InternalEntryId entry)
            throws TLException {
        // Starts from an instance supplied by the engine, so the builder receives the engine's own
        // MetaData type.
        return readDocumentMetaData(MetaData.newInstance(), entry);
    }


    /**
     * Reads the document's meta data.
     *
     * @param entry the entry id
     * @throws TLException on error
     */
    public static MetaData readDocumentMetaData(MetaData metaData, InternalEntryId entry)
            throws TLException {
        return Server.getInstance().getContextFactory().getMetaDataBuilderInstance().readDocumentMetaData(metaData, entry);
    }
}
