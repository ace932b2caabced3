package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.InternalEntryId;

/** 
 * Implemented by services that have document and metaData persistence such
 * that when documents are read from DataSourceFile, the MetaDataBuilder
 * creates and initializes a corresponding MetaData before type-up; when
 * documents are flushed/written to a DataSourceFile, the MetaDataBuilder 
 * persists its underlying MetaData for later retrieval.
 * 
 */

public interface MetaDataBuilder
{
    /**
     * Reads the stored metadata of the entry into metaData and returns it.
     */
    public MetaData readDocumentMetaData(MetaData metaData, InternalEntryId entryId) throws TLException;

    /**
     * Persists metaData for the entry.
     */
    public void writeDocumentMetaData(InternalEntryId entryId, MetaData metaData) throws TLException;
}
