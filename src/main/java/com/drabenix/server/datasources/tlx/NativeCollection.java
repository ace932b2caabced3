/*
 * Contract for collection-level storage operations: emptying a collection, creating and deleting
 * indexes and cache correlatives, deleting the collection itself, listing document ids, checking
 * for a document and counting documents. TLXCollection implements it on the tlx storage layer, and
 * each failure surfaces as the checked exception declared on the method.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.server.ClearDocumentsException;
import com.drabenix.error.server.CollectionQueryException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionIndexCreateException;
import com.drabenix.error.tlx.CollectionIndexDeleteException;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public interface NativeCollection {

    public static final String REMOVED_CACHE_CORRELATIVE = "H:0:0:0";

	public void clear(QueryRuntime queryRuntime) throws ClearDocumentsException;
	
	public void createCollectionIndex(String indexName, boolean replace,
			int indexType, boolean processorDefined, boolean unique) throws CollectionIndexCreateException;
	
    public void createCacheCorrelative(String correlativeName) throws CollectionIndexCreateException;

    public void deleteCacheCorrelativeIndex(String correlativeName) throws CollectionIndexDeleteException;

    public void delete() throws CollectionDeleteException;
	
	public void deleteCollectionIndex(String indexName) throws CollectionIndexDeleteException;

	/**
	 * TLXCollection returns an empty array, not null, when the collection holds no documents.
	 */
	public Id[] getChildren() throws ListChildrenException;
	
	public boolean isDocumentPresent(Id id) throws CollectionQueryException; 
	
	public long documentCount(boolean includeDeleted) throws CollectionQueryException;

}
