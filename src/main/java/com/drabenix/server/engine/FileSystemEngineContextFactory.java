/*
 * Supplies the file-system version of each engine helper. Reload collections and node definition
 * builders are created new on each call, the builder bound to the validation output sequence it is
 * given. Metadata builders, full-text index operations, path alias operations and filter selectors
 * come from shared singletons, so any state in them is shared across callers. Output wrapping is
 * handed to the generic wrapper with the runtime and source sequence.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.FileSystemReloadCollection;
import com.drabenix.server.collections.ReloadCollection;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.database.storage.validation.FileSystemNodeDefinitionBuilder;
import com.drabenix.server.database.storage.validation.NodeDefinitionBuilder;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.server.datasources.FileSystemMetaDataBuilder;
import com.drabenix.server.datasources.MetaDataBuilder;
import com.drabenix.server.index.fulltext.FileSystemFullTextIndexOperations;
import com.drabenix.server.index.fulltext.FullTextIndexOperations;
import com.drabenix.server.pathalias.FileSystemPathAliasOperations;
import com.drabenix.server.pathalias.PathAliasOperations;
import com.drabenix.server.query.FileSystemFilterSelectorFactory;
import com.drabenix.server.query.FilterSelectorBuilder;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.framework.OutputSequenceWrapper;

public class FileSystemEngineContextFactory implements EngineContextFactory {
	
	@Override
	public EngineType type() {
		// Lets callers branch on the engine kind without checking the factory's class.
		return EngineType.FileSystem;
	}

	@Override
	public OutputSequence wrap(QueryRuntime runtime, OutputSequence src) throws TLException {
		return OutputSequenceWrapper.wrap(runtime, src);
	}

	@Override
	public ReloadCollection getReloadCollectionInstance(ReloadUpdateCollectionHandler handler) {
		// A fresh reload object is returned on each call.
		return new FileSystemReloadCollection();
	}

	@Override
	public NodeDefinitionBuilder getNodeDefinitionBuilderInstance(NodeValidationOutputSequence os) {
		// Each call makes a new builder bound to the given output sequence, so separate
		// validations do not share one builder.
		return new FileSystemNodeDefinitionBuilder(os);	
	}

	@Override
	public MetaDataBuilder getMetaDataBuilderInstance() {
		return FileSystemMetaDataBuilder.getInstance();
	}

	@Override
	public FullTextIndexOperations getFullTextIndexOperationsInstance() {
		return FileSystemFullTextIndexOperations.getInstance();
	}

	@Override
	public PathAliasOperations getPathAliasOperationsInstance() {
		return FileSystemPathAliasOperations.getInstance();
	}

	@Override
	public FilterSelectorBuilder getFilterSelectorFactory() {
		return FileSystemFilterSelectorFactory.getInstance();
	}
}
