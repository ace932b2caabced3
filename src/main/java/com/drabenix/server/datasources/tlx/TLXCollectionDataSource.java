/*
 * Serves one native collection as a data source: it opens documents, runs queries, lists indexes
 * and copies or synchronizes collections with their indexes. The associated constructor loads node
 * definitions and prefixes from the collection descriptor, then applies triggers and storage
 * settings to choose the node-allocation model. Around each node allocation, beforeNodeAllocation
 * applies index and full-text patterns, and afterNodeAllocation switches to the admin-only query
 * model once an invisible node appears. Several caches are rebuilt lazily after onAlterCollection
 * resets them: the full-text pattern matcher, the full-text index and the node-allocation model
 * choice. Once switched, every query result is wrapped with that model.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.server.ClearDocumentsException;
import com.drabenix.error.server.CollectionDataSourceCloseException;
import com.drabenix.error.server.CollectionDataSourceException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionIdLookupException;
import com.drabenix.error.server.CollectionIdLookupFailedException;
import com.drabenix.error.server.CollectionQueryException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidIndexPatternException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.QueryFailedCollectionIDLookupException;
import com.drabenix.error.server.QueryFailedException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.IndexException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.Server;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.collections.IndexCreationManager;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.collections.discovery.IndexInfo;
import com.drabenix.server.collections.discovery.IndexList;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.tlx.FullText;
import com.drabenix.server.dataobjects.tlx.FulltextType;
import com.drabenix.server.dataobjects.tlx.IndexPattern;
import com.drabenix.server.dataobjects.tlx.OnNodeAllocation;
import com.drabenix.server.dataobjects.tlx.PatternType;
import com.drabenix.server.dataobjects.tlx.TLXNodeStorageAnnotation;
import com.drabenix.server.dataobjects.tlx.types.FulltextStatus;
import com.drabenix.server.dataobjects.tlx.types.IndexStatusType;
import com.drabenix.server.dataobjects.tlx.types.IndexTypeType;
import com.drabenix.server.dataobjects.tlx.types.Visibility;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.datasources.AbstractCollectionDataSource;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.datasources.CollectionDataSource;
import com.drabenix.server.datasources.CollectionDataSourceParameters;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.dsa.tlx.TLXNodeDefinitionList;
import com.drabenix.server.dsa.tlx.TLXStorageAnnotation;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.FullTextIndexFunctions;
import com.drabenix.server.index.Index;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.index.datatype.IndexPatternRestrictedXPathParser;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.index.fulltext.FullTextIndex;
import com.drabenix.server.index.fulltext.FullTextPopulator;
import com.drabenix.server.index.fulltext.stem.StemIndexManager;
import com.drabenix.server.lock.Lockable;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.nodedefinitions.dna.DefaultDynamicAllocationModel;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationTrigger;
import com.drabenix.server.nodedefinitions.dna.ObfuscateNodeModel;
import com.drabenix.server.nodedefinitions.obfuscation.AdminOnlyModel;
import com.drabenix.server.nodedefinitions.obfuscation.DefaultObfuscationModel;
import com.drabenix.server.nodedefinitions.obfuscation.ObfuscatedQueriable;
import com.drabenix.server.nodedefinitions.obfuscation.ObfuscationModel;
import com.drabenix.server.query.tlx.TLXNativeQueriable;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.transaction.xa.XAResource;

public class TLXCollectionDataSource extends AbstractCollectionDataSource
    implements IndexList
{
    /**
     * Data model version of the native store; both constructors assert it is 2 or 3.
     */
    private final int m_dataModelVersion;
    /**
     * Native handle addressed by an entry id holding only database and collection ids; document
     * ids are added per request in openFile.
     */
    protected NativeCollection m_nativeCollection;
    protected TLXNodeDefinitionList m_nodeDefinitionList;
    protected Collection m_associatedCollection;
    /**
     * Set by the associated constructor and cleared by close; the other constructor leaves it at
     * its default false.
     */
    protected boolean m_isOpen;
    private IndexCreationManager m_indexCreationManager; // collects indexes matched by the index patterns
    private boolean m_isObfuscated; // True once the collection has fallen back to the admin-only
    // obfuscation model.
    private Selector m_fullTextIndexPatternMatcher;
    /**
     * Starts as the shared default model and is replaced by a fresh AdminOnlyModel when the
     * collection switches to admin-only mode.
     */
    private ObfuscationModel m_obfuscationModel;
    /**
     * Holds the before-dna and after-dna triggers; null when the collection has neither.
     */
    private DynamicAllocationTrigger m_dynamicAllocationTrigger;
    /**
     * Non-null only while the collection's default node visibility is invisible.
     */
    private ObfuscateNodeModel m_obfuscateNodeModel;
    protected CollectionPrefixHandler m_prefixHandler;
    /**
     * Cached full-text index created on demand by getFullTextIndex and dropped by
     * onAlterCollection when the definition changes.
     */
    private FullTextIndex m_fullTextIndex;
    private TLXFilePool m_tlxFilePool; // reusable native pool, only for collections of the admin database.
    protected Statistics m_statistics;

    // real constructor.
    public TLXCollectionDataSource(int p_dataModelVersion, Id p_id, Statistics p_statistics)
    {
        // Builds the collection-level entry id from p_id, taking the database id from p_id's
        // parent; no document id is set.
        InternalEntryId entryId = new InternalEntryId();
        entryId.setDatabaseId(p_id.getParentId());
        entryId.setCollectionId(p_id);

        assert p_dataModelVersion == 2 || p_dataModelVersion == 3;
        m_dataModelVersion = p_dataModelVersion;
        m_nativeCollection = new TLXCollection(entryId);
        m_associatedCollection = null;
        // This constructor loads no node definitions and keeps no associated collection, so
        // members that read either need the associated constructor instead.
        m_nodeDefinitionList = null;
        m_statistics = p_statistics;
        m_obfuscationModel = DefaultObfuscationModel.getModelInstance();
        m_tlxFilePool = null;
    }

    // associated constructor
    public TLXCollectionDataSource(QueryRuntime p_runtime, int p_dataModelVersion, Collection p_collection,
        Statistics p_statistics)
        throws TLException
    {
        assert p_dataModelVersion == 2 || p_dataModelVersion == 3;
        m_dataModelVersion = p_dataModelVersion;
        m_associatedCollection = p_collection;
        m_statistics = p_statistics;
        m_obfuscationModel = DefaultObfuscationModel.getModelInstance();
        buildNodeDefinitionList(p_runtime);
        try
        {
            // Fails with IdLookupException when the collection or its id is null, rethrown as a
            // data source exception.
            InternalEntryId entryId = getCollectionEntryIdAssociated();
            m_nativeCollection = new TLXCollection(entryId);
        } catch (IdLookupException ce)
        {
            throw new CollectionDataSourceException(ce);
        }
        m_isOpen = true;
        // Triggers are applied before storage data; both calls end in updateDNAModel, so the
        // second call leaves the model reflecting both the trigger and the visibility setting.
        onAlterTriggers(m_associatedCollection.getCollectionDescriptor().getTriggers(), null);
        onAlterCollection(p_runtime, m_associatedCollection.getStorageData());
        initializeNativePools();
    }

    /**
     * Only collections whose parent database is the admin database get a reusable file pool. If
     * pool creation fails, the pool stays null and the failure trips the assertion only when
     * assertions are enabled.
     */
    protected void initializeNativePools()
    {
        try
        {
            Id id = m_associatedCollection.getCollectionId();
            if (DatabaseId.ADMIN_DATABASE.equals(id.getParentId()))
            {
                m_tlxFilePool = TLXFilePool.create(id);
            }
        } catch (TLException e)
        {
            assert false : "warning. cannot creating a reusable native pools.";
            m_tlxFilePool = null;
        }
    }

    /**
     * Builds a data source for a copied collection, reading the data model version from the given
     * collection so the copy uses the same format.
     */
    protected CollectionDataSource createNewDataSource(QueryRuntime p_runtime, final Collection p_collectionNew)
        throws TLException
    {
        final int dataModelVersion = AbstractNativeDataSource.getDataModelVersion(p_collectionNew);
        return new TLXCollectionDataSource(p_runtime, dataModelVersion, p_collectionNew, getStatistics());
    }

    /**
     * An invisible node switches the collection to the admin-only model the first time one is
     * allocated. After that, every allocated node updates the model; visible nodes allocated
     * before the switch change nothing here.
     */
    public void afterNodeAllocation(QueryRuntime p_runtime, NodeDefinition p_nodeDefinition)
        throws TLException
    {
        TLXNodeDefinition tlxNodeDefinition = (TLXNodeDefinition)p_nodeDefinition;
        if (isObfuscated())
        {
            m_obfuscationModel.update(tlxNodeDefinition);
        } else if (!p_nodeDefinition.isVisible())
        {
            obfuscate();
            m_obfuscationModel.update(tlxNodeDefinition);
        }
        super.afterNodeAllocation(p_runtime, p_nodeDefinition);
    }//afterNodeAllocation()

    //------------------------------------------------------------------------------
    // implementation of com.drabenix.server.collections.discovery.IndexList interface.
    //------------------------------------------------------------------------------

    // Lists the indexes of the node definitions followed by the full-text index, if any.
    public Iterator<IndexInfo> indexes(QueryRuntime p_runtime)
    {
        List<IndexInfo> indexes = new ArrayList<IndexInfo>();
        // TLX indexes
        for (int i = 1, size = m_nodeDefinitionList.size(); i <= size; i++)
        {
            try
            {
                TLXNodeDefinition ndef = (TLXNodeDefinition)m_nodeDefinitionList.get(i);
                Index index = ndef.getIndex();
                // Nodes without an index or with type NONE are left out; nodes that cannot be
                // found or whose index fails to load are skipped silently.
                if (index != null && index.getIndexType() != IndexTypeType.NONE)
                {
                    // The full path serves as both the name and the pattern of the entry; the flag
                    // column is "unique" for unique indexes and null otherwise.
                    indexes.add(
                        new IndexInfo(
                            ndef.getFullPath(),
                            index.getIndexType().toString(),
                            index.getIndexStatus().toString(),
                            ndef.getFullPath(), index.isUnique() ? "unique" : null));
                }
            } catch (NodeDefinitionNotFoundException ndnf)
            {
                // skip this node
            } catch (IndexException e)
            {
                // skip this node
            }
        }
        // Full Text
        FullTextIndex fti = getFullTextIndex();
        if (fti != null)
        {
            FullText fullText = fti.getDefinition();
            StringBuilder patternSb = new StringBuilder();
            IndexPattern ipType = fullText.getIndexPatterns();
            // Patterns are joined with " | ", so "/a" and "/b//c" give "/a | /b//c"; with no
            // patterns the entry shows "*", matching the select-all selector beforeNodeAllocation
            // uses in that case.
            if (ipType != null && ipType.getPatternCount() > 0)
            {
                int patternSize = ipType.getPatternCount();
                for (int i = 0; i < patternSize; ++i)
                {
                    PatternType pattern = ipType.getPattern(i);
                    patternSb.append(pattern.getXPath());
                    if (i + 1 < patternSize)
                    {
                        patternSb.append(" | ");
                    }
                }
            } else
            {
                patternSb.append("*");
            }
            // Flags always start with the language identifier, then " inmemory" and " stemming" as
            // they apply, for example "language=X inmemory stemming".
            StringBuilder flags = new StringBuilder();
            flags.append("language=");
            flags.append(fti.getLanguage().getDefaultIdentifier());
            if (fti.isInMemory())
            {
                flags.append(" inmemory");
            }
            if (fti.isWithStemming())
            {
                flags.append(" stemming");
            }
            indexes.add(
                new IndexInfo(
                    "full-text",
                    "Full Text",
                    fullText.getFulltextStatus().toString(),
                    patternSb.toString(),
                    flags.length() > 0 ? flags.toString() : null
                ));
        }
        return indexes.iterator();
    }

    /**
     * Adds full-text index, index list and index support to what the superclass reports.
     */
    public boolean isSupported(Class<?> p_class)
    {
        return p_class == FullTextIndex.class ||
            p_class == IndexList.class ||
            p_class == Index.class ? true : super.isSupported(p_class);
    }

    /**
     * FullTextIndex returns the lazily built index, which may be null when the collection has no
     * full-text definition; IndexList returns this object; every other class, including Index, is
     * passed to the superclass.
     */
    public Object discover(Class<?> p_class)
    {
        if (p_class == FullTextIndex.class)
        {
            return getFullTextIndex();
        } else if (p_class == IndexList.class)
        {
            return this;
        }
        return super.discover(p_class);
    }

    /**
     * The triggers are looked up by name on the associated collection, not taken from p_triggers.
     * An existing trigger object is updated in place rather than replaced, and it is dropped only
     * when both triggers are gone.
     */
    public void onAlterTriggers(Triggers p_triggers, String p_xmlData)
        throws TLException
    {
        Trigger bdnaTrigger = m_associatedCollection.getTrigger("before-dna");
        Trigger adnaTrigger = m_associatedCollection.getTrigger("after-dna");
        if (bdnaTrigger == null && adnaTrigger == null)
        {
            m_dynamicAllocationTrigger = null;
        } else if (m_dynamicAllocationTrigger != null)
        {
            m_dynamicAllocationTrigger.update(bdnaTrigger, adnaTrigger);
        } else
        {
            m_dynamicAllocationTrigger = new DynamicAllocationTrigger(bdnaTrigger, adnaTrigger);
        }
        updateDNAModel();
    }

    /**
     * Switches to the admin-only model if the altered node is invisible; once switched, every
     * altered node, visible or not, updates the model.
     */
    public void onAlterNode(NodeDefinition p_nodeDefinition)
        throws TLException
    {
        if (!p_nodeDefinition.isVisible() && !isObfuscated())
        {
            obfuscate();
        }
        if (isObfuscated())
        {
            m_obfuscationModel.update((TLXNodeDefinition)p_nodeDefinition);
        }
    }

    public void onAlterCollection(QueryRuntime p_runtime, CollectionStorageData p_csData)
        throws TLException
    {
        // Assumes native storage data; any other CollectionStorageData subtype fails the cast.
        NativeStorageData sData = (NativeStorageData)p_csData;
        // Clearing the matcher makes beforeNodeAllocation rebuild it from the new patterns on the
        // next allocation.
        m_fullTextIndexPatternMatcher = null; // Some patterns may have been removed
        m_obfuscateNodeModel = null; // rebuild the dna choices
        // A compatible definition keeps the cached index; an incompatible one drops it so
        // getFullTextIndex builds a new one.
        if (m_fullTextIndex != null && !m_fullTextIndex.isCompatibleWith(sData.getFullText()))
        {
            // drop the cached index, the full-text definition has changed
            m_fullTextIndex = null;
        }
        OnNodeAllocation ona = sData.getOnNodeAllocation();
        // Only an invisible default visibility creates the node model; a missing OnNodeAllocation
        // or any other visibility leaves it null.
        if (ona != null && ona.getDefaultVisibility().getType() == Visibility.INVISIBLE_TYPE)
        {
            m_obfuscateNodeModel = new ObfuscateNodeModel();
        }
        updateDNAModel();
    }//onAlterCollection()

    public void clear(QueryRuntime p_runtime)
        throws ClearDocumentsException
    {
        m_nativeCollection.clear(p_runtime);
    }

    /**
     * Only marks the data source closed; native resources are released by delete.
     */
    public void close()
        throws CollectionDataSourceCloseException
    {
        m_isOpen = false;
    }

    /**
     * Destroys the admin file pool, if there is one, before closing; a failure is logged and not
     * rethrown, so the pool field stays set in that case.
     */
    public void delete(QueryRuntime p_runtime)
        throws CollectionDeleteException
    {
        try
        {
            if (m_tlxFilePool != null)
            {
                m_tlxFilePool.destroy();
                m_tlxFilePool = null;
            }
            close();
        } catch (TLException e)
        {
            TraceLogMessage.error("Failed to close native resources.", e);
        }
    }

    public Id[] getChildren()
        throws ListChildrenException
    {
        return m_nativeCollection.getChildren();
    }

    public NodeDefinitionList getNodeDefinitionList()
    {
        return m_nodeDefinitionList;
    }

    public void rebuildNodeDefinitionList(QueryRuntime p_runtime)
        throws TLException
    {
        buildNodeDefinitionList(p_runtime);
    }

    public CollectionPrefixHandler getCollectionPrefixHandler()
    {
        return m_prefixHandler;
    }

    public boolean isOpen(QueryRuntime p_runtime)
    {
        return m_isOpen;
    }

    public DataSourceFile openFile(QueryRuntime p_runtime, Id p_id,
        CollectionDataSourceParameters p_parameters)
        throws DataSourceFileOpenException
    {
        InternalEntryId entryId;
        try
        {
            // The lookup fails when there is no associated collection; the id is attached to the
            // rethrown exception as its argument.
            entryId = getDocumentEntryIdFromGivenDocumentId(p_id);
        } catch (IdLookupException cle)
        {
            CollectionIdLookupException ce = new CollectionIdLookupException(cle);
            ce.setArguments(p_id.toString());
            throw ce;
        }
        // The file gets the current node definition list and statistics, and is reusable or not as
        // p_parameters asks.
        return new TLXDataSourceFile(
            this,
            m_dataModelVersion,
            m_nodeDefinitionList,
            entryId,
            getStatistics(),
            p_parameters.isReusable());
    }

    public boolean documentExists(QueryRuntime p_runtime, Id p_id)
        throws CollectionQueryException
    {
        return m_nativeCollection.isDocumentPresent(p_id);
    }

    public long documentCount(QueryRuntime p_runtime, boolean p_withDeleted)
        throws CollectionException
    {
        return m_nativeCollection.documentCount(p_withDeleted);
    }

    public Queriable query(QueryRuntime p_runtime, InternalEntryId p_entryId, FilterSelector p_selector)
        throws QueryFailedException
    {
        TLXNativeQueriable tlxQueriable;
        try
        {
            // Any failure, including the QueryFailedException from queryImpl, is rewrapped as a
            // collection id lookup failure.
            tlxQueriable = queryImpl(p_runtime, p_entryId, p_selector);
            if (isObfuscated())
            {
                // In admin-only mode the native queriable is wrapped with the current model, which
                // the caller sees instead of the raw one.
                return new ObfuscatedQueriable(tlxQueriable, m_obfuscationModel);
            } else
            {
                return tlxQueriable;
            }
        } catch (Exception e)
        {
            throw new QueryFailedCollectionIDLookupException(e);
        }
    }

    public Statistics getStatistics()
    {
        return m_statistics;
    }

    /**
     * Order matters: the clone is saved first so it exists, index annotations are removed and
     * saved again when ind is false, the native content is copied next, and indexes are rebuilt
     * only after the copy when ind is true.
     */
    public Collection copyCollection(QueryRuntime rt, Collection col, URI uri, boolean ind, Id parentId)
        throws TLException
    {
        // The clone gets its own data source built from col's data model version.
        Collection newCollection = col.
            cloneCollection(rt, uri, parentId, createNewDataSource(rt, col));

        newCollection.save(rt);

        if (!ind)
        {
            removeIndexFromDescriptor(rt, newCollection); // sync with cleared NodeDefinition object.
            newCollection.save(rt); // update the descriptor
        }
        executeCopyCollectionInNativeLayer(col.getCollectionId(), newCollection.getCollectionId());

        if (ind)
        { //  recreate every index in the collection.
            recreateIndexesBasedOnDescriptorInformation(rt, newCollection);
        }
        return newCollection;
    }//copyCollection()

    public void generateXQueryCommands(OutputSequence p_out, int p_maxQueryCount, int p_indexTraceLevel,
        boolean p_spaceAllowed)
        throws TLException
    {
    }//generateXQueryCommands()

    //-----------------------------------------------------------------------------
    // other methods
    //-----------------------------------------------------------------------------

    protected static String nodePath( NodeDefinitionData[] p_nodeDefinitionDatas, int p_underNode,
        String p_extra )
    {
        // Walks up from p_underNode through parent numbers, which are 1-based (0 means no parent),
        // pushing each node so the stack pops them root first. Example: node 3 is attribute "id"
        // with parent 1, and node 1 is element "book" with parent 0, giving "/book/@id".
        UnsyncStringBuffer buffer = new UnsyncStringBuffer(47);
        Stack stack = new Stack();
        // The counter is decremented before it is checked, so at most 199 nodes are pushed; a
        // cycle or deeper chain logs p_extra and returns "<error>".
        int limit = 200;
        NodeDefinitionData parentNdd;
        // walk up to the root, guarding against cyclic or overly deep structures
        for (int i = p_underNode; i > 0; i = parentNdd.getParentNode())
        {
            if (--limit <= 0)
            {
                TraceLogMessage.error("Node structure too deep: " + p_extra);
                return "<error>";
            }
            parentNdd = p_nodeDefinitionDatas[ i-1 ];
            stack.push(parentNdd);
        }

        for ( ; !stack.isEmpty(); )
    {
        NodeDefinitionData ndd = (NodeDefinitionData)stack.pop();
        buffer.append( '/' );
        if ( ndd.getNodeType() == NodeTypeType.ATTRIBUTE )
        {
            buffer.append( '@' );
        }
        buffer.append( ndd.getLocalName() );
    }

        return buffer.toString();
    }//nodePath()

    /**
     * Appends an XQuery constructor for node p_index (1-based) to p_sb. An element of type anyType
     * recurses into every node whose parent is p_index, separating the children with commas, and
     * falls back to 'xxx' when it has none. Other elements and attributes get a typed sample from
     * typedValue, and other node types append nothing.
     */
    protected static void generateSampleXml( UnsyncStringBuffer p_sb,
        NodeDefinitionData[] p_nodeDefinitionDatas, int p_index )
    {
        UnsyncStringBuffer sb = p_sb;

        NodeDefinitionData ndd = p_nodeDefinitionDatas[ p_index-1 ];
        switch ( ndd.getNodeType().getType() )
        {
            case NodeTypeType.ELEMENT_TYPE:
                if ( ndd.getSchemaType().equals( s_QNameAnyType ) )
                {
                    sb.append( "element " ).append( ndd.getLocalName() ).append( " { " );
                    boolean found = false;
                    for ( int i = 0; i < p_nodeDefinitionDatas.length; i++ )
                    {
                        NodeDefinitionData data = p_nodeDefinitionDatas[ i ];
                        if ( data.getParentNode() == p_index )
                        {
                            if ( found )
                            {
                                sb.append( ',' );
                            }
                            sb.append( ' ' );
                            // The child at array position i has node number i+1, which is what the
                            // recursion expects.
                            generateSampleXml( p_sb, p_nodeDefinitionDatas, i+1 );
                            found = true;
                        }
                    }
                    if ( !found )
                    {
                        sb.append( "'xxx'" ); // Anytype does not have children.
                    }
                    sb.append( " }" );
                } else
                {
                    sb.append( "element " ).append( ndd.getLocalName() );
                    sb.append( " { " ).append( typedValue( ndd.getSchemaType() ) ).append( " }" );
                }
                break;

            case NodeTypeType.ATTRIBUTE_TYPE:
                sb.append( "attribute " ).append( ndd.getLocalName() );
                sb.append( " { " ).append( typedValue( ndd.getSchemaType() ) ).append( " }" );
                break;

            default:
                break;
        }//switch
    }//generateSampleXml()

    /**
     * XML Schema namespace used to recognize built-in types in typedValue.
     */
    private static final String s_xs = "http://www.w3.org/2001/XMLSchema";
    //-------------------------------------------------------------
    // sample values per XML Schema type
    //-------------------------------------------------------------
    private static final QName s_QNameAnyType = new QName( s_xs, "anyType" );
    /**
     * Pairs of schema local name and quoted sample literal, searched in order by typedValue; the
     * first matching name wins.
     */
    private static final String[][] s_typeDummyData = {
        { "duration", "'P1Y'" }, { "dateTime", "'2001-01-01T00:00:00'" }, { "time", "'01:01:01'" },
        { "date", "'2001-01-01'" }, { "gYearMonth", "'2001-01'" }, { "gYear", "'2001'" },
        { "gMonthDay", "'--01-01'" }, { "gDay", "'---01'" }, { "gMonth", "'--01--'" },
        { "boolean", "'true'" }, { "base64Binary", "'1234'" }, { "hexBinary", "'1234'" },
        { "float", "'1.2'" }, { "double", "'1234'" }, { "anyURI", "'ftp://ftp.w3.org'" },
        { "NCName", "'abc'" }, { "string", "'xxx'" }, { "normalizedString", "'xxx'" },
        { "language", "'en-Us'" }, { "decimal", "'1.2'" }, { "integer", "'123'" },
        { "nonPositiveInteger", "'-122'" }, { "long", "'123'" }, { "nonNegativeInteger", "'123'" },
        { "negativeInteger", "'-123'" }, { "int", "'123'" }, { "unsignedLong", "'123'" },
        { "positiveInteger", "'123'" }, { "short", "'123'" }, { "unsignedInt", "'123'" },
        { "byte", "'123'" }, { "unsignedShort", "'123'" }, { "unsignedByte", "'123'" },
        { "ID", "'abc'" }, { "id1", "'abc'" }, { "id2", "'abc'" }
    };

    /**
     * Names outside the XML Schema namespace and anyType produce an empty buffer. A listed type
     * becomes a constructor call, for example int gives "xs:int( '123' )", and an unlisted type
     * gets 'unknown' as its argument.
     */
    protected static UnsyncStringBuffer typedValue( QName p_name )
    {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        if ( p_name.getNamespaceURI().equals( s_xs ) )
        {
            CharArrayReference local = p_name.getLocalName();

            if ( local.equals( "anyType" ) )
            {
                // anyType has no sample value
                ;
            } else if ( local.equals( "anySimpleType" ) )
            {
                sb.append( "'xxx'" );
            } else if ( local.equals( "QName" ) )
            {
                sb.append( "fn:expanded-QName( 'abc', 'def' )" );
            } else
            {
                String data = "'unknown'";
                for ( int i = 0; i < s_typeDummyData.length; i++ )
                {
                    final String[] dummy = s_typeDummyData[ i ];
                    if ( local.equals( dummy[ 0 ] ) )
                    {
                        data = dummy[ 1 ];
                        break;
                    }
                }
                sb.append( "xs:" ).append( p_name.getLocalName() );
                sb.append( "( " ).append( data ).append( " )" );
            }
        }
        return sb;
    }

    //----------------------------------------------------------------------
    // Privates
    //----------------------------------------------------------------------
    private void buildNodeDefinitionList(QueryRuntime p_runtime)
        throws CollectionDataSourceException
    {
        try
        {
            // The list and prefix handler are rebuilt from the descriptor and prefix table; any
            // failure while loading is wrapped as a data source exception.
            m_nodeDefinitionList = new TLXNodeDefinitionList(m_associatedCollection);
            m_nodeDefinitionList.load(p_runtime, m_associatedCollection.getCollectionDescriptor());
            m_prefixHandler = new CollectionPrefixHandler(m_associatedCollection);
            m_prefixHandler.load(m_associatedCollection.getPrefixTable());
        }
        catch (Exception e)
        {
            throw new CollectionDataSourceException(e);
        }
        // Scans every loaded node definition; the first invisible one switches to the admin-only
        // model and every invisible one updates it. No member shown here clears the switch again.
        for (Iterator it = m_nodeDefinitionList.iterator(); it.hasNext(); )
        {
            TLXNodeDefinition nodeDef = (TLXNodeDefinition)it.next();
            if (!nodeDef.isVisible())
            {
                if (!isObfuscated())
                {
                    obfuscate();
                }
                m_obfuscationModel.update(nodeDef);
            }
        }
    }//buildNodeDefinitionList()

    private InternalEntryId getCollectionEntryIdAssociated()
        throws IdLookupException
    {
        // A new entry id is returned on each call, so callers can set a document id on it without
        // affecting other callers.
        InternalEntryId entryId = new InternalEntryId();
        if (m_associatedCollection == null ||
            m_associatedCollection.getCollectionId() == null)
        {
            throw new CollectionIdLookupFailedException();
        }
        entryId.setDatabaseId(m_associatedCollection.getCollectionId().getParentId());
        entryId.setCollectionId(m_associatedCollection.getCollectionId());
        return entryId;
    }

    protected InternalEntryId getDocumentEntryIdFromGivenDocumentId(Id p_id)
        throws IdLookupException
    {
        assert p_id != null;
        InternalEntryId entryId = getCollectionEntryIdAssociated();
        entryId.setDocumentId(p_id);
        return entryId;
    }

    public XAResource getXAResource()
        throws RetrieveXAResourceFailureException
    {
        return m_associatedCollection.getXAResource();
    }

    /**
     * The first pass copies indexes from this collection onto p_srcColl. When p_bothDirection is
     * true, a second pass copies from p_srcColl back onto this one, skipping nodes the first pass
     * already indexed. Full-text indexes are synchronized last.
     */
    public void indexSynchronization(QueryRuntime p_runtime,
        Collection p_srcColl, boolean p_bothDirection)
        throws TLException
    {
        // Node definitions that received an index in the first pass; the reverse
        // pass treats them as already indexed.
        ArrayList indexedInCache = new ArrayList();
        doSynchTLXIndex(p_runtime, p_srcColl, p_bothDirection, true, indexedInCache);
        if (p_bothDirection)
        {
            doSynchTLXIndex(p_runtime, p_srcColl, p_bothDirection, false, indexedInCache);
        }
        doSynchFulltext(p_runtime, p_srcColl, p_bothDirection);
    }//indexSynchronization()

    /**
     * This data source keeps no basis update time: the getter returns 0 and the setter ignores its
     * argument.
     */
    public long getLastBasisUpdateTime() { return 0; }
    public void setLastBasisUpdateTime(long p_lastUpdateGMTTime) {}

    /**
     * Denies modification while the server synchronization manager holds a lock on the
     * collection's entry id, and allows it otherwise.
     */
    public synchronized Lockable acquireLockableOnCollectionModification(QueryRuntime p_queryRuntime)
        throws TLException
    {
        if (Server.getInstance().getServerSynchronizationManager().isLocked(
            new InternalEntryId(m_associatedCollection.getCollectionId())))
        {
            return Lockable.DENIED;
        } else
        {
            return Lockable.ALLOWED;
        }
    } //acquireLockableOnCollectionModification()

    public void beforeNodeAllocation(QueryRuntime p_runtime,
        NodeDefinition p_nodeDefinition)
        throws TLException
    {
        // Now apply the global index spec
        super.beforeNodeAllocation(p_runtime, p_nodeDefinition);
        // Index patterns are applied after the superclass hook and before the full-text marking
        // below.
        applyExistingIndexPatterns(p_runtime, (TLXNodeDefinition)p_nodeDefinition);

        final NativeStorageData data = (NativeStorageData)m_associatedCollection.getCollectionDescriptor().getStorageData();
        FullText fullText = data.getFullText();
        if (fullText != null)
        {
            // Now apply the full text index spec
            IndexPattern patternType = fullText.getIndexPatterns();
            // Built once per definition change; onAlterCollection resets it to null.
            if (m_fullTextIndexPatternMatcher == null)
            {
                // either we just created instance, or the spec has changed
                if (patternType == null || patternType.getPatternCount() == 0)
                {
                    // there were no indexes or they were all deleted
                    m_fullTextIndexPatternMatcher = Selector.SELECT_ALL_SELECTOR;
                } else
                {
                    m_fullTextIndexPatternMatcher = new Selector();
                    // A pattern that fails to parse or validate is logged and skipped, so the
                    // remaining patterns still take part in matching.
                    for (int i = 0, size = patternType.getPatternCount(); i < size; i++)
                    {
                        try
                        {
                            PatternType pattern = patternType.getPattern(i);
                            IndexPatternRestrictedXPathParser parser =
                                new IndexPatternRestrictedXPathParser(ServerRuntime.getInstance());
                            // The namespace setting comes from the pattern being parsed.
                            parser.setNameSpaceType(pattern.getNameSpaceElement());
                            Selector sel = parser.parse(new CharString(pattern.getXPath()));
                            pattern.setType(pattern.getType());
                            m_fullTextIndexPatternMatcher.addSelector(sel);
                        } catch (ValidationException ve)
                        {
                            TraceLogMessage.trace(LogEventLevel.ERROR, ve);
                        } catch (InvalidIndexPatternException ipe)
                        {
                            TraceLogMessage.trace(LogEventLevel.ERROR, ipe);
                        }
                    }
                }
            }
            // Nodes other than attributes inherit full-text indexing from an
            // indexed parent.
            NodeDefinition parent = p_nodeDefinition.getParentNodeDefinition();
            boolean parentIndexed = false;
            if (parent != null)
            {
                TLXNodeStorageAnnotation pndannotation =
                    (TLXNodeStorageAnnotation)parent.getStorageAnnotation().getRawData();
                parentIndexed = pndannotation.getFullText() != null;
            }
            // A node is marked when it matches directly, or when its parent is already marked and
            // it is not an attribute. Example: with pattern /book, /book/title is marked with
            // match-by-context true, while /book/@id stays unmarked unless a pattern names it.
            boolean isMatched = m_fullTextIndexPatternMatcher.match(p_nodeDefinition);
            if (isMatched ||
                (parentIndexed && p_nodeDefinition.getNodeType() != NodeTypeType.ATTRIBUTE))
            {
                // mark this node for full-text indexing
                TLXNodeStorageAnnotation annotation =
                    (TLXNodeStorageAnnotation)p_nodeDefinition.getStorageAnnotation().getRawData();
                FulltextType type = new FulltextType();
                type.setMatchByContext(!isMatched);
                type.setStatus(FulltextStatus.INDEXED);
                annotation.setFullText(type);
            }
        }//if
    }//beforeNodeAllocation()

    /**
     * Builds a native queriable for p_entryId; the system monitor collection id, compared by
     * identity, uses the debug document URI. Any construction failure is wrapped.
     */
    protected TLXNativeQueriable queryImpl(QueryRuntime p_runtime, InternalEntryId p_entryId,
        FilterSelector p_selector)
        throws QueryFailedException
    {
        TLXNativeQueriable queriable;
        try
        {
            TLXDocumentURI dUri;
            if (CollectionId.SYSTEM_MONITOR_COLLECTION == p_entryId.getCollectionId())
            {
                dUri = new TLXDebugDocumentURI(p_entryId, true);
            } else
            {
                dUri = new TLXDocumentURI(p_entryId, true);
            }
            queriable = new TLXNativeQueriable(dUri, m_associatedCollection,
                p_entryId.getDocumentId(), p_selector);
        } catch (Exception e)
        {
            throw new QueryFailedCollectionIDLookupException(e);
        }
        return queriable;
    }//queryImpl()

    //---------------------------- private helpers ------------------------//
    private void updateDNAModel()
    {
        // Precedence: the trigger model if there is one, which then targets the invisible-node
        // model when that exists; otherwise the invisible-node model; otherwise the shared
        // default.
        DynamicAllocationModel model =
            DefaultDynamicAllocationModel.getInstance();
        if (m_dynamicAllocationTrigger != null)
        {
            model = m_dynamicAllocationTrigger;
            if (m_obfuscateNodeModel != null)
            {
                m_dynamicAllocationTrigger.target(m_obfuscateNodeModel);
            }
        } else if (m_obfuscateNodeModel != null)
        {
            model = m_obfuscateNodeModel;
        }
        associate(model);
    }//updateDNAModel()

    /**
     * Synchronized together with the switch below, so a reader sees the flag and the new model
     * from the same update.
     */
    private synchronized boolean isObfuscated()
    {
        return m_isObfuscated;
    }

    private synchronized void obfuscate()
    {
        m_obfuscationModel = new AdminOnlyModel();
        m_isObfuscated = true;
    }

    /**
     * Cases: if this collection has full text and the other does not, the other gets an index
     * built from this definition; if both have full text, this one is synchronized into the other,
     * and back when p_bothDirection is true; if only the other has full text, this collection gets
     * an index from its definition, but only when p_bothDirection is true; if neither has full
     * text, nothing happens.
     */
    protected void doSynchFulltext(
        QueryRuntime p_runtime,
        Collection p_anotherColl,
        boolean p_bothDirection)
        throws TLException
    {
        boolean iHasFull = m_associatedCollection.hasFulltext();
        boolean srcCollHasFull = p_anotherColl.hasFulltext();

        if (iHasFull)
        {
            if (!srcCollHasFull)
            {
                // create this collection's fulltext index on the other collection
                final NativeStorageData data =
                    (NativeStorageData)m_associatedCollection.getStorageData();
                FullText fText = data.getFullText();
                FullTextIndexFunctions.createIndexHelper(
                    new DefaultSystemContext(), p_anotherColl,
                    new FullTextIndex(fText), null, false);
            } else
            {
                // we need to synch the two fulltext indexes
                FullTextIndexFunctions.synchFullTextIndexes(
                    p_runtime, m_associatedCollection, p_anotherColl);
                if (p_bothDirection)
                {
                    FullTextIndexFunctions.synchFullTextIndexes(
                        p_runtime, p_anotherColl, m_associatedCollection);
                }
            }
        } else
        {
            if (p_bothDirection)
            {
                if (srcCollHasFull)
                {
                    // let's create a fulltext index on this collection
                    final NativeStorageData data =
                        (NativeStorageData)p_anotherColl.getStorageData();
                    FullText text = data.getFullText();
                    FullTextIndexFunctions.createIndexHelper(
                        new DefaultSystemContext(),
                        m_associatedCollection, new FullTextIndex(text), null, false);
                }
            }
        }
    } //doSynchFulltext()

    /**
     * Copies the index settings of every indexed node of the iterated collection to
     * the matching node of the other collection, allocating that node if needed, and
     * recreates the index there.
     */
    protected void doSynchTLXIndex(
        QueryRuntime p_runtime,
        Collection p_anotherColl,
        boolean p_bothDirection,
        boolean p_thisIterates,
        List<NodeDefinition> p_indexedInCache)
        throws TLException
    {
        // Receives the counterpart node in the collection that is not iterated; it is reassigned
        // for each iterated node before use.
        TLXNodeDefinition myNodeDef = null;
        for (Iterator nodes = p_thisIterates ?
            m_associatedCollection.getNodeDefinitionList().iterator() : p_anotherColl.getNodeDefinitionList().
            iterator();
            nodes.hasNext();
        )
        {
            TLXNodeDefinition node = (TLXNodeDefinition)nodes.next();
            // Only nodes already indexed in the iterated collection can cause work.
            if (!node.getMetaNode().isIndexed())
            {
                // do not look for indexes to create
                continue;
            }

            boolean indexExistInIteratedCollection = false;
            try
            {
                if (p_thisIterates)
                {
                    // The counterpart is found by name, parent definition and node type; if it
                    // exists and is already indexed, nothing is copied.
                    myNodeDef = (TLXNodeDefinition)(p_anotherColl.getNodeDefinitionList()
                        .get(node.getName(), node.getParentNodeDefinition(),
                        node.getNodeType()));
                    indexExistInIteratedCollection = myNodeDef.getMetaNode().isIndexed();
                } else
                { // iterate my collection for changed indexes
                    // The reverse pass skips nodes recorded by the first pass, because those
                    // received their index from this collection.
                    if (p_indexedInCache.contains(node))
                    {
                        // already indexed by the first pass
                        indexExistInIteratedCollection = true;
                    } else
                    {
                        myNodeDef = (TLXNodeDefinition)(m_associatedCollection.getNodeDefinitionList()
                            .get(node.getName(), node.getParentNodeDefinition(),
                            node.getNodeType()));
                        indexExistInIteratedCollection = myNodeDef.getMetaNode().isIndexed();
                    }
                }
            } catch (NodeDefinitionNotFoundException ndnfe)
            {
                // the node does not exist in the other collection yet; allocate it
                NodeDefinitionData data = new NodeDefinitionData();
                data.setLocalName(node.getLocalName());
                data.setNodeType(node.getNodeType());
                data.setSchemaType(node.getSchemaTypeName());
                data.setNamespaceUri(node.getNamespaceUri());
                data.setParentNode(node.getParentNodeNumber());
                if (p_thisIterates)
                {
                    myNodeDef = (TLXNodeDefinition)p_anotherColl.
                        allocateNodeDefinition(p_runtime, node.getName(), data, node.getDepth());
                } else
                {
                    myNodeDef = (TLXNodeDefinition)m_associatedCollection.
                        allocateNodeDefinition(p_runtime, node.getName(), data, node.getDepth());
                }
            }

            if (!indexExistInIteratedCollection)
            {
                // Only the first pass of a two-way synchronization records nodes, for the reverse
                // pass to skip.
                if (p_thisIterates && p_bothDirection)
                {
                    p_indexedInCache.add(myNodeDef);
                }

                TLXStorageAnnotation myStorage =
                    (TLXStorageAnnotation)node.getStorageAnnotation();
                TLXStorageAnnotation anotherStorage = (TLXStorageAnnotation)myNodeDef.getStorageAnnotation();
                // Index status and type are copied from the iterated node, then the index is
                // rebuilt on the counterpart.
                anotherStorage.setIndexStatus(myStorage.getIndexStatus());
                anotherStorage.setIsIndexed(true);
                anotherStorage.setIndexType(myStorage.getIndexType());

                // rebuild the index from the copied settings
                Index index = myNodeDef.getIndex();
                index.recreateIndex(true);
            }//if
        }//for

        // Only the collection that received indexes is saved.
        if (p_thisIterates)
        {
            p_anotherColl.save(p_runtime);
        } else
        {
            m_associatedCollection.save(p_runtime);
        }
    }//doSynchTLXIndex()

    /**
     * Registers a deferred index for the node with m_indexCreationManager when the
     * node matches the index patterns of the collection.
     */
    private void applyExistingIndexPatterns(QueryRuntime p_runtime,
        TLXNodeDefinition p_nodeDefinition)
        throws TLException
    {
        Selector sel = m_associatedCollection.getIndexPatternSelector();
        if (sel.match(p_nodeDefinition))
        {
            // index creation is deferred, m_indexCreationManager keeps track of
            // the indexes that need to be created.
            int indexedDatatype = -1;
            // The type is taken after the first colon, so "xs:int" gives "int"; a string without a
            // colon is used whole. An unknown type fails with TypeException.
            String typeString = sel.getType();
            if (typeString != null)
            {
                int pos = typeString.indexOf(':');
                String type = typeString.substring(pos + 1);
                SchemaType schemaType = SchemaTypeFactory.getInstance().
                    getSchemaTypeFromQName(new QName(SchemaType.SCHEMA_URI, new CharString(type)));
                if (null == schemaType)
                {
                    throw TypeException.unknownType(typeString);
                } else
                {
                    indexedDatatype = schemaType.getIntValue();
                }

            }
            // if we couldn't get the type from the index specification
            if (indexedDatatype == -1)
            {
                indexedDatatype = p_nodeDefinition.getSchemaType().getIntValue();
            }
            TLXIndex tlxIndex = new TLXIndex(
                m_associatedCollection.getCollectionId(),
                p_nodeDefinition,
                                          false, /*not unique*/
                                          indexedDatatype,
                                          true, /*andIndex */
                                          false /* index not populated */);

            // Created on first match and kept for later allocations.
            if (m_indexCreationManager == null)
            {
                m_indexCreationManager = new IndexCreationManager(
                    m_associatedCollection.getCollectionId());
            }
            // register m_indexCreationManager with the top-level session on first use
            if (!m_indexCreationManager.isRegisteredWithTransaction())
            {
                assert m_reloadHandler != null :
                    "CollectionImpl:onDNA():: registerReloadUpdateCollectionHandler() should have beed called";
                m_indexCreationManager.register(
                    m_reloadHandler.getTopLevelSession());
            }
            m_indexCreationManager.addIndex(p_runtime,
                p_nodeDefinition.getNodeNumber(), tlxIndex);
        }//if
    }//applyExistingIndexPatterns()

    /**
     * Appends a comma separator only when p_write is true.
     */
    protected static void comma(UnsyncStringBuffer p_sb, boolean p_write)
    {
        if (p_write)
        {
            p_sb.append(',');
        }
    }

    /**
     * Copies the native content of one collection into handle 0 of the other collection's file.
     * Both files are released in the finally block even when acquisition or copying fails, and
     * only files that were acquired are released.
     */
    protected static void executeCopyCollectionInNativeLayer(Id p_fromCollectionId, Id p_toCollectionId)
        throws TLException
    {
        final boolean isStrictSameParameter = true;
        TLXFile fromFile = null;
        TLXFile toFile = null;
        try
        {
            fromFile = TLXResourceManager.getInstance().acquireTLXFile(new InternalEntryId(p_fromCollectionId));
            toFile = TLXResourceManager.getInstance().acquireTLXFile(new InternalEntryId(p_toCollectionId));
            fromFile.copyCollection(toFile.getAPickFileHandle(0), isStrictSameParameter);

        } finally
        {
            if (fromFile != null)
            {
                TLXResourceManager.getInstance().releaseTLXFile(fromFile);
            }
            if (toFile != null)
            {
                TLXResourceManager.getInstance().releaseTLXFile(toFile);
            }
        }
    }//executeCopyCollectionInNativeLayer()

    /**
     * Rebuilding the node definition list at the end makes the in-memory definitions match the
     * cleared descriptor.
     */
    protected static void removeIndexFromDescriptor(QueryRuntime p_runtime, Collection p_collection)
        throws TLException
    {
        // clear the index annotations of all available indexes in the descriptor,
        // then rebuild the node definitions from it
        NodeDefinitionData[] data = p_collection.
            getCollectionDescriptor().getNodeDefinitions().getNode();
        for (int i = 0, size = data.length; i < size; i++)
        {
            TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation)data[ i ].getStorageAnnotation();
            // Only annotations whose index status is available are cleared; others keep their
            // settings.
            if (annotation.getIndexStatus().getType() == IndexStatusType.AVAILABLE_TYPE)
            {
                annotation.setIndexed(false);
                annotation.setIsUnique(false);
                annotation.setIndexStatus(IndexStatusType.UNAVAILABLE);
                annotation.setWordlistDocumentName(null);
                annotation.setIndexType(IndexTypeType.NONE);
            }
        }
        // drop the fulltext definition as well
        if (p_collection.hasFulltext())
        {
            // set the NativeStorageData's FullText
            NativeStorageData sData = (NativeStorageData)p_collection.getStorageData();
            sData.setFullText(null);
        }
        p_collection.getCollectionDataSource().rebuildNodeDefinitionList(p_runtime);
    }//removeIndexFromDescriptor()

    protected static void recreateIndexesBasedOnDescriptorInformation(QueryRuntime p_runtime,
        Collection p_collection)
        throws TLException
    {
        CollectionDescriptor descriptor = p_collection.getCollectionDescriptor();
        // create fulltext index if exists
        if ((((NativeStorageData)p_collection.getStorageData()).getFullText() != null))
        {
            // index creation registration
            callbackOnCreatingFullTextIndex(p_runtime, p_collection.getCollectionId());
        }

        NodeDefinitionData[] data = descriptor.getNodeDefinitions().getNode();
        for (int i = 0, size = data.length; i < size; i++)
        {
            TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation)data[ i ].getStorageAnnotation();
            IndexStatusType status = annotation.getIndexStatus();
            // Nodes with index status pending or available have their index recreated; others are left
            // alone.
            if (status.getType() == IndexStatusType.AVAILABLE_TYPE ||
                status.getType() == IndexStatusType.PENDING_TYPE)
            {
                TLXNodeDefinition nDef = (TLXNodeDefinition)p_collection.getNodeDefinitionList()
                    .get(data[ i ].getNumber());
                nDef.getIndex().recreateIndexForCopyCollection();
            }
        }//for
    } //recreateIndexesBasedOnDescriptorInformation()

    /**
     * The populator is registered as a synchronization on the current transaction, so it is called
     * back when that transaction completes. Any failure, including errors, is wrapped in
     * TLException.
     */
    private static void callbackOnCreatingFullTextIndex(QueryRuntime p_runtime, Id p_collId)
        throws TLException
    {
        try
        {
            FullTextPopulator ftp = new FullTextPopulator(p_runtime, p_collId);
            Server.getInstance().getTransactionManager().getTransaction().registerSynchronization(ftp);
        } catch (Throwable e)
        {
            throw new TLException(e);
        }
    }

    public final TLXFilePool getFilePool()
    {
        return m_tlxFilePool;
    }

    /**
     * Builds the index under this object's lock the first time it is needed, and returns null
     * while the collection has no full-text definition.
     */
    public final FullTextIndex getFullTextIndex()
    {
        synchronized (this)
        {
            if (m_fullTextIndex == null)
            {
                final NativeStorageData data = (NativeStorageData)m_associatedCollection.getStorageData();
                FullText ft = data.getFullText();
                if (ft != null)
                {
                    m_fullTextIndex = new FullTextIndex(ft);
                    // A stem index kept from before the start is read back from its journal.
                    try
                    {
                        Id id = m_associatedCollection.getCollectionId();
                        // With stemming on, the stem index for the collection is initialized only
                        // if the manager has none yet. An id lookup failure is only logged, and
                        // the new full-text index is returned anyway.
                        if (m_fullTextIndex.isWithStemming() && StemIndexManager.getInstance().lookup(id) == null)
                            StemIndexManager.getInstance().initialize(id);
                    }
                    catch (IdLookupException e)
                    {
                        TraceLogMessage.error(e);
                    }
                }
            }
            return m_fullTextIndex;
        }
    }

    /**
     * Returns the version fixed at construction, 2 or 3 by the constructors' assertions.
     */
    public final int getDataModelVersion()
    {
        return m_dataModelVersion;
    }
}//class TLXCollectionDataSource
