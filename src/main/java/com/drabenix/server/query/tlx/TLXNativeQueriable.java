/*
 * Exposes a native collection, or one document or a wildcard set of documents in it, as a query
 * target. The stored document id decides whether the target counts as a document, a collection, or
 * both, and the load methods check this before delegating to TLXQueriable. When a filter selector
 * is set, sequences handed out are wrapped in a FilteredRootSequence and unwrapped again on the
 * way back in, so the superclass works on its own unwrapped sequences. File handles and refresh
 * first point the local rules session at the collection's data source.
 */
package com.drabenix.server.query.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.datasources.tlx.TLXDocumentURI;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.metanodes.MetaNodeList;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.tlx.TLXFileHandle;
import com.drabenix.xquery.tlx.TLXInputSequence;
import com.drabenix.xquery.tlx.TLXQueriable;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.FilteredRootSequence;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;

/**
 * Queriable over a native collection or a document within it.
 */
public class TLXNativeQueriable extends TLXQueriable {
    
	// the collection underlying this queriable
    protected Collection m_collection;
    
    // the (possibly wildcard) document id associated with this queriable
    protected Id m_documentId;
    
    // a filter selector
    protected FilterSelector m_filterSelector;
    
    static {
		// Registered once at class load, so every instance reports support for the
		// last-update-time feature that getLastUpdateTime answers.
		SUPPORTED_FEATURES.set(XQueryFeatures.LAST_UPDATE_TIME.getUniqueId());
	}    
    
    /**
     * Convenience constructor that resolves the collection and document id from an internal entry
     * id and sets no filter.
     */
    public TLXNativeQueriable(InternalEntryId localEntryId) throws TLException {
        this(	
        		new TLXDocumentURI(localEntryId, true),
				CollectionInstanceFactory.getCollection(localEntryId.getCollectionId()),
				localEntryId.getDocumentId(),
				null
		);
    }

    /**
     * Constructor
     * @param documentURI TLXDocumentURI representing
     * the entity, in external form, for this queriable
     * @param collection a collection
     * @param documentId a (possibly wildcard) document id
     * @param filterSelector a filter - may be <code>null</code>
     */
    public TLXNativeQueriable(
            TLXDocumentURI documentURI,
            Collection collection,
            Id documentId,
            FilterSelector filterSelector) {
        
        // The schema handed to the superclass is built from the collection's node definitions;
        // rebind rebuilds it the same way when the collection is reloaded.
        super(documentURI, new MetaNodeList(collection.getNodeDefinitionList()));
        m_filterSelector = filterSelector;        
        m_collection = collection;
        m_documentId = documentId;        
    }
    
    public int getVersion() {
        return  m_collection.getVersion(ServerRuntime.getInstance());        
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#getFileHandle()
     */
    @Override
    protected TLXFileHandle getFileHandle() throws TLException {
        // point the local rules session at this collection's data source
        RulesDataSource.initializeLocalSession(
                DataSourceNameInstanceFactory.getInstance().getName(
                        m_collection.getDataSourceName())
        );
        // Each call acquires a new file from the resource manager, and the returned handle must be
        // released to give it back.
        return new TLXNativeHandle(new InternalEntryId(m_collection.getCollectionId()));
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#getDataModelVersion()
     */
    @Override
    protected int getDataModelVersion() {
        return m_collection.getDataModelVersion();
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#isDocument(com.drabenix.xquery.QueryRuntime)
     */
    @Override
    public boolean isDocument(QueryRuntime executionContext) {
        // A null id and Id.NO_ID both mean the queriable targets the whole collection rather than
        // a document.
        return (m_documentId != null) && ! Id.NO_ID.equals(m_documentId);
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#isCollection(com.drabenix.xquery.QueryRuntime)
     */
    @Override
    public boolean isCollection(QueryRuntime executionContext) {
        // A wildcard document id counts as both a document and a collection; a concrete id is a
        // document only, and no id is a collection only.
        if (isDocument(executionContext)) {
            return DocumentId.isWildcard(m_documentId);
        } else {
            return true;
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#hasIndex(java.lang.String)
     */
    @Override
    public boolean hasIndex(String indexName) throws TLException {
    		// The answer depends only on whether the collection has full text configured.
    		return m_collection.hasFulltext();
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#getFullTextIndex()
     */
    @Override
    public final FullTextIndex getFullTextIndex() {
    		// The cast assumes the collection's storage data is native storage; any other storage
    		// type would raise a ClassCastException here.
    		FullText fullText = ((NativeStorageData) m_collection.getCollectionDescriptor().getStorageData()).getFullText();
    		com.drabenix.server.index.fulltext.FullTextIndex index = null;
    		
    		// Returns null when the collection has no full-text configuration.
    		if (fullText != null) {
    			index = new com.drabenix.server.index.fulltext.FullTextIndex(fullText);
    		}
    		
    		return index;
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#loadCollection(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    @Override
	public InputSequence loadCollection(
			QueryRuntime executionContext, 
			LoadOptions queryTargetOptions) throws TLException {
		
        // Rejects non-collection targets, for example a concrete document id, before delegating.
        if (!isCollection(executionContext)) {
            throw QueryIOException.uriNotCollection(m_translatableURI.getExternalURI().toString());
        }
        InputSequence inputSequence = super.loadCollection(
                executionContext,
                queryTargetOptions);
        // The cast relies on the superclass returning a TLXInputSequence; wrapping applies the
        // filter selector to the loaded sequence.
        if (m_filterSelector != null) {
            return new FilteredRootSequence(
                    (TLXInputSequence) inputSequence,
                    m_filterSelector);
        } else {
            return inputSequence;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#targetDocument(
     * com.drabenix.xquery.QueryRuntime, 
     * com.drabenix.xquery.io.InputSequence, 
     * com.drabenix.util.CharArrayReference, 
     * com.drabenix.xquery.common.QueryTargetOptions)
     */
    @Override
	public InputSequence targetDocument(
			QueryRuntime executionContext, 
			InputSequence inputSequence, 
			CharArrayReference documentName, 
			QueryTargetOptions queryTargetOptions) throws TLException {
		
        InputSequence internalInputSequence;
        
        // With a filter set, a non-null incoming sequence must be a FilteredRootSequence or the
        // cast fails, so the superclass is given the inner sequence it wraps.
        if (inputSequence != null && m_filterSelector != null) {
            // get the inner input sequence
            internalInputSequence = ((FilteredRootSequence)inputSequence).getWrapped();
        } else {
            internalInputSequence = inputSequence;
        }
        
        InputSequence internalResult = super.targetDocument(
                executionContext,
                internalInputSequence,
                documentName,
                queryTargetOptions);
        
        InputSequence result;
        
        // If the superclass returned the same inner sequence, the caller's existing wrapper is
        // returned unchanged; a different or newly created sequence, including one made from a
        // null input, gets a fresh wrapper with the same selector.
        if (m_filterSelector != null) {
            // wrap the inner input sequence in our filter
            if (internalInputSequence != internalResult) {
                // new sequence created
                result = new FilteredRootSequence(
                        (TLXInputSequence) internalResult,
                        m_filterSelector);
            } else {
                // result == inputSequence
                result = inputSequence;
            }
        } else {
            result = internalResult;
        }
        
        return result;
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#release(com.drabenix.xquery.io.InputSequence)
     */
    public void release(InputSequence inputSequence) {
        // nothing for the moment
    }
    
    /*
     * (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#loadDocument(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    @Override
    public InputSequence loadDocument(
            QueryRuntime executionContext,
            LoadOptions queryTargetOptions) throws TLException {
        
        // Only a document id that is non-null and not NO_ID passes; a wildcard id also passes,
        // since it counts as a document.
        if (!isDocument(executionContext)) {
            throw QueryIOException.uriNotDocument(m_translatableURI.getExternalURI().toString());
        }
        InputSequence inputSequence = super.loadDocument(
                executionContext,
                queryTargetOptions);
        // Uses the same wrapping as loadCollection, so both load paths hand out filtered sequences
        // when a selector is set.
        if (m_filterSelector != null) {
            return new FilteredRootSequence(
                    (TLXInputSequence) inputSequence,
                    m_filterSelector);
        } else {
            return inputSequence;
        }
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.Queriable#refresh(com.drabenix.xquery.QueryRuntime,
     * com.drabenix.xquery.ExecutionContext)
     */
    public Queriable refresh(QueryRuntime owningExecutionContext, ExecutionContext requestingExecutionContext) throws TLException {
        // point the local rules session at this collection's data source
        RulesDataSource.initializeLocalSession(
                DataSourceNameInstanceFactory.getInstance().getName(
                        m_collection.getDataSourceName())
        );
        // Runs after the session is set, and returns this same instance rather than a new
        // queriable.
        rebind();
        return this;
    }

    /**
     * The external URI is resolved afresh to an internal entry id, and the collection, both URI
     * forms and the schema are all refreshed from that result.
     */
    protected void rebind(QueryRuntime executionContext)
            throws TLException {
        ExternalEntryId externalEntryId = new ExternalEntryId(executionContext, m_translatableURI.getExternalURI());
        InternalEntryId localEntryId = new InternalEntryId(externalEntryId);
        m_collection = CollectionInstanceFactory.getCollection(
                localEntryId.getCollectionId());
        m_translatableURI.resetURI(executionContext, externalEntryId.asURI(), localEntryId.asURI());
        // Rebuilt after the collection is replaced, so the node definitions match the collection
        // now bound.
        m_tlxSchemaDefinition = new MetaNodeList(m_collection.getNodeDefinitionList());
    }
    
    @Override
    public long getNodeCount(QueryRuntime owningExecutionContext, int metaOrdinal) throws TLException {
        // TODO: Implement
    		return 0;
    }
    
    @Override
    public long getMatchCount(QueryRuntime owningExecutionContext, int metaOrdinal, Operator operator, TypedValue[] values) throws TLException {
        // TODO: Implement
    		return 0;
    }
    
    @Override
    public long getLastUpdateTime(QueryRuntime owningExecutionContext) throws TLException {
    		// Answers for the whole collection from its statistics, even when this queriable
    		// targets a single document.
    		return m_collection.getStatistics().getApproximateLastContentChangeTime();
    }
}
