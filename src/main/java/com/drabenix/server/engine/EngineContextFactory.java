/*
 * Supplies engine-specific helpers so shared server code does not depend on the storage engine:
 * output wrapping, collection reload, node validation builders, metadata builders, full-text and
 * path alias operations and filter selectors. Each engine supplies one implementation and names
 * its kind through type().
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.ReloadCollection;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.database.storage.validation.NodeDefinitionBuilder;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.server.datasources.MetaDataBuilder;
import com.drabenix.server.index.fulltext.FullTextIndexOperations;
import com.drabenix.server.pathalias.PathAliasOperations;
import com.drabenix.server.query.FilterSelectorBuilder;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public interface EngineContextFactory {
	/**
	 * The engine kinds a factory can report from type().
	 */
	public static enum EngineType {
		FileSystem,
		Native;		
	}

	public OutputSequence wrap(QueryRuntime runtime, OutputSequence src ) throws TLException;

	public ReloadCollection getReloadCollectionInstance(ReloadUpdateCollectionHandler handler);

	public NodeDefinitionBuilder getNodeDefinitionBuilderInstance(NodeValidationOutputSequence os);

	public MetaDataBuilder getMetaDataBuilderInstance();

	public FullTextIndexOperations getFullTextIndexOperationsInstance();
	
	public PathAliasOperations getPathAliasOperationsInstance();

	public FilterSelectorBuilder getFilterSelectorFactory();
	
	public EngineType type();
}
