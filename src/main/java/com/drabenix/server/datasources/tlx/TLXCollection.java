/*
 * Carries out collection operations on the tlx storage layer by borrowing a resource from the
 * TLXResourceManager singleton, delegating to TLXCollectionOperations and handing the resource
 * back. Document operations (clear, presence check, count) borrow a TLXFile keyed by the
 * collection's entry id, while index, correlative and delete operations borrow a TLXAccount keyed
 * by the database's entry id. Every borrowing method releases in a finally block, and when both
 * the operation and the release fail, the operation's exception is the one thrown. getChildren
 * instead runs an XQuery through a stored procedure and turns each returned unique id into a
 * DocumentId.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ClearDocumentsException;
import com.drabenix.error.server.CollectionQueryException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.util.List;

public class TLXCollection implements NativeCollection {
    /**
     * Supplies the collection entry id for file access, the database entry id for account access,
     * and the collection id used in exception arguments and child ids.
     */
    private InternalEntryId m_internalEntryId;
    /**
     * Created per instance; every storage call except the getChildren query goes through it.
     */
    private CollectionQueryOperations m_collectionOperations;

    /**
     * Placeholder that getChildren replaces with the collection's entry id string.
     */
    private static final String COLLECTION_URI_TOKEN = "###COLLECTION_URI###";
    /**
     * XQuery template that yields, for each document in the collection, a result element holding
     * its document unique id property.
     */
    private static final String QUERY_DOCUMENT_UNIQUE_IDS = "for $i in collection('"
            + COLLECTION_URI_TOKEN
            + "') return <result>{tig:get-property('tig:document-unique-id', $i)}</result>";

    public TLXCollection(InternalEntryId internalEntryId) {
        m_internalEntryId = internalEntryId;
        m_collectionOperations = new TLXCollectionOperations();
    }
    /**
     * Wraps a bare collection id so the same entry id accessors are available as with the other
     * constructor.
     */
    public TLXCollection(Id collectionId) {
        m_internalEntryId = new InternalEntryId(collectionId);
        m_collectionOperations = new TLXCollectionOperations();
    }
	public void clear(QueryRuntime queryRuntime) throws ClearDocumentsException {
		TLXFile tlxFile = null;
		try {
			// Keyed by the collection's entry id rather than the database's, unlike the index and
			// delete methods.
			tlxFile = TLXResourceManager.getInstance().acquireTLXFile(m_internalEntryId.getEntryIdOfCollection());
			m_collectionOperations.clear(queryRuntime, tlxFile);
		} catch (TLException e) {
            TraceLogMessage.error(e);
			throw new ClearDocumentsException(e);
        } finally {
			// Unlike the other methods, a release failure here is only logged, so clear still
			// succeeds if the clear itself did; tlxFile is still null here when acquisition
			// failed.
			try {
                TLXResourceManager.getInstance().releaseTLXFile(tlxFile);
            } catch (TLException e) {
                TraceLogMessage.error(e);
            }
        }
	}

	/**
	 * Acquires the database's account, asks the operations object to create the index on this
	 * collection id, then releases the account; indexType, processorDefined and unique are passed
	 * through unchanged.
	 */
	public void createCollectionIndex(String indexName, boolean replace,
			int indexType, boolean processorDefined, boolean unique) throws CollectionIndexCreateException {
		TLXAccount tlxAccount = null;
        // Holds the first failure so it can be thrown after the finally block; the finally block
        // fills it only when nothing failed earlier.
        CollectionIndexCreateException rethrownException = null;
        try {
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(m_internalEntryId.getEntryIdOfDatabase());
            m_collectionOperations.createIndex(tlxAccount, m_internalEntryId.getCollectionId().getId(), indexName, indexType, processorDefined, unique);
        } catch (TLException e) {
            TraceLogMessage.error(e);
            rethrownException = new CollectionIndexCreateException(e);
            // The collection id string is attached as the exception's argument.
            rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                // A release failure is reported only when the index creation itself succeeded, so
                // the original cause is not replaced.
                if (rethrownException == null) {
                    rethrownException = new CollectionIndexCreateException(e);
                    rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
	}
	
    /**
     * Same acquire, delegate, release and error handling as createCollectionIndex, but creates a
     * correlative by name.
     */
    public void createCacheCorrelative(String correlativeName) throws CollectionIndexCreateException {
        TLXAccount tlxAccount = null;
        CollectionIndexCreateException rethrownException = null;
        try {
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(m_internalEntryId.getEntryIdOfDatabase());
            m_collectionOperations.createCorrelative(tlxAccount, m_internalEntryId.getCollectionId().getId(), correlativeName);			
        } catch (TLException e) {
            TraceLogMessage.error(e);
            rethrownException = new CollectionIndexCreateException(e);
            rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionIndexCreateException(e);
                    rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
    }
    
    /**
     * Removes the correlative through the same deleteIndex call that deleteCollectionIndex uses,
     * passing the correlative name as the index name.
     */
    public void deleteCacheCorrelativeIndex(String correlativeName) throws CollectionIndexDeleteException {
        TLXAccount tlxAccount = null;
        CollectionIndexDeleteException rethrownException = null;
        try {
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(m_internalEntryId.getEntryIdOfDatabase());
            m_collectionOperations.deleteIndex(tlxAccount, m_internalEntryId.getCollectionId().getId(), correlativeName);
        } catch (TLException e) {
            TraceLogMessage.error(e);
            rethrownException = new CollectionIndexDeleteException(e);
            rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionIndexDeleteException(e);
                    rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
    }

	public void delete() throws CollectionDeleteException {
		TLXAccount tlxAccount = null;
        CollectionDeleteException rethrownException = null;
        try {
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(m_internalEntryId.getEntryIdOfDatabase());
            m_collectionOperations.delete(tlxAccount, m_internalEntryId.getCollectionId().getId());
        } catch (TLException e) {
            TraceLogMessage.error(e);
            // Unlike the index methods, this exception copies the code and external code from the
            // cause and sets no arguments.
            rethrownException = new CollectionDeleteException(e.getCode(), e.getExternalCode(), e);
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionDeleteException(e.getCode(), e.getExternalCode(), e);
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
	}

	public void deleteCollectionIndex(String indexName) throws CollectionIndexDeleteException {
		TLXAccount tlxAccount = null;
        CollectionIndexDeleteException rethrownException = null;
        try {
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(m_internalEntryId.getEntryIdOfDatabase());
            m_collectionOperations.deleteIndex(tlxAccount, m_internalEntryId.getCollectionId().getId(), indexName);
        } catch (TLException e) {
            TraceLogMessage.error(e);
            rethrownException = new CollectionIndexDeleteException(e);
            rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionIndexDeleteException(e);
                    rethrownException.setArguments(m_internalEntryId.getCollectionId().getId());
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
	}

	public Id[] getChildren() throws ListChildrenException {
		try {
    		// The string form of this converted entry id becomes the collection URI inside the
    		// query.
    		EntryId entryId = EntryId.swap(m_internalEntryId);
			StoredProcedure uniqueIdQuery = 
				new QueryDocumentUniqueIds(QUERY_DOCUMENT_UNIQUE_IDS.replaceAll(COLLECTION_URI_TOKEN, entryId.toString()));
	    	DocumentIdStringResultSet collector = new DocumentIdStringResultSet();
	
			// Runs the query with the server-wide runtime, and the collector gathers one string
			// per result element.
			uniqueIdQuery.execute(ServerRuntime.getInstance(), collector);
		
			List ids = collector.getResults();
			// Each result string is paired with this collection's id: with results a and b the
			// array holds two DocumentIds, for a and b, in the order the collector returns them;
			// null and empty results both give an empty array.
			if (ids != null && !ids.isEmpty()) {
				Id[] r = new Id[ids.size()];
				for (int i = 0, n = r.length; i < n; ++i) {
					r[i] = new DocumentId(m_internalEntryId.getCollectionId(), ids.get(i).toString());
				}
				return r;
			}
            return new Id[0];
		} catch (TLException e) {
			throw new ListChildrenException(e);
		}
	}

    /**
     * Any failure is thrown instead of returning a value, so false means the operations object
     * reported the document absent.
     */
    public boolean isDocumentPresent(Id id) throws CollectionQueryException {
        boolean documentIsPresent = false;
        TLXFile tlxFile = null;
        CollectionQueryException rethrownException = null;
        try {
            tlxFile = TLXResourceManager.getInstance().acquireTLXFile(m_internalEntryId.getEntryIdOfCollection());
            documentIsPresent = m_collectionOperations.isDocumentPresent(tlxFile, id);
        } catch (TLException e) {
            // The operation's own failure is wrapped without logging; only a release failure is
            // logged.
            rethrownException = new CollectionQueryException(e);
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXFile(tlxFile);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionQueryException(e);
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
        return documentIsPresent;
    }

    public long documentCount(boolean includeDeleted)
            throws CollectionQueryException {
        // This -1 never reaches a caller on a failure path, since any failure throws before the
        // return.
        long documentCount = -1;
        TLXFile tlxFile = null;
        CollectionQueryException rethrownException = null;
        try {
            tlxFile = TLXResourceManager.getInstance().acquireTLXFile(m_internalEntryId.getEntryIdOfCollection());
            documentCount = m_collectionOperations.count(tlxFile, includeDeleted);
        } catch (TLException e) {
            rethrownException = new CollectionQueryException(e);
        } finally {
            try {
                TLXResourceManager.getInstance().releaseTLXFile(tlxFile);
            } catch (TLException e) {
                TraceLogMessage.error(e);
                if (rethrownException == null) {
                    rethrownException = new CollectionQueryException(e);
                }
            }
        }
        if (rethrownException != null) {
            throw rethrownException;
        }
        return documentCount;
    }
	
    public void setCompression(long compressionScheme) {
        // compression is not performed in the TLXCollection, so it is a noop
    }
    
    public void compress() {
        // compression is not performed in the TLXCollection, so it is a noop
    }
	
	/**
	 * Exists only to make the query text executable as a StoredProcedure; it adds no behavior of
	 * its own.
	 */
	private static class QueryDocumentUniqueIds extends StoredProcedure {
		public QueryDocumentUniqueIds(String storedProcedure) {
			super(storedProcedure);
		}
	}
}
