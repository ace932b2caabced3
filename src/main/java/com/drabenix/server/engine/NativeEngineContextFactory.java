/*
 * Supplies the native-store variants of the helpers that EngineContextFactory exposes;
 * NativeDatabaseEngine holds one instance and hands it out through getContextFactory. The reload
 * collection and node definition builder take per-call arguments and are created fresh on each
 * call. The metadata builder, full-text operations, path-alias operations and filter selector
 * factory come back as shared singletons.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.NativeReloadCollection;
import com.drabenix.server.collections.ReloadCollection;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.database.storage.validation.NativeNodeDefinitionBuilder;
import com.drabenix.server.database.storage.validation.NodeDefinitionBuilder;
import com.drabenix.server.database.storage.validation.NodeValidationOutputSequence;
import com.drabenix.server.datasources.MetaDataBuilder;
import com.drabenix.server.datasources.NativeMetaDataBuilder;
import com.drabenix.server.index.fulltext.FullTextIndexOperations;
import com.drabenix.server.index.fulltext.NativeFullTextIndexOperations;
import com.drabenix.server.pathalias.NativePathAliasOperations;
import com.drabenix.server.pathalias.PathAliasOperations;
import com.drabenix.server.query.FilterSelectorBuilder;
import com.drabenix.server.query.filter.FilterSelectorFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;

public class NativeEngineContextFactory implements EngineContextFactory
{

    public EngineContextFactory.EngineType type ()
    {
        // Identifies this factory as the native engine type, so callers can branch on the engine.
        return EngineContextFactory.EngineType.Native;
    }

    public OutputSequence wrap (QueryRuntime runtime, OutputSequence output) throws TLException
    {
        // The native engine needs no wrapping, so the caller's own sequence is returned unchanged
        // and the runtime is unused.
        return output;
    }

    public ReloadCollection getReloadCollectionInstance (ReloadUpdateCollectionHandler handler)
    {
        // A new reload object is bound to the given handler on each call.
        return new NativeReloadCollection (handler);
    }

    public NodeDefinitionBuilder getNodeDefinitionBuilderInstance (NodeValidationOutputSequence rtnValue)
    {
        // Validation output goes to the sequence passed in, with one builder per call.
        return new NativeNodeDefinitionBuilder (rtnValue);
    }

    public MetaDataBuilder getMetaDataBuilderInstance ()
    {
        return NativeMetaDataBuilder.getInstance ();
    }

    public FullTextIndexOperations getFullTextIndexOperationsInstance ()
    {
        return NativeFullTextIndexOperations.getInstance ();
    }
    
    public PathAliasOperations getPathAliasOperationsInstance ()
    {
        return NativePathAliasOperations.getInstance ();
    }

    public FilterSelectorBuilder getFilterSelectorFactory ()
    {
        return FilterSelectorFactory.getInstance ();
    }

}
