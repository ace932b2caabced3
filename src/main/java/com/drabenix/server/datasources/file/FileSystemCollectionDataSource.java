package com.drabenix.server.datasources.file;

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
import com.drabenix.server.URLRouter;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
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
import com.drabenix.server.datasources.file.jni.JniFileSystemUtility;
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
import com.drabenix.server.lock.Lockable;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.nodedefinitions.dna.DefaultDynamicAllocationModel;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationTrigger;
import com.drabenix.server.nodedefinitions.dna.ObfuscateNodeModel;
import com.drabenix.server.nodedefinitions.obfuscation.AdminOnlyModel;
import com.drabenix.server.nodedefinitions.obfuscation.DefaultObfuscationModel;
import com.drabenix.server.nodedefinitions.obfuscation.ObfuscationModel;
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
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.transaction.xa.XAResource;

/**
 * A collection data source supported by a file system.
 */
public class FileSystemCollectionDataSource extends AbstractCollectionDataSource implements IndexList {

    /** The data model version associated with this collection data source. */
    private final int m_dataModelVersion;

    /** The statistic associated with the TLX data source. */
    protected Statistics m_statistics;

    /** The TLX definition list of this collection. */
    protected TLXNodeDefinitionList m_nodeDefinitionList;

    /** The collection associated with this data source. */
    protected Collection m_associatedCollection;

    /** A boolean flag indicating whether the collection is opened. */
    protected boolean m_isOpen;

    /** The <code>IndexCreationManager</code> instance for this collection. */
    private IndexCreationManager m_indexCreationManager;

    /** A boolean flag indicating whether the collection is obfuscated. */
    private boolean m_isObfuscated;

    /** The <code>Selector</code> instance for this collection. */
    private Selector m_fullTextIndexPatternMatcher;

    /** Current <code>ObfuscationModel</code> instance for this collection. */
    private ObfuscationModel m_obfuscationModel;

    /** Current <code>DynamicAllocationTrigger</code> instance for this collection. */
    private DynamicAllocationTrigger m_dynamicAllocationTrigger;

    /** Current <code>ObfuscateNodeModel</code> instance for this collection. */
    private ObfuscateNodeModel m_obfuscateNodeModel;

    /** Cache of various prefixes for the collection. */
    protected CollectionPrefixHandler m_prefixHandler;

    /** Cache the instance of the <code>FullTextIndex</code> for the collection. */
    private FullTextIndex m_fullTextIndex;
	
	/** The xs:anyType type name used as a constant */
	private static final QName QNAME_AND_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "anyType");
	
	/** Table of dummy data values for various types */
	private static final String[][] TYPE_DUMMY_DATA = {
		{ "duration", "'P1Y'" },
		{ "dateTime", "'2001-01-01T00:00:00'" },
		{ "time", "'01:01:01'" },
		{ "date", "'2001-01-01'" },
		{ "gYearMonth", "'2001-01'" },
		{ "gYear", "'2001'" },
		{ "gMonthDay", "'--01-01'" },
		{ "gDay", "'---01'" },
		{ "gMonth", "'--01--'" },
		{ "boolean", "'true'" },
		{ "base64Binary", "'1234'" },
		{ "hexBinary", "'1234'" },
		{ "float", "'1.2'" },
		{ "double", "'1234'" },
		{ "anyURI", "'ftp://ftp.w3.org'" },
		{ "NCName", "'abc'" },
		{ "string", "'xxx'" },
		{ "normalizedString", "'xxx'" },
		{ "language", "'en-Us'" },
		{ "decimal", "'1.2'" },
		{ "integer", "'123'" },
		{ "nonPositiveInteger", "'-122'" },
		{ "long", "'123'" },
		{ "nonNegativeInteger", "'123'" },
		{ "negativeInteger", "'-123'" },
		{ "int", "'123'" },
		{ "unsignedLong", "'123'" },
		{ "positiveInteger", "'123'" },
		{ "short", "'123'" },
		{ "unsignedInt", "'123'" },
		{ "byte", "'123'" },
		{ "unsignedShort", "'123'" },
		{ "unsignedByte", "'123'" },
		{ "ID", "'abc'" },
		{ "id1", "'abc'" },
		{ "id2", "'abc'" }
	};
	

	/**
	 * Constructs an intsance of the <code>FileSystemCollectionDataSource</code> 
	 * class without an associated collection.
	 * 
	 * @param version - the associated data model version.
	 * @param statistics - the <code>Statistics</code> instance for this collection.
	 * 
	 * @see com.drabenix.server.collections.Statistics
	 */
    public FileSystemCollectionDataSource(int version, Statistics statistics)
    {
        // Only data model versions 2 and 3 are accepted, and this is checked only when assertions
        // are enabled.
        assert version == 2 || version == 3;

        m_dataModelVersion = version;
        // This form has no collection: no node definition list or prefix handler is built, no
        // triggers or storage data are applied, and m_isOpen stays false. Methods that dereference
        // m_associatedCollection need the other constructor.
        m_associatedCollection = null;

        m_nodeDefinitionList = null;

        m_statistics = statistics;

        m_obfuscationModel = DefaultObfuscationModel.getModelInstance();
    }

	/**
	 * Constructs an intsance of the <code>FileSystemCollectionDataSource</code> 
	 * class.
	 * 
	 * @param queryRuntime - the query runtime in which the data source is constructed.
	 * @param version - the associated data model version.
	 * @param collection - the associated collection.
	 * @param statistics - the <code>Statistics</code> instance for this collection.
	 * 
	 * @exception TLException if error occurs
	 * 
	 * @see com.drabenix.xquery.QueryRuntime
	 * @see com.drabenix.server.collections.Collection
	 * @see com.drabenix.server.collections.Statistics
	 */
    public FileSystemCollectionDataSource(QueryRuntime queryRuntime, int version, Collection collection, Statistics statistics) throws TLException
    {
        assert version == 2 || version == 3;

        m_dataModelVersion = version;
        m_associatedCollection = collection;

        m_statistics = statistics;

        // This must come before buildNodeDefinitionList, which switches to the admin-only model
        // when it finds a hidden definition. Assigning the default afterwards would throw that
        // switch away.
        m_obfuscationModel = DefaultObfuscationModel.getModelInstance();

        // go get the data for this collection
        buildNodeDefinitionList(queryRuntime);

        // Set instance variables
        m_isOpen = true;

        // Triggers are applied before the storage data. Both calls end in updateDNAModel, and the
        // second call builds the final chain from the trigger and the on-allocation model
        // together.
        onAlterTriggers(collection.getCollectionDescriptor().getTriggers(), null);

        onAlterCollection(queryRuntime, collection.getStorageData());
	}

	/**
	 * Creates a new collection data source with the copy of the associated collection.
	 * 
	 * @param queryRuntime - the current query runtime.
	 * @param aNewCollection - the new collection copy.
	 * 
	 * @return  the data source copy of the associated collection.
	 * 
	 * @exception TLException if error occurs.
	 * 
	 * @see com.drabenix.xquery.QueryRuntime
	 * @see com.drabenix.server.datasources.CollectionDataSource
	 * @see com.drabenix.server.collections.Collection
	 */
	protected CollectionDataSource createNewDataSource(QueryRuntime queryRuntime, Collection aNewCollection)
		throws TLException
	{
		return (new FileSystemCollectionDataSource(queryRuntime,
												    AbstractNativeDataSource.getDataModelVersion(aNewCollection),
												    aNewCollection, getStatistics()));
	}

	/**
	 * A function is invoked after a node allocation has occured.
     * 
     * @param queryRuntime - the current query runtime
     * @param definition - the definition of the node that has been allocated.
     * 
     * @exception TLException if error occurs.
	 */
    public void afterNodeAllocation(QueryRuntime queryRuntime, NodeDefinition definition) throws TLException
    {
        TLXNodeDefinition nodeDef = (TLXNodeDefinition) definition;

        // Trigger obfuscation if needed.
        if (isObfuscated()) {
            m_obfuscationModel.update(nodeDef);
        } else {
            if (!definition.isVisible()) {
                obfuscate();
                m_obfuscationModel.update(nodeDef);
            }
        }
        super.afterNodeAllocation(queryRuntime, definition);
    }

	/**
	 * Returns all indexes associated with this data source.
     * 
     * @param aQueryRuntime - the current query runtime instance
     * 
     * @return all indexes associated with this data source
	 */
    public Iterator<IndexInfo> indexes(QueryRuntime aQueryRuntime)
    {
        List<IndexInfo> indexes = new ArrayList<IndexInfo>();

        // Iterate over all node definitions.
        int nodeDefCount = m_nodeDefinitionList.size();
        // Node definitions are numbered from 1, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= nodeDefCount; i++)
        {
            TLXNodeDefinition nodeDef = null;
            Index nodeIndex = null;
            try
            {
                nodeDef = (TLXNodeDefinition) m_nodeDefinitionList.get(i);
                nodeIndex = nodeDef.getIndex();
            }
            catch(NodeDefinitionNotFoundException ndnfe)
            {
                // A definition that cannot be found, or whose index cannot be read, is left out of
                // the listing instead of failing it.
                continue;
            }
            catch(IndexException e)
            {
                continue;
            }

            if (nodeIndex == null)
                continue;
            // Definitions without an index, or whose index type is NONE, are not reported.
            if (nodeIndex.getIndexType() == IndexTypeType.NONE)
                continue;

            // The full path serves as both the index name and its pattern.
            indexes.add( new IndexInfo( nodeDef.getFullPath( ),
                                        nodeIndex.getIndexType().toString( ),
                                        nodeIndex.getIndexStatus().toString( ),
                                        nodeDef.getFullPath( ),
                                        nodeIndex.isUnique( ) ? "unique" : null ) );
        }

        // Process fulltext index
        FullTextIndex fullTextIndex = getFullTextIndex();
        if (fullTextIndex != null) {
            FullText fullTextDefinition = fullTextIndex.getDefinition();

            // Get the full text pattern
            StringBuilder patternInfo = new StringBuilder();
            IndexPattern indexPatterns = fullTextDefinition.getIndexPatterns();
            // Several patterns are joined with " | ", e.g. "/a/b" and "//c" give "/a/b | //c". No
            // patterns means the whole collection, shown as "*".
            if (indexPatterns != null && indexPatterns.getPatternCount() > 0) {
                int patternCount = indexPatterns.getPatternCount();
                for (int i = 0; i < patternCount; ++i) {
                    PatternType pattern = indexPatterns.getPattern(i);

                    patternInfo.append(pattern.getXPath());

                    if (i+1 < patternCount) {
                        patternInfo.append(" | ");
                    }
                }
            } else {
                patternInfo.append("*");
            }

            // Get the other parameters
            StringBuilder otherParams = new StringBuilder();
            // The result reads "language=" plus the language identifier, followed by " inmemory"
            // and " stemming" when those options are set.
            otherParams.append("language=");
            otherParams.append(fullTextIndex.getLanguage( ).getDefaultIdentifier( ));

            // in-memory
            if (fullTextIndex.isInMemory( )) {
               otherParams.append(" inmemory");
            }

            // stemming
            if (fullTextIndex.isWithStemming( )) {
               otherParams.append(" stemming");
            }

            indexes.add(new IndexInfo( "full-text",
                                       "Full Text",
                                       fullTextDefinition.getFulltextStatus( ).toString( ),
                                       patternInfo.toString( ),
                                       otherParams.length( ) > 0 ? otherParams.toString( ) : null));
         }

        return indexes.iterator( );
    }

	/**
	 * Indicates whether the data source supports the specified <code>Class</code>
	 * instance.
     * 
     * @param type - the class type to be tested
     * 
     * @return <code>true</code> if type is supported. <code>false</code> otherwise
	 */
    public boolean isSupported(Class<?> type)
    {
        if (type == FullTextIndex.class)
        {
            return true;
        }

        if (type == IndexList.class)
        {
            return true;
        }

        if (type == Index.class)
        {
            return true;
        }

        return super.isSupported(type);
    }

	/**
	 * Returns an <code>Object</code> instance that can be used to get more information 
	 * about how the underlying store of this collection data source represents the data. 
     * 
     * @param type - the class type to obtain the proprietary information for
     * 
     * @return the <code>Object</code> instance that can be used to get more information 
     * information about how the underlying store of this collection represents the data
	 */
    public Object discover(Class<?> type)
    {
        if (type == FullTextIndex.class)
	    {
            // This may return null when the collection has no full-text definition.
            return getFullTextIndex();
        }

        if (type == IndexList.class)
        {
            return this;
        }

        return super.discover(type);
    }

	/**
	 * Triggers signaled by the alter trigger DDL have changed.  We may need to create or 
	 * destroy a DynamicAllocationTrigger
     * 
     * @param triggers - the specified <code>Triggers</code> instance. It may be <code>null</code>
     * @param triggerClass - the class name of the trigger. It may be <code>null</code>
     * 
     * @exception TLException if error occurs
	 * 
	 * @see com.drabenix.server.dataobjects.Triggers
	 */
    public void onAlterTriggers(Triggers triggers, String triggerClass) throws TLException
    {
        // Both parameters are ignored. The before and after triggers are read by name from the
        // associated collection, so that collection must be set.
        Trigger before = m_associatedCollection.getTrigger("before-dna");
        Trigger after = m_associatedCollection.getTrigger("after-dna");

        if (before == null && after == null) {
            // With neither trigger present, the trigger model is dropped and updateDNAModel picks
            // the next model in line.
            m_dynamicAllocationTrigger = null;
        } else {
            // An existing trigger model is updated in place, so the instance already in the chain
            // is kept.
            if (m_dynamicAllocationTrigger != null) {
                m_dynamicAllocationTrigger.update(before, after);
            } else {
                m_dynamicAllocationTrigger = new DynamicAllocationTrigger(before, after);
            }
        }
        updateDNAModel();
    }

	/**
	 * A node definition has been altered by the alter node DDL. Switches to obfuscation 
	 * if the node is hidden and updates the obfuscation model.
     * 
     * @param definition - the corresponding node definition
     * 
     * @exception TLException if error occurs
	 * 
	 * @see com.drabenix.server.nodedefinitions.NodeDefinition
	 */
    public void onAlterNode(NodeDefinition definition) throws TLException
    {
        if (!definition.isVisible() && !isObfuscated()) {
            obfuscate();
        }
        if (isObfuscated()) {
            m_obfuscationModel.update((TLXNodeDefinition) definition);
        }
    }

	/**
	 * Handles some of the miscellaneous occurrence-checking. This includes on-allocation 
	 * visibility information.
     * 
     * @param queryRuntime - the <code>QueryRuntime</code> on which the alteration is performed 
     * @param storageData - the storage data of the collection
     * 
     * @exception TLException if error occurs
	 * 
	 * @see com.drabenix.xquery.QueryRuntime
	 */
    public void onAlterCollection(QueryRuntime queryRuntime, CollectionStorageData storageData) throws TLException
    {
        NativeStorageData nativeStorageData = (NativeStorageData) storageData;

        // This is cleared so beforeNodeAllocation rebuilds the matcher from the new full-text
        // patterns.
        m_fullTextIndexPatternMatcher = null;
        // This is reset before the check below, so the on-allocation model exists only while the
        // stored default visibility has type 1.
        m_obfuscateNodeModel = null;

        // A cached full-text index that no longer fits the stored definition is dropped;
        // getFullTextIndex rebuilds it on demand.
        if (m_fullTextIndex != null) {
            if (!m_fullTextIndex.isCompatibleWith(nativeStorageData.getFullText())) {
                m_fullTextIndex = null;
            }
        }

        OnNodeAllocation onNodeAllocation = nativeStorageData.getOnNodeAllocation();
        if (onNodeAllocation != null) {
            if (onNodeAllocation.getDefaultVisibility().getType() == Visibility.INVISIBLE_TYPE) {
                m_obfuscateNodeModel = new ObfuscateNodeModel();
            }
        }
        updateDNAModel();
    }

	/**
	 * Clears all the data in a collection but does not close or remove the collection.
     * 
     * @param queryRuntime - the current query runtime
     * 
     * @exception ClearDocumentsException if error occurs.
     * 
     * @see com.drabenix.xquery.QueryRuntime
	 */
    public void clear(QueryRuntime queryRuntime) throws ClearDocumentsException
	{
        try {
            InternalEntryId iid = new InternalEntryId(m_associatedCollection.getCollectionId());
            URL url = URLRouter.translate(iid.toUrl());
            File f = new File(url.getPath());
            File[] files = f.listFiles();
            if (files == null) {
                return;
            }

            // Delete all files in the collection.
            for (File file : files) {
                file.delete();
            }
        }
        catch (TLException e) {
            throw new ClearDocumentsException(e);
        }
	}

	/**
	 * Marks the collection data source as closed.
     * 
     * @exception CollectionDataSourceCloseException if error occurs
	 */
    public void close() throws CollectionDataSourceCloseException
    {
        m_isOpen = false;
    }

/**
	 * Deletes the entire collection, including the collection store itself.
     * 
     * @param queryRuntime - the current <code>QueryRuntime</code> instance
     * 
     * @exception CollectionDeleteException if error occurs.
     * 
     * @see com.drabenix.xquery.QueryRuntime
	 */
    public void delete(QueryRuntime queryRuntime) throws CollectionDeleteException
    {
        // Only closes the data source.
        try
        {
            close( );
        }
        catch ( TLException ex )
        {
            throw new CollectionDeleteException( ex.getCode(),
												ex.getExternalCode(),
												ex );
        }
    }

	/**
	 * Gets the <code>Id</code> list of all the children associated with the collection.
     * 
     * @return the <code>Id</code> list of all children of this collection
     * 
     * @exception ListChildrenException if error occurs
	 * 
	 * @see com.drabenix.server.names.Id
	 */
    public Id[] getChildren() throws ListChildrenException
	{
        try
        {
            InternalEntryId iid = new InternalEntryId(m_associatedCollection.getCollectionId());
            URL url = URLRouter.translate(iid.toUrl());
            File f = new File(url.getPath());
            // Each file name in the collection's directory becomes a document id. The order is
            // whatever File.list returns, which Java leaves unspecified.
            String[] fileChildren = f.list();
            Id[] documentIds = new Id[fileChildren.length];
            int index = 0;

            for (String fileName : fileChildren) {
                documentIds[index++] = new DocumentId(m_associatedCollection.getCollectionId(), fileName);
            }
            return documentIds;
        }
        catch (TLException e) {
            throw new ListChildrenException(e);
        }
	}

	/**
	 * Gets the <code>NodeDefinitionList</code> instance associated with the collection.
     * 
     * @return the <code>NodeDefinitionList</code> instance associated with the collection
	 */
    public NodeDefinitionList getNodeDefinitionList()
	{
        return m_nodeDefinitionList;
    }

	/**
	 * Rebuilds the collection's definition list with the current definitions 
	 * from the collection descriptor.
     * 
     * @param queryRuntime - the current query runtime in which the rebuild is being executed 
     * 
     * @exception TLException if error occurs
	 */
    public void rebuildNodeDefinitionList(QueryRuntime queryRuntime) throws TLException
	{
        buildNodeDefinitionList(queryRuntime);
    }

	/**
	 * Returns the prefix handler for this collection.
     * 
     * @return the prefix handler for this collection
	 */
    public CollectionPrefixHandler getCollectionPrefixHandler()
	{
        return m_prefixHandler;
    }

	/**
	 * Determines whether the collection data source is open.
     * 
     * @param queryRuntime - the current query runtime in which the check is executed
     * 
     * @return <code>true</code> if the collection data source is open. <code>false</code> otherwise.
     * 
     * @see com.drabenix.xquery.QueryRuntime
	 */
    public boolean isOpen(QueryRuntime queryRuntime)
	{
        return m_isOpen;
    }

	/**
	 * Opens a document contained by a collection. The default data source parameters are used.
     * 
     * @param queryRuntime - the current query runtime
     * @param id - the document id to be retrieved
     * 
     * @return the <code>DataSourceFile</code> instance constructed
     * 
     * @exception DataSourceFileOpenException if error occurs.
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.names.Id
     * @see com.drabenix.server.datasources.DataSourceFile
	 */
    public DataSourceFile openFile(QueryRuntime queryRuntime, Id id) throws DataSourceFileOpenException
	{
		return openFile(queryRuntime,
				id,
				CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS);
	}

	/**
	 * Opens a document contained by a collection.
     * 
     * @param queryRuntime - the current query runtime
     * @param id - the document id to be retrieved
     * @param collDataSourceParams - parameters used in the opening the file
     * 
     * @return the <code>DataSourceFile</code> instance constructed
     * 
     * @exception DataSourceFileOpenException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.names.Id
     * @see com.drabenix.server.datasources.DataSourceFile
     * @see com.drabenix.server.datasources.CollectionDataSourceParameters
	 */
    public DataSourceFile openFile(QueryRuntime queryRuntime, Id id, CollectionDataSourceParameters collDataSourceParams)
			throws DataSourceFileOpenException
	{

        InternalEntryId iid;
        try
        {
            // Get internal entry id from id
            iid = getDocumentEntryIdFromGivenDocumentId(id);
        }
        catch (IdLookupException e)
        {
            // The lookup failure is rethrown with the document id as its argument, so id must not
            // be null.
            CollectionIdLookupException ex = new CollectionIdLookupException(e);
            ex.setArguments(id.toString());
            throw ex;
        }
        // Create data source file with Entry ID
		FileSystemDataSourceFile fileSystemDataSourceFile = new FileSystemDataSourceFile(m_associatedCollection,
																		       this,
																		       m_dataModelVersion,
																		       m_nodeDefinitionList,
																		       iid,
																		       getStatistics());
        return fileSystemDataSourceFile;
    }

	/**
	 * Indicates whether the named document is existed in this collection.
     * 
     * @param queryRuntime - the current <code>QueryRuntime</code> instation
     * @param dId - the document id to be tested
     * 
     * @return <code>true</code> if the named document is existed in this collection. <code>false</code>
     *  otherwise.
     * 
     * @exception CollectionQueryException if error occurs.
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.names.Id
	 */
    public boolean documentExists(QueryRuntime queryRuntime, Id dId) throws CollectionQueryException
    {
        try
        {
            InternalEntryId iid = new InternalEntryId(dId);
            URL url = URLRouter.translate(iid.toUrl(), true);
            File f = new File(url.getPath());
            return f.exists();
        }
        catch (TLException e) {
            // A lookup or translation error is reported as "does not exist" instead of as
            // CollectionQueryException.
            return false;
        }
	}

	/**
	 * Determines the document count for the collection.
     * 
     * @param queryRuntime - the current query runtime instance
     * @param useDelTable - use deltable flag
     * 
     * @return the document count for the collection
     * 
     * @exception CollectionException if error occurs
	 * 
	 * @see com.drabenix.xquery.QueryRuntime
	 */
    public long documentCount( QueryRuntime queryRuntime, boolean useDelTable ) throws CollectionException
	{
        try {
            InternalEntryId iid = new InternalEntryId(m_associatedCollection.getCollectionId());
            URL url = URLRouter.translate(iid.toUrl());        
            return JniFileSystemUtility.countFiles(new File(url.getPath()), false);
        }
        catch (TLException e) {
            throw new CollectionException(null, null, e);
        }
    }

	/**
	 * Queries a collection.
     * 
     * @param queryRuntime - the current query runtime
     * @param iid - the collection id
     * @param filterSelector - the filter selector
     * 
     * @return the <code>Queriable</code> instance constructed
     * 
     * @exception QueryFailedException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.xquery.Queriable
     * @see com.drabenix.server.entryid.InternalEntryId
     * @see com.drabenix.xquery.tlx.filter.FilterSelector
	 */
    public Queriable query(QueryRuntime queryRuntime, InternalEntryId iid, FilterSelector filterSelector)
			throws QueryFailedException
	{
		try
		{
			return queryImpl(queryRuntime, iid, filterSelector);
		}
		catch (TLException e)
		{
			throw new QueryFailedCollectionIDLookupException(e);
		}
	}

	/**
	 * Returns the statistics instance of this data source.
     * 
     * @return the statistics instance of this data source
	 * 
     * @see com.drabenix.server.collections.Statistics
	 */
    public Statistics getStatistics()
	{
        return m_statistics;
    }

	/**
	 * Creates a new collection that has exactly the same node definitions, indexes, 
	 * and triggers as this data source.
     * 
     * @param aQueryRuntime - the provided query runtime
     * @param aNewCollection - the newly created collection
     * @param aNewCollectionDocumentLocation - the absolute URI of the document to copy.
     * @param copyIndex - boolean indicating whether or not the indexes are copied
     * @param aNewCollectionParentId - parent of the new collection
     * 
     * @return the <code>Collection</code> instance constructed
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.collections.Collection
     * @see com.drabenix.server.names.Id
	 */
    public Collection copyCollection(QueryRuntime aQueryRuntime, 
										Collection aNewCollection, 
										URI aNewCollectionDocumentLocation,
										boolean copyIndex,
										Id aNewCollectionParentId)
			throws TLException
	{
        // The clone gets its own data source built from aNewCollection and is saved before
        // anything else is copied.
        Collection newCollection = aNewCollection.cloneCollection(aQueryRuntime, aNewCollectionDocumentLocation,
																aNewCollectionParentId,
																createNewDataSource(aQueryRuntime, aNewCollection));		

		newCollection.save(aQueryRuntime);
		// Without index copying, index settings and the full-text definition are removed from the
		// clone's descriptor and saved again before the native copy. The native copy reads from
		// aNewCollection's store and writes into the clone's.
		if( copyIndex == false )
		{	
			removeIndexFromDescriptor( aQueryRuntime, newCollection );		
			newCollection.save(aQueryRuntime);
		}

		// Copy the collection data at the native layer.
		executeCopyCollectionInNativeLayer( aNewCollection.getCollectionId(),
											newCollection.getCollectionId());
	
                // Recreate the indexes if copyIndex is true.
		if( copyIndex == true )
		{		
		    // Indexes are rebuilt only after the native copy, so they cover the copied data.
		    recreateIndexesBasedOnDescriptorInformation( aQueryRuntime, newCollection );
		}
        return newCollection;
	}

	/**
	 * Generate collection-related commands that can re-create this
	 * data source.
     * 
     * @param dest - the destination in which the generated XQuery commands are written to
     * @param beforeDeclSeparatorToken - the before declaration separation token
     * @param afterDeclSeparatorToken - the after declaration separation token
     * @param defaultCollection - <code>true</code> if this is the default collection. It should be
     * <code>false</code> otherwise
     * 
	 * @exception TLException if error occurs
	 * 
	 * @see com.drabenix.xml.io.OutputSequence
	 */
    public void generateXQueryCommands(OutputSequence dest, int beforeDeclSeparatorToken, int afterDeclSeparatorToken, boolean defaultCollection)
			throws TLException
	{
	}

	/**
	 * Turn the given node definition table into a path and return it.
     * 
     * @param NodeDefs - the node definition data
     * @param i - the index number for the node definition data
     * @param name - the name of the node
     * 
     * @return the path of the specified nodeDefs
     * 
     * @see com.drabenix.server.dataobjects.NodeDefinitionData
     */
    protected static String nodePath(NodeDefinitionData[] NodeDefs, int i, String name) {
        UnsyncStringBuffer path = new UnsyncStringBuffer(47);
        Stack stack = new Stack();

        // depth limit set to 200
        int j = 200;

        // This walks from node i up through 1-based parent numbers until it reaches parent 0,
        // pushing each node. The counter starts at 200 and is decremented before the test, so at
        // most 199 levels are taken; this also stops a loop in the parent links. A deeper chain
        // logs an error and gives "<error>".
        for (int xi = i; xi > 0; xi = NodeDefs[xi - 1].getParentNode()) {
            if (--j <= 0) {
                TraceLogMessage.error("Node structure too deep: " + name);
                return "<error>";
            }

            NodeDefinitionData nd = NodeDefs[xi - 1];
            stack.push(nd);
        }

        // Popping reverses the leaf-to-root walk. Example: with node 1 = element a (parent 0),
        // node 2 = element b (parent 1) and node 3 = attribute c (parent 2), nodePath(defs, 3,
        // name) gives "/a/b/@c".
        while (!stack.isEmpty()) {
            NodeDefinitionData nd = (NodeDefinitionData) stack.pop();
            path.append('/');
            if (nd.getNodeType() == NodeTypeType.ATTRIBUTE) {
                path.append('@');
            }
            path.append(nd.getLocalName());
        }

        return path.toString();
    }

	/**
	 * Generate an XQuery constructor expression that can be used to test
	 * the values for this node.
     * 
     * @param buf - the buffer in which this function generates the XML
     * @param nodeDefs - the node definition list
     * @param i - the index number
	 */
    protected static void generateSampleXml(UnsyncStringBuffer buf, NodeDefinitionData[] nodeDefs, int i) {
        // i is a 1-based node number. Children are the entries whose parent number equals i, and
        // they are passed on as j + 1.
        NodeDefinitionData nodeData = nodeDefs[i - 1];

        // Only element and attribute node types produce output; any other type leaves buf
        // unchanged.
        switch (nodeData.getNodeType().getType()) {
            case NodeTypeType.ATTRIBUTE_TYPE:
                // attribute
                buf.append("attribute ").append(nodeData.getLocalName());
                buf.append(" { ").append(typedValue(nodeData.getSchemaType())).append(" }");
                break;

            case NodeTypeType.ELEMENT_TYPE:
                // element
                if (nodeData.getSchemaType().equals(QNAME_AND_TYPE)) {
                    // Complex Type
                    buf.append("element ").append(nodeData.getLocalName()).append(" { ");

                    boolean hasChildren = false;
                    for (int j = 0; j < nodeDefs.length; ++j) {
                        NodeDefinitionData childNodeData = nodeDefs[j];
                        if (childNodeData.getParentNode() == i) {
                            comma(buf, hasChildren);
                            buf.append(' ');
                            generateSampleXml(buf, nodeDefs, j + 1);
                            hasChildren = true;
                        }
                    }
                    if (!hasChildren) {
                        // an anyType with no values must need a value.
                        buf.append("'xxx'");
                    }
                    buf.append(" }");
                } else {
                    // Simple Element
                    buf.append("element ").append(nodeData.getLocalName());
                    buf.append(" { ").append(typedValue(nodeData.getSchemaType())).append(" }");
                }
                break;
        }
    }

	/**
	 * Get a sample value for the given atomic type.
     * 
     * @param type - the provided qname
     * 
     * @return a sample value for the given atomic type
     * 
	 * @see com.drabenix.util.xml.QName
	 */
    protected static UnsyncStringBuffer typedValue(QName type) {
        UnsyncStringBuffer buff = new UnsyncStringBuffer();
        // Types outside the XML Schema namespace, and xs:anyType, yield an empty buffer, so the
        // caller emits an empty enclosed expression such as "element e {  }".
        if (type.getNamespaceURI().equals(Namespaces.XS_URI)) {
            CharArrayReference localType = type.getLocalName();
            if (localType.equals("anyType")) {
                // do nothing
                return buff;
            } else if (localType.equals("anySimpleType")) {
                buff.append("'xxx'");
            } else if (localType.equals("QName")) {
                buff.append("fn:expanded-QName( 'abc', 'def' )");
            } else {
                // Each row of TYPE_DUMMY_DATA pairs a local type name with a quoted literal that
                // is inserted verbatim. The lookup is linear and the first matching row wins, e.g.
                // xs:date gives "xs:date( '2001-01-01' )". An unlisted type gets 'unknown'.
                String value = "'unknown'";

                /*
				 * Lookup the dummy data for various types
				 */
                for (int i = 0; i < TYPE_DUMMY_DATA.length; i++) {
                    String[] info = TYPE_DUMMY_DATA[i];
                    if (localType.equals(info[0])) {
                        value = info[1];
                        break;
                    }
                }

                buff.append("xs:").append(type.getLocalName());
                buff.append("( ").append(value).append(" )");
            }
        }
        return buff;
	}

	/**
	 * Loads the node definition list and prefix table from the collection descriptor.
     * 
     * @param queryRuntime - the current query runtime
     * 
	 * @exception CollectionDataSourceException if error occurs
	 * 
	 * @see com.drabenix.xquery.QueryRuntime
	 */
    private void buildNodeDefinitionList(QueryRuntime queryRuntime) throws CollectionDataSourceException {
        try {
            // Any failure while loading the list or the prefix table is wrapped in
            // CollectionDataSourceException. The fields may then already hold the new, partly
            // loaded objects.
            m_nodeDefinitionList = new TLXNodeDefinitionList(m_associatedCollection);
            m_nodeDefinitionList.load(queryRuntime, m_associatedCollection.getCollectionDescriptor());

            m_prefixHandler = new CollectionPrefixHandler(m_associatedCollection);
            m_prefixHandler.load(m_associatedCollection.getPrefixTable());
        } catch (Exception e) {
            throw new CollectionDataSourceException(e);
        }

        // Check for hidden data.
        Iterator i = m_nodeDefinitionList.iterator();
        while (i.hasNext()) {
            TLXNodeDefinition nodeDef = (TLXNodeDefinition) i.next();
            if (!nodeDef.isVisible()) {
                if (!isObfuscated()) {
                    obfuscate();
                }
                m_obfuscationModel.update(nodeDef);
            }
        }
	}

	/**
	 * Get the entry id for this collection
     * 
     * @return the entry id for this collection
     * 
     * @exception IdLookupException if error occurs
     * 
     * @see com.drabenix.server.entryid.InternalEntryId
	 */
    private InternalEntryId getCollectionEntryIdAssociated() throws IdLookupException {
        InternalEntryId iid = new InternalEntryId();

        if (m_associatedCollection != null && m_associatedCollection.getCollectionId() != null) {
            // The database id is taken as the parent of the collection id.
            iid.setDatabaseId(m_associatedCollection.getCollectionId().getParentId());
            iid.setCollectionId(m_associatedCollection.getCollectionId());
        } else {
            // This is thrown for an instance built without a collection, or whose collection has
            // no id.
            throw new CollectionIdLookupFailedException();
        }
        return iid;
    }

	/**
	 * Obtains the document entry ID information from the given document id.
     * 
     * @param documentId -  the provided document id
     * 
     * @return the document entry ID information from the given document id
     * 
     * @exception IdLookupException if error occurs
     * 
     * @see com.drabenix.server.entryid.InternalEntryId
	 */
    protected InternalEntryId getDocumentEntryIdFromGivenDocumentId(Id documentId) throws IdLookupException {
        assert (documentId != null);

        InternalEntryId iid = getCollectionEntryIdAssociated();
        iid.setDocumentId(documentId);

        return iid;
	}

	/**
	 * Gets the XA resource for this collection.
     * 
     * @exception RetrieveXAResourceFailureException if error occurs
     * 
     * @see javax.transaction.xa.XAResource
	 */
    public XAResource getXAResource() throws RetrieveXAResourceFailureException{
        return m_associatedCollection.getXAResource();
    }

	/**
	 * Synchronizes the indexes on this collection with the indexes on the provided 
	 * collection. The synchronization results in newly created indexes on a collection, 
	 * also existing on the other. If inclusive is <code>true</code>, identical indexes 
	 * on both sides are recreated as well in order to reflect any changes that might 
	 * have been made to the index definition.
     * 
     * @param queryRuntime - the <code>QueryRuntime</code> on which the alteration is performed
     * @param aCollection - the provided <code>Collection</code>
     * @param inclusive - a boolean flag indicating if identical indexes on both sides 
     * are recreated or not.
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.collections.Collection
	 */
    public void indexSynchronization(QueryRuntime queryRuntime, Collection aCollection, boolean inclusive) throws TLException
    {
        ArrayList changedDefinitions = new ArrayList();

        doSynchTLXIndex(queryRuntime, aCollection, inclusive, true, changedDefinitions);

        // When inclusive, the first pass records in changedDefinitions the destination definitions
        // it has just indexed. The reverse pass walks the destination's definitions and treats
        // those as already indexed, so indexes created a moment ago are not copied back.
        if (inclusive) {
            doSynchTLXIndex(queryRuntime, aCollection, inclusive, false, changedDefinitions);
        }


        doSynchFulltext(queryRuntime, aCollection, inclusive);
    }

	/**
	 * Returns 0 because basis collections are not supported in this collection data source.
     * 
     * @return 0 because basis collections are not supported in this collection data source
	 */
    public long getLastBasisUpdateTime() {return 0L;}

	/**
	 * Does nothing because basis collections are not supported.
     * 
     * @param lastBasisUpdate - the last basis update time
	 */
    public void setLastBasisUpdateTime(long lastBasisUpdate) {}

	/**
	 * This method should be called to allow the cdsm to veto collection-modifying 
	 * operations. A denial result indicates that an ongoing synchronization activity 
	 * precludes the operation.
     * 
     * @param queryRuntime - the current query runtime
     * 
     * @return <code>Lockable.DENIED</code> if an ongoing synchronization activity precludes the operation.
     * <code>Lockable.ALLOWED</code> otherwise
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.server.lock.Lockable
     * @see com.drabenix.xquery.QueryRuntime
	 */
    public synchronized Lockable acquireLockableOnCollectionModification(QueryRuntime queryRuntime)
			throws TLException
	{
        InternalEntryId iid = new InternalEntryId(m_associatedCollection.getCollectionId());

        // Modification is denied while the server synchronization manager holds a lock on this
        // collection's entry.
        if (Server.getInstance().getServerSynchronizationManager().isLocked(iid)) {
            return Lockable.DENIED;
        }
        return Lockable.ALLOWED;
    }

	/**
	 * Handles TLX-specific index pattern processing, and node definition lookups.
     * 
     * @param queryRuntime - the query runtime to be used for this operation
     * @param newNodeDefinition - the newly allocated node definition
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.nodedefinitions.NodeDefinition
	 */
    public void beforeNodeAllocation(QueryRuntime queryRuntime, NodeDefinition newNodeDefinition)
			throws TLException
	{
        // The superclass runs first, then matching index patterns are applied, and only then is
        // the full-text annotation set.
        super.beforeNodeAllocation(queryRuntime, newNodeDefinition);

        // Handle any suppressed indexing that may be
        // pertinent to this node.
        applyExistingIndexPatterns(queryRuntime, (TLXNodeDefinition) newNodeDefinition);

        NativeStorageData storageData = (NativeStorageData) m_associatedCollection.getCollectionDescriptor().getStorageData();
        FullText fullTextDefinition = storageData.getFullText();

        if (fullTextDefinition != null) {
            IndexPattern indexPatterns = fullTextDefinition.getIndexPatterns();

            // The matcher is built once from the stored patterns and cached until
            // onAlterCollection clears it. With no patterns, every node matches.
            if (m_fullTextIndexPatternMatcher == null) {
                if (indexPatterns == null || indexPatterns.getPatternCount() == 0) {
                    m_fullTextIndexPatternMatcher = Selector.SELECT_ALL_SELECTOR;
                } else {
                    m_fullTextIndexPatternMatcher = new Selector();
                    for (int i = 0, n = indexPatterns.getPatternCount(); i < n; i++) {
                        // A pattern that fails to parse is logged and skipped, so it matches
                        // nothing while the other patterns still apply.
                        try {
                            PatternType pattern = indexPatterns.getPattern(i);
                            IndexPatternRestrictedXPathParser parser = new IndexPatternRestrictedXPathParser(ServerRuntime.getInstance());
                            // Each pattern is parsed with its own namespace setting.
                            parser.setNameSpaceType(pattern.getNameSpaceElement());
                            Selector indexSelector = parser.parse(new CharString(pattern.getXPath()));
                            pattern.setType(pattern.getType());
                            m_fullTextIndexPatternMatcher.addSelector(indexSelector);
                        } catch (ValidationException ex) {
                            TraceLogMessage.trace(LogEventLevel.ERROR, ex);
                        } catch (InvalidIndexPatternException ex) {
                            TraceLogMessage.trace(LogEventLevel.ERROR, ex);
                        }
                    }
                }
            }

            NodeDefinition parent = newNodeDefinition.getParentNodeDefinition();

            boolean implicitParent = false;
            if (parent != null) {
                TLXNodeStorageAnnotation parentAnnotation = (TLXNodeStorageAnnotation) parent.getStorageAnnotation().getRawData();
                implicitParent = parentAnnotation.getFullText() != null;
            }

            boolean directMatch = m_fullTextIndexPatternMatcher.match(newNodeDefinition);
            // A child whose parent carries a full-text annotation inherits it even without a
            // direct match, except for attributes, and is marked as matched by context. Example:
            // with a pattern matching only /doc, element /doc/p is indexed with matchByContext
            // true, while /doc/@id is indexed only if a pattern matches it.
            if (directMatch || (implicitParent && newNodeDefinition.getNodeType() != NodeTypeType.ATTRIBUTE)) {
                TLXNodeStorageAnnotation annotation = (TLXNodeStorageAnnotation) newNodeDefinition.getStorageAnnotation().getRawData();
                FulltextType childType = new FulltextType();
                childType.setMatchByContext(!directMatch);
                childType.setStatus(FulltextStatus.INDEXED);

                annotation.setFullText(childType);
            }
        }
	}

	/**
	 * Queries a collection.
     *  
     * @param queryRuntime - the current query runtime
     * @param iid - the collection ID
     * @param filterSelector - a <code>FilterSelector</code> instance used to filter the query result
     * 
     * @return a streaming Queriable instance
     * 
     * @exception QueryFailedException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.entryid.InternalEntryId
     * @see com.drabenix.xquery.Queriable
     * @see com.drabenix.xquery.tlx.filter.FilterSelector
	 */
    protected Queriable queryImpl(QueryRuntime queryRuntime, InternalEntryId iid, FilterSelector filterSelector)
			throws QueryFailedException
	{
        try {
            URL url = URLRouter.translate(iid.toUrl());

            FileSystemDescriptor fsd = new FileSystemDescriptor(m_associatedCollection,
																		URLRouter.getFilePath(url));
            return new FileSystemStreamingQueriable(queryRuntime, fsd, iid, false, filterSelector);
        }
        catch (TLException e) {
            throw new QueryFailedCollectionIDLookupException(e);
        }
	}

	/**
	 * Updates the dna model associated with this collection
	 */
    private void updateDNAModel() {

        // Determine which model will be the head of the chain.
        DynamicAllocationModel topmost = DefaultDynamicAllocationModel.getInstance();

        if (m_dynamicAllocationTrigger != null) {
            topmost = m_dynamicAllocationTrigger;

            // Need to insert m_obfuscateNodeModel into the chain
            if (m_obfuscateNodeModel != null) {
                m_dynamicAllocationTrigger.target(m_obfuscateNodeModel);
            }
        } else if (m_obfuscateNodeModel != null) {
            topmost = m_obfuscateNodeModel;
        }

        // associate the topmost model with the collection.
        associate(topmost);
    }

	/**
	 * Indicates whether this collection is obfuscated.
     * 
     * @return <code>true</code> if this collection is obfuscated. <code>false</code>
     * otherwise
	 */
    private synchronized boolean isObfuscated() {
        return m_isObfuscated;
    }

	/**
	 * Switches this collection to the admin-only obfuscation model.
	 */
    private synchronized void obfuscate() {
        m_obfuscationModel = new AdminOnlyModel();
        m_isObfuscated = true;
    }

	/**
	 * Synchronizes the fulltext index information on this collection with the provided 
	 * collection. The synchronization results in newly created fulltext index on a 
	 * collection, also existing on the other. If bothWays is <code>true</code>, identical 
	 * fulltext indexes on both sides are recreated as well in order to reflect any 
	 * changes that might have been made to the fulltext index definition.
     * 
     * @param queryRuntime - the <code>QueryRuntime</code> on which the alteration is performed
     * @param destination - the <code>Collection</code> instance that is the synchronization target
     * @param bothWays - indicates whether identical indexes on both sides should be synchronized or not.
     * 
     * @exception TLException if error occurs.
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.collections.Collection
	 */
    protected void doSynchFulltext(QueryRuntime queryRuntime, Collection destination, boolean bothWays) throws TLException {
        boolean sourceHasFulltext = m_associatedCollection.hasFulltext();
        boolean destinationHasFulltext = destination.hasFulltext();

        // If only the source has full text, an index is created on the destination from the source
        // definition. If both have it, the source is synchronized to the destination, and also
        // back when bothWays. If only the destination has it, an index is created here, but only
        // when bothWays.
        if (sourceHasFulltext) {
            if (!destinationHasFulltext) {
                FullText fullTextDefinition = ((NativeStorageData) m_associatedCollection.getStorageData()).getFullText();
                FullTextIndexFunctions.createIndexHelper(new DefaultSystemContext(), destination, new FullTextIndex(fullTextDefinition), null, false);
            } else {
                // both sides have fulltext
                FullTextIndexFunctions.synchFullTextIndexes(queryRuntime, m_associatedCollection, destination);

                if (bothWays) {
                    FullTextIndexFunctions.synchFullTextIndexes(queryRuntime, destination, m_associatedCollection);
                }
            }
        } else if (bothWays && destinationHasFulltext) {
            // the destination has fulltext but the source does not
            FullText fullTextDefinition = ((NativeStorageData) destination.getStorageData()).getFullText();
            FullTextIndexFunctions.createIndexHelper(new DefaultSystemContext(), m_associatedCollection, new FullTextIndex(fullTextDefinition), null, false);
        }
	}

	/**
	 * Synchronizes the TLX index information on this collection with the provided collection. 
	 * The synchronization results in newly created TLX indexes on a collection, also existing 
	 * on the other. If bothWays is <code>true</code>, identical TLX indexes on both sides 
	 * are recreated as well in order to reflect any changes that might have been made to 
	 * the TLX index definition.
     * 
     * @param queryRuntime - the <code>QueryRuntime</code> on which the alteration is performed
     * @param destination - the <code>Collection</code> instance that is the synchronization target
     * @param bothWays - indicates whether identical indexes on both sides should be synchronized or not.
     * @param sourceToDest - a boolean flag indicating whether the synchronization is from this collection 
     * to the provided collection or in the reverse direction.
     * @param changedDefs - node definitions whose indexes were created during the source to target pass
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.collections.Collection
     * @see com.drabenix.server.nodedefinitions.NodeDefinition
	 */
    protected void doSynchTLXIndex(QueryRuntime queryRuntime, Collection destination, boolean bothWays, boolean sourceToDest, List<NodeDefinition> changedDefs) throws TLException
    {
        Collection sourceColl = null;
        Collection destColl = null;
        TLXNodeDefinition destinationNode = null;

        if (sourceToDest) {
            sourceColl = m_associatedCollection;
            destColl = destination;
        } else {
            sourceColl = destination;
            destColl = m_associatedCollection;
        }

        Iterator iter = sourceColl.getNodeDefinitionList().iterator();

        while (iter.hasNext()) {
            boolean destinationHasIndex = false;
            TLXNodeDefinition sourceNode = (TLXNodeDefinition) iter.next();

            // Only indexed source definitions are considered. The destination definition is looked
            // up by name, parent definition and node type.
            if (sourceNode.getMetaNode().isIndexed()) {
                try {
                    if (sourceToDest) {
                        destinationNode = (TLXNodeDefinition) destColl.getNodeDefinitionList().get(
                            sourceNode.getName(),
                            sourceNode.getParentNodeDefinition(),
                            sourceNode.getNodeType());

                        destinationHasIndex = destinationNode.getMetaNode().isIndexed();
                    } else {
                        // In the reverse pass, a node indexed by the forward pass came from this
                        // collection, so it counts as already indexed without a lookup.
                        if (changedDefs.contains(sourceNode)) {
                            destinationHasIndex = true;
                        } else {
                            destinationNode = (TLXNodeDefinition) destColl.getNodeDefinitionList().get(
                                sourceNode.getName(),
                                sourceNode.getParentNodeDefinition(),
                                sourceNode.getNodeType());

                            destinationHasIndex = destinationNode.getMetaNode().isIndexed();
                        }
                    }
                } catch (NodeDefinitionNotFoundException ex) {
                    // This node definition does not exist in the destination, so we need to create it.
                    NodeDefinitionData nodeDefData = new NodeDefinitionData();
                    // A missing definition is allocated in the destination with the source's local
                    // name, node type, schema type, namespace, parent number and depth. It is then
                    // indexed below, because destinationHasIndex stays false.
                    nodeDefData.setLocalName(sourceNode.getLocalName());
                    nodeDefData.setNodeType(sourceNode.getNodeType());
                    QName schemaTypeName = sourceNode.getSchemaTypeName();
                    nodeDefData.setSchemaType(schemaTypeName);
                    nodeDefData.setNamespaceUri(sourceNode.getNamespaceUri());
                    nodeDefData.setParentNode(sourceNode.getParentNodeNumber());

                    if (sourceToDest) {
                        destinationNode = (TLXNodeDefinition) destColl.allocateNodeDefinition(
                            queryRuntime,
                            sourceNode.getName(),
                            nodeDefData,
                            sourceNode.getDepth());
                    } else {
                        destinationNode = (TLXNodeDefinition) destColl.allocateNodeDefinition(
                            queryRuntime,
                            sourceNode.getName(),
                            nodeDefData,
                            sourceNode.getDepth());
                    }
                }

                if (!destinationHasIndex) {
                    if (sourceToDest && bothWays) {
                        // This is recorded only when a reverse pass will follow. The list holds
                        // definitions of the destination collection, and those become the source
                        // nodes of that pass.
                        changedDefs.add(destinationNode);
                    }

                    TLXStorageAnnotation sourceTLXAnnotation = (TLXStorageAnnotation) sourceNode.getStorageAnnotation();
                    TLXStorageAnnotation destinationTLXAnnotation = (TLXStorageAnnotation) destinationNode.getStorageAnnotation();

                    // Status and type are copied from the source before recreateIndex, so the
                    // rebuilt index uses the copied settings.
                    destinationTLXAnnotation.setIndexStatus(sourceTLXAnnotation.getIndexStatus());
                    destinationTLXAnnotation.setIsIndexed(true);
                    destinationTLXAnnotation.setIndexType(sourceTLXAnnotation.getIndexType());

                    destinationNode.getIndex().recreateIndex(true);
                }
            }
        }

        // The collection that received new definitions or index settings is saved: the destination
        // after a forward pass, this collection after a reverse pass.
        if (sourceToDest) {
            destination.save(queryRuntime);
        } else {
            m_associatedCollection.save(queryRuntime);
        }
    }

	/**
	 * apply the index information within the matching containing index pattern 
	 * in the pattern list to newly allocated node.
     * 
     * @param queryRuntime - the query runtime to be used for this operation
     * @param nodeDefinition - the newly allocated node definition
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
     * @see com.drabenix.server.dsa.tlx.TLXNodeDefinition
	 */
    private void applyExistingIndexPatterns(QueryRuntime queryRuntime, TLXNodeDefinition nodeDefinition)
			throws TLException
	{
        int idxType = -1;

        Selector idxPatSelector =
            m_associatedCollection.getIndexPatternSelector();

        if (idxPatSelector.match(nodeDefinition)) {
            // Resolve the index type named by the matching pattern, if any.
            String rvType = idxPatSelector.getType();
            if (rvType != null) {
                // A prefix is stripped before the lookup, e.g. "xs:date" becomes "date". With no
                // colon, indexOf gives -1 and the whole string is used. The name is always
                // resolved in the XML Schema namespace.
                String rvStrType = rvType.substring(rvType.indexOf(':')+1);
                SchemaType type =
                    SchemaTypeFactory.getInstance().getSchemaTypeFromQName(
                        new QName(
                            SchemaType.SCHEMA_URI,
                            new CharString(rvStrType)));
                if (type == null) {
                    // An unknown type name aborts with a type error instead of falling back to the
                    // node's schema type.
                    throw TypeException.unknownType(rvType);
                } else {
                    idxType = type.getIntValue();
                }
            }

            if (idxType == -1) {
                // there was no specified type, so punt and use the
                // node's schema type index
                idxType = nodeDefinition.getSchemaType().getIntValue();
            }

            TLXIndex index = new TLXIndex(m_associatedCollection.getCollectionId(), nodeDefinition, false, idxType, true, false);

            // There is one manager per data source, created on the first match. It is registered
            // once with the top-level session of the reload handler, which must already be set.
            if (m_indexCreationManager == null) {
                m_indexCreationManager = new IndexCreationManager(m_associatedCollection.getCollectionId());
            }

            if (!m_indexCreationManager.isRegisteredWithTransaction()) {
                assert m_reloadHandler != null : "CollectionImpl:onDNA():: registerReloadUpdateCollectionHandler() should have beed called";
                m_indexCreationManager.register(m_reloadHandler.getTopLevelSession());
            }
            // Pending indexes are keyed by node number.
            m_indexCreationManager.addIndex(queryRuntime, nodeDefinition.getNodeNumber(), index);
        }
	}

	/**
	 * Emits a comma to a buffer if a flag is set
     * 
     * @param buffer - the buffer to be emitted
     * @param flag - the flag indicating whether the comma is to be emitted or not
	 */
    protected static void comma(UnsyncStringBuffer buffer, boolean flag) {
        if (flag) {
            buffer.append(',');
        }
    }

	/**
	 * Executes copy collection at the native layer.
     * 
     * @param sourceId - the source collection id
     * @param destinationId - the destination collection id
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.server.names.Id
	 */
    protected static void executeCopyCollectionInNativeLayer(Id sourceId, Id destinationId)
			throws TLException
	{
        TLXFile sourceCollectionTLXFile = null;
        TLXFile destinationCollectionTLXFile = null;
		boolean copyCollection = true;

        // Both files are released in the finally block even when the second acquisition or the
        // copy throws. The null checks skip any file that was never acquired.
        try {
		    sourceCollectionTLXFile = TLXResourceManager.getInstance().
                                           acquireTLXFile( new InternalEntryId(sourceId) );

		    destinationCollectionTLXFile = TLXResourceManager.getInstance().
                                           acquireTLXFile( new InternalEntryId(destinationId) );

            sourceCollectionTLXFile.copyCollection( destinationCollectionTLXFile.getAPickFileHandle(0), 
								copyCollection);
        } finally {
            if(sourceCollectionTLXFile != null) {
				TLXResourceManager.getInstance().releaseTLXFile(sourceCollectionTLXFile);
            }
            if(destinationCollectionTLXFile != null) {
				TLXResourceManager.getInstance().releaseTLXFile(destinationCollectionTLXFile);
            }
        }
	}

	/**
	 * Remove all indexes 
     * 
     * @param queryRuntime - the provided query runtime
     * @param aNewCollection - the new collection
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
	 */
    protected static void removeIndexFromDescriptor
        ( QueryRuntime queryRuntime, Collection aNewCollection )
        throws TLException
    {
        CollectionDescriptor descriptor = aNewCollection.getCollectionDescriptor();

        NodeDefinitionData[] nodeDefs = descriptor.getNodeDefinitions().getNode();

        // Remove indexes from node
        for (int i = 0; i < nodeDefs.length; i++) {
            TLXNodeStorageAnnotation tlxSA = (TLXNodeStorageAnnotation) nodeDefs[i].getStorageAnnotation();
            // Only definitions whose index status is available are cleared; the others keep their
            // index settings.
            if (tlxSA.getIndexStatus().getType() == IndexStatusType.AVAILABLE_TYPE ) {

                tlxSA.setIndexed(false);
                tlxSA.setIsUnique(false);
                tlxSA.setIndexStatus(IndexStatusType.UNAVAILABLE);
                tlxSA.setWordlistDocumentName(null);
                tlxSA.setIndexType(IndexTypeType.NONE);
            }
        }

        if ( aNewCollection.hasFulltext() )
        {
            NativeStorageData nsd = (NativeStorageData)aNewCollection.getStorageData();
            nsd.setFullText(null);         
        }
        
        // The in-memory list is rebuilt so it reflects the edited descriptor. Nothing is saved
        // here; copyCollection saves afterwards.
        aNewCollection.getCollectionDataSource().rebuildNodeDefinitionList( queryRuntime );
         
    }

	/**
	 * Recreate indexes based on descriptor information
     * 
     * @param queryRuntime - the provided <code>QueryRuntime</code> instance
     * @param aNewCollection - the new collection
     * 
     * @exception TLException if error occurs
     * 
     * @see com.drabenix.xquery.QueryRuntime
	 */
    protected static void recreateIndexesBasedOnDescriptorInformation
        ( QueryRuntime queryRuntime, Collection aNewCollection )
        throws TLException
    {

        CollectionDescriptor descriptor = aNewCollection.getCollectionDescriptor();

        NativeStorageData descriptorStorageData = (NativeStorageData) aNewCollection.getStorageData();

        // The full-text index is not built here; a populator is registered with the current
        // transaction instead.
        if ( descriptorStorageData.getFullText() != null )
        {
           // Recreate full-text index.
           callbackOnCreatingFullTextIndex( queryRuntime, aNewCollection.getCollectionId() );
        }    

        NodeDefinitionData[] nodeDefs = descriptor.getNodeDefinitions().getNode();

        // Recreate the indexes recorded in the node definitions
        for (int i = 0; i < nodeDefs.length; i++)
        {
            TLXNodeStorageAnnotation tlxSA = (TLXNodeStorageAnnotation) nodeDefs[i].getStorageAnnotation();
            int indexStatus = tlxSA.getIndexStatus().getType();
            // Definitions with index status available or pending are recreated. Each is found in the live
            // list by its number from the descriptor.
            if(indexStatus == IndexStatusType.AVAILABLE_TYPE || indexStatus == IndexStatusType.PENDING_TYPE){

                // Recreate xml index.           
	        TLXNodeDefinition indexedNodeDefinition = (TLXNodeDefinition)aNewCollection.getNodeDefinitionList().
                                                          get( nodeDefs[i].getNumber() );
                Index index = indexedNodeDefinition.getIndex();

                index.recreateIndexForCopyCollection( );
            }
        }
    }

    /**
     * Registers a full-text populator with the current transaction so that
     * the full-text index of the given collection is populated.
     *
     * @param queryRuntime - the query runtime in which the index is populated
     * @param id - the id of the collection in which to recalculate
     * full text indexes.
     *
     * @exception TLException if error occurs
     */
    private static void callbackOnCreatingFullTextIndex( QueryRuntime queryRuntime, Id id )
        throws TLException
    {
        try
        {
            // Any Throwable, including errors, is wrapped in TLException.
            FullTextPopulator fullTextPopulator =
                new FullTextPopulator( queryRuntime, id );
            Server.getInstance()
                .getTransactionManager()
                .getTransaction( )
                .registerSynchronization( fullTextPopulator );
        }
        catch ( Throwable e)
        {
            throw new TLException(e);
        }
    }



    public final FullTextIndex getFullTextIndex()
    {
        // The index is built lazily under the instance lock. The collection instance is refreshed
        // first so the stored definition is current. With no full-text definition, null is
        // returned and the lookup repeats on the next call.
        synchronized (this) {
            if (m_fullTextIndex == null) {
                refreshCollection();
                FullText fullTextDefinition = ((NativeStorageData) m_associatedCollection.getStorageData()).getFullText();
                if (fullTextDefinition != null) {
                    m_fullTextIndex = new FullTextIndex(fullTextDefinition);
                }
            }
            return m_fullTextIndex;
        }
    }

    public final int getDataModelVersion() {
        return m_dataModelVersion;
    }

    private void refreshCollection() {
        try {
            // This replaces the collection that every other method uses. If the lookup fails, the
            // current instance is kept.
            m_associatedCollection = CollectionInstanceFactory.getCollection(m_associatedCollection.getCollectionId());
        }
        catch (TLException e) {
            // Just ignore.
        }
    }
}
