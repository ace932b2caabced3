package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.facets.simple.XSDBoolean;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.datamodel.DataModel;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXQuery;
import com.drabenix.xquery.tlx.obfuscation.ObfuscatedStreamFactory;
import com.drabenix.xquery.tlx.obfuscation.ObfuscationModel;
import com.drabenix.xquery.tlx.streaming.JXMLResultStream;
import com.drabenix.xquery.tlx.streaming.StreamFactory;

import java.util.Iterator;

/**
 * Per-query state shared by the TLX pipeline: registered decorator sequences, the set of result
 * fields to fetch, tracking of the current document, scratch strings and lazily fetched settings.
 * Per-document caches are cleared by nextDocument.
 */
public final class TLXQueryState
{
    /**
     * TLX_LOG_FILE - option naming the log file used by the query logger.
     */
    static QName TLX_LOG_FILE =
            XQueryOptions.addOption(null, "tlx-log-file");



    /**
     * ConditionSetNormalizer - condition and condition set normalizers.
     */
    public static class ConditionSetNormalizer
    {
    /**
     * Default constructor.
     */
    public ConditionSetNormalizer()
        {
        }



    /**
     * normalize - normalizes condition set to have a base of zero.
     *
     * @param condSet - input condition set to be normalized.
     * @return        - normalized condition set.
     */
    public final int normalize(
        int condSet)
        {
        assert condSet >= 0 : "ConditionSetNormalizer::normalize(): " +
                              "condSet is negative";

        int ret;

        // -1 marks that no set has been seen yet, and it cannot clash with a real set because sets
        // are non-negative. Only the first call records its input and returns 0. Later calls
        // subtract that base, so inputs 7 then 9 give 0 then 2.
        if(m_first == -1)
            {
            m_first = condSet;  //save off base condition set
            ret = 0;
            }
        else
            ret = condSet - m_first;  //return normalized condition set

        return(ret);
        }



    /**
     * m_first - base condition set.  Initially set to -1.
     */
    private int m_first = -1;



    }//end class ConditionSetNormalizer



    /**
     * Constructor.
     *
     * @param runtime            - runtime used for logging/tracing facility.
     * @param model              - data model used for native support.
     * @param tlxFileHandle      - TLX file handle.
     * @param tlxPropertyHandler - properties handler.
     * @param jxQuery            - current JXQuery object.
     * @param definition         - schema information (e.g., tag names, IDs, etc.).
     * @param options            - load options for the current query.
     * @param filterSelector     - a filter selector.
     * @param streamFactory      - a stream factory for nodes.
     * @param isDocument         - true if the document name instead of a
     *                             collection name is used as the source of XML.
     * @param documentURI        - document URI.
     * @param fullTextIndex      - full text index.
     */
    public TLXQueryState(
        QueryRuntime           runtime,
        DataModel              model,
        TLXFileHandle          tlxFileHandle,
        TLXPropertyHandler     tlxPropertyHandler,
        JXQuery                jxQuery,
        TLXSchemaDefinition    definition,
        LoadOptions            options,
        FilterSelector         filterSelector,
        StreamFactory          streamFactory,
        boolean                isDocument,
        CharArrayReference     documentURI,
        FullTextIndex          fullTextIndex)
        throws TLException
        {
        // These three are checked only with assertions enabled. The options and model arguments
        // are dereferenced below, so they must not be null either.
        assert runtime != null;
        assert jxQuery != null;
        assert definition != null;

        m_tlxFileHandle          = tlxFileHandle;
        m_tlxPropertyHandler     = tlxPropertyHandler;
        m_jxQuery                = jxQuery;
        // Indexing is on unless the query requires the NO_INDEXING feature.
        m_isIndexingEnabled      = !options.isRequired(
                                        XQueryFeatures.NO_INDEXING);
        m_filterSelector         = filterSelector;
        m_streamFactory          = streamFactory;
        m_isDocument             = isDocument;
        m_documentURI            = documentURI;
        m_fullTextIndex          = fullTextIndex;
        // Both vectors start empty. m_includedByHandle becomes INCLUDE_ALL (null) once includeAll
        // runs, while m_includedByField always stays a real vector.
        m_includedByHandle       = new BitVector();
        m_includedByField        = new BitVector();
        m_documentId             = 0;
        m_sequences              = new DecoratorSequence[SUBSEQUENCE_ARRAY_SIZE];
        m_isFullPushdownEnabled  = null;
        // The environment is built before the prefix handler and logger setup below, because both
        // read from it.
        m_tlxQueryEnvironment    = new TLXQueryEnvironment(
                                       runtime,
                                       model,
                                       definition,
                                       null,
                                       m_documentURI);
        m_globalSetNormalizer    = new ConditionSetNormalizer();

        //add a prefix handler to the environment

        m_tlxQueryEnvironment.setPrefixHandler(model.getPrefixHandler(this));

        //setup up logger

        if(m_tlxQueryEnvironment.getOption(TLX_LOG_FILE) != null)
            {
            // A logger exists only when the tlx-log-file option is set, and the option's text is
            // used as the file name. isLoggingEnabled and getLogger rely on m_logger being null
            // otherwise.
            m_logger = new TLXQueryLogger(
                                     m_tlxQueryEnvironment.getOption(
                                     TLX_LOG_FILE).toString());
            m_logger.enableDiagnosticComponent(false);
            }
        else
            m_logger = null;
        }



    /**
     * obfuscate - indicates that the string values need to be
     * obfuscated before they are returned to the Java application.
     *
     * @param obfuscationModel - defines how values are obfuscated
     */
    public final void obfuscate(ObfuscationModel 
                                obfuscationModel)
        {
        //use new obfuscated stream factory to enable obfuscations

        m_streamFactory = new ObfuscatedStreamFactory(
                                  m_streamFactory,
                                  obfuscationModel);
        }


        
    /**
     * getStreamFactory - retrieves the factory used to construct node streams.
     *
     * @return - stream factory.
     */
    public final StreamFactory getStreamFactory()
        {
        return(m_streamFactory);
        }



    /**
     * getPropertyHandler     - retrieves the property handler.
     *
     * @return - property handler.
     */
    public final TLXPropertyHandler getPropertyHandler()
        {
        return(m_tlxPropertyHandler);
        }



    /**
     * getQueryEnvironment - retrieves the query environment for the current
     *                       query.
     *
     * @return - query environment.
     */
    public final TLXQueryEnvironment getQueryEnvironment()
        {
        return(m_tlxQueryEnvironment);
        }



    /**
     * getDataModel - retrieves the data model associated with the	 
     *                current query.
     *
     * @return - data model.
     */
    public final DataModel getDataModel()
        {
        return(m_tlxQueryEnvironment.getDataModel());
        }



    /**
     * getQueryRuntime - retrieves the query runtime (used for tracing and
     *                   nonfatal errors).
     *
     * @return - query runtime.
     */
    public final QueryRuntime getQueryRuntime()
        {
        return(m_tlxQueryEnvironment.getQueryRuntime());
        }



    /**
     * getSchemaDefinition - retrieves the schema definition for the current
     *                       query.
     *
     * @return - schema definition.
     */
    public final TLXSchemaDefinition getSchemaDefinition()
        {
        return(m_tlxQueryEnvironment.getSchemaDefinition());
        }



    /**
     * getPrefix - retrieves the prefix corresponding to a given namespace ID.
     *
     * @param namespaceId - namespace ID whose prefix is to be retrieved.
     * @return            - a prefix corresponding to the namespace ID. 
     */
    public final CharArrayReference getPrefix(
        int namespaceId)
        throws TLException
        {
        return(m_tlxQueryEnvironment.getPrefix(namespaceId));
        }



    /**
     * getFieldNumber - retrieves the field number corresponding to the
     *                  node name.
     *
     * @param metaNode - node whose corresponding field number is to be retrieved.
     * @return         - field number corresponding to the given node.
     */
    public final int getFieldNumber(
        MetaNode metaNode)
        {
        return(m_tlxQueryEnvironment.getFieldNumber(metaNode));
        }



    /**
     * getProperty - retrieves the requested query property for the current  
     *               document.
     *
     * @param node     - metanode to which the property is applied (may be 
     *                   INVALID_NODE).
     * @param property - property value to be retrieved.
     * @param tagName  - tagName of the query used to extract the property.
     * @return         - true indicates that property retrieval succeeded
     *                   and the given node (if it is not INVALID_NODE) is
     *                   of the correct type for the given property.
     */
    public final boolean getProperty(
        Node node,
        TypedValue property,
        QName tagName)
        throws TLException
        {
        return(m_tlxPropertyHandler.getProperty(node, property, tagName));
        }



    /**
     * getFullTextIndex - retrieves the full text index associated with
     *                    the current database.
     *
     * @return - full text index.
     */
    public final FullTextIndex getFullTextIndex()
        {
        return(m_fullTextIndex);
        }



    /**
     * getDocumentId - retrieves the document ID (an ordinal identifying the
     *                 current document).
     *
     * @return - document ID.
     */
    public final int getDocumentId()
        {
        return(m_documentId);
        }



    /**
     * isLocked - predicate for locked result set.
     *
     * @return - true if the result set is locked.  This occurs
     *           when a predicate using a locking index is evaluated
     *           to true.
     */
    public final boolean isLocked()
        {
        return(m_isLocked);
        }



    /**
     * isDocument - predicate for document query status.
     *
     * @return - true indicates that this is a document query.
     */
    public final boolean isDocument()
        {
        return(m_isDocument);
        }



    /**
     * warnDocumentLocked - marks the current query result set as locked.
     *                      This method is used when documents or partial
     *                      documents (e.g., subtrees, node sequences,
     *                      element/attribute/document properties) are
     *                      locked.
     */
    public final void warnDocumentLocked(
        String documentUniqueId)
        throws TLException
        {
        // For a document query only the local lock flag is raised. For a collection query the flag
        // is left unchanged; the locked document's unique ID is stored in the URI and reported as
        // a warning instead. That path needs m_documentURI to be a DocumentURI.
        if(m_isDocument)
            m_isLocked = true;
        else
            {
            //set document unique ID

            ((DocumentURI)m_documentURI).setDocumentUniqueId(documentUniqueId);

            warning(NativeQueryException.documentLocked(
                                            m_documentURI.toString()));
            }
        }



    /**
     * getDocumentCount - retrieves the number of documents in the
     *                    database associated with the current query.
     *
     * @return - document count.
     */
    public final long getDocumentCount()
        throws TLException
        {
        // -1 means not fetched yet. The count is read from the file handle on the first call and
        // cached for the rest of the query, so later changes to the database are not seen.
        if(m_documentCount < 0)
            m_documentCount = Statistics.getDocumentCount(
                                      m_tlxFileHandle.getHandle(), false);

        return(m_documentCount);
        }



    /**
     * getQuery - retrieves the query associated with this thread.
     *
     * @return - JXQuery.
     */
    public final JXQuery getQuery()
        {
        return(m_jxQuery);
        }



    /**
     * register - registers a query decorator for the current input sequence.
     *            Each sequence is addressable via an identifer (the identifer
     *            is the position in the array).
     */
    final void register(
        DecoratorSequence sequence)
        {
        // A sequence's identifier is its array position, and growth keeps positions intact. Growth
        // is in steps of SUBSEQUENCE_ARRAY_SIZE: with 8 slots full, the ninth register allocates
        // 16.
        int count = m_sequenceCount;

        //expand the array if it is full

        if(count == m_sequences.length)
            {
            DecoratorSequence[] array =
                new DecoratorSequence[count + SUBSEQUENCE_ARRAY_SIZE];

            System.arraycopy(m_sequences, 0, array, 0, count);
            m_sequences = array;
            }

        m_sequences[count] = sequence;
        ++m_sequenceCount;
        }



    /**
     * resetStreams               - resets all streams associated with the
     *                              current query.
     */
    public void resetStreams()
        {
        for(int i = 0; i < m_sequenceCount; i++)
            m_sequences[i].resetStream();
        }



    /**
     * resetContentStreams      - resets all content streams associated with
     *                            the current query.
     */
    public void resetContentStreams()
        {
        // A TLException from a content stream is treated as impossible; with assertions disabled
        // it is swallowed.
        try
            {
            for(int i = 0; i < m_sequenceCount; ++i)
                m_sequences[i].resetContentStream();
            }
        catch(TLException exception)
            {
            //should never happen

            assert false;
            }
        }



    /**
     * nextDocument - increments the current sequence and purges state.
     */
    final void nextDocument()
        throws TLException
        {
        // Advancing the ID leaves m_lastDocumentId behind. That gap is what makes getDocumentURI
        // and getDocumentUniqueId recompute the unique ID for the new document.
        m_documentId++;

        // The lock status is per document, so it is cleared before the next document is processed.
        m_isLocked = false;

        //refresh caches to clear data from last doc

        m_tlxQueryEnvironment.refresh();
        m_tlxPropertyHandler.refresh();

        //refresh subsequences

        for(int i = 0; i < m_sequenceCount; ++i)
            m_sequences[i].refresh();
        }



    /**
     * getSequenceIterator - retrieves an iterator enumerating all the
     *                       decorator sequences for the current
     *                       subphase.
     *
     * @return - iterator.
     */
    final Iterator<DecoratorSequence> getSequenceIterator()
        {
        // The iterator covers only the first m_sequenceCount entries, never the spare slots.
        return(new ArrayIterator(m_sequences, m_sequenceCount));
        }



    /**
     * getDocumentUniqueId - retrieves the unique ID of the current document.
     *
     * @return - unique ID.
     */
    public final CharArrayReference getDocumentUniqueId()
        throws TLException
        {
        // The unique ID is recomputed at most once per document. Both IDs start at 0, so nothing
        // is set until nextDocument has run at least once. Document queries never recompute here.
        if(!m_isDocument && (m_lastDocumentId < m_documentId))
            {
            ((DocumentURI)m_documentURI).setDocumentUniqueId(m_jxQuery);
            m_lastDocumentId = m_documentId;
            }

        //now strip off path component from the URI

        // The last '/', or -1 when none, so "db/docs/a.xml" yields "a.xml".
        int j = Strings.lastIndexOf(m_documentURI, '/');

        return(m_documentURI.getSubSequence(j + 1, m_documentURI.length()));
        }



    /**
     * getDocumentURI - retrieves the URI associated with the current
     *                  document.
     *
     * @param filtered - true indicates that the URI for the filtered
     *                   version of the document is to be returned
     *                   instead of the actual document URI.
     * @return         - URI.
     */
    public final CharArrayReference getDocumentURI(
        boolean filtered)
        throws TLException
        {
        // This is the same once-per-document refresh as in getDocumentUniqueId, so either accessor
        // may be called first.
        if(!m_isDocument && (m_lastDocumentId < m_documentId))
            {
            ((DocumentURI)m_documentURI).setDocumentUniqueId(m_jxQuery);
            m_lastDocumentId = m_documentId;
            }

        // The filtered form comes back only when a selector is set. Otherwise the raw URI is
        // returned even if filtered is true.
        if((m_filterSelector != null) && filtered)
            return(m_filterSelector.filterDocumentURI(m_documentURI));

        return(m_documentURI);
        }



    /**
     * isFiltered - predicate which determines whether the query needs
     *              to prune internal and undesired data from the
     *              results.
     *
     * @return - true if filtering is enabled, false otherwise.
     *
     * @see #getFilterSelector()
     */
    public final boolean isFiltered()
        {
        return(m_filterSelector != null);
        }



    /**
     * getFilterSelector - retrieves the current filter selector.  
     *
     * @return - filter selector or null if no filtering is enabled.
     */
    public final FilterSelector getFilterSelector()
        {
        return(m_filterSelector);
        }



    /**
     * setFilterSelector - selects the filter to be used in post-filtering.
     *
     * @param filterSelector - new filter selector.
     */
    public final void setFilterSelector(
        FilterSelector filterSelector)
        {
        m_filterSelector = filterSelector;
        }



    /**
     * applyFilter - adds a post-filter to the current query state.  This
     *               filter is applied at the next phase in the pipeline.
     *
     * @param filterSelector - filter selector for the filtered conversion.
     */
    public final void applyFilter(
        FilterSelector filterSelector)
        {
        // Same effect as setFilterSelector: it replaces any earlier selector instead of stacking
        // filters. Passing null turns filtering off.
        m_filterSelector = filterSelector;
        }



    /**
     * initialize - initializes all sequences for an input sequence.
     *
     * @exception TLException - thrown if the manager cannot be attached
     *                          to the data stream.
     */
    public final void initialize()
        throws TLException
        {
        //initialize subsequences

        for(int i = 0; i < m_sequenceCount; ++i)
            m_sequences[i].start();

        //now take care of selecting all fields

        if(m_includedByHandle != INCLUDE_ALL)
            {
            //always include fields 1 through 5

            for(int i = 1; i < TLXConstants.FIRST_DATA_FIELD_NUMBER; i++)
                m_includedByField.set(i);

            //adjust max field

            if(m_maxField < TLXConstants.FIRST_DATA_FIELD_NUMBER)
                m_maxField = TLXConstants.FIRST_DATA_FIELD_NUMBER;
            }

        //initialize the output stream

        getResult().initialize(this, m_maxField);
        }



    /**
     * release - releases resources associated with the query state object.
     */
    public final void release()
        throws TLException
        {
        // Sequences are ended before the environment is released, because releasing the
        // environment also frees buffers handed out by allocateBuffer.
        for(int i = 0; i < m_sequenceCount; ++i)
            m_sequences[i].end();

        m_tlxQueryEnvironment.release();

        //close the logger

        if(m_logger != null)
            m_logger.close();
        }



    /**
     * allocateBuffer - allocates a buffer from the heap manager
     *                  associated with this state.  Buffers retrieved
     *                  through this method are automatically released
     *                  when the state is destroyed or released.
     *
     * @return - data buffer.
     */
    public final Buffer allocateBuffer()
        {
        return(m_tlxQueryEnvironment.allocateBuffer());
        }



    /**
     * convertMetaToField - retrieves the field number corresponding to the
     *                      specifed metadata number.
     *
     * @param metaNumber - number whose corresponding field number is to be
     *                     retrieved.
     * @return           - field number corresponding to the given metanumber.
     */
    public final int convertMetaToField(
        int metaNumber)
        {
        // The metanode for this number must be a TLXMetaNode; any other kind fails the cast.
        return(((TLXMetaNode)m_tlxQueryEnvironment.getMetaNode(
                       metaNumber)).getFieldNumber());
        }



    /**
     * getMetaNode - retrieves the metanode corresponding to the specified
     *               metadata number.
     *
     * @param metaNumber - number whose corresponding metanode is to be
     *                     retrieved.
     * @return           - metanode corresponding to the given metanumber.
     */
    public final MetaNode getMetaNode(
        int metaNumber)
        {
        return(m_tlxQueryEnvironment.getMetaNode(metaNumber));
        }



    /**
     * include - marks the node as needed for constructing the result set.
     *           If the node is a parent node, then all descendants are
     *           included as well.
     *
     * @param index - index of the node to be included in the output.
     */
    final void include(
        int index)
        throws TLException
        {
        include(m_tlxQueryEnvironment.getMetaNode(index));
        }



    /**
     * includeField - marks the field number as needed for serializing
     *                the result.
     *
     * @param index - index of the field to be included in the output.
     */
    public final void includeField(
        int index)
        {
        // A negative index is caught only with assertions enabled.
        assert index >= 0 : "TLXQueryState::includeField(): index is negative.";

        fieldInclude(index);
        }



    /**
     * include - marks the node as needed for constructing the result set.
     *           If the node is a document node, then all fields are
     *           included.  If the node is an element node, then all
     *           descendants and their attributes are included as well.
     *
     * @param metaNode - metanode to be included in the output.
     */
    public final void include(
        MetaNode metaNode)
        throws TLException
        {
        assert metaNode != null : "TLXQueryState::include(): " +
                                  "metaNode is null.";

        // Node type codes follow DOM numbering: 9 is a document node and 1 is an element.
        int type = metaNode.getNodeType();

        //check for the document node

        if(type == NodeTypes.DOCUMENT)
            includeAll();

        //if all fields have been selected or this is not an element node,
        //then only include the node's own field

        else if((m_includedByHandle == INCLUDE_ALL) || (type != NodeTypes.ELEMENT))
            fieldInclude(((TLXMetaNode)metaNode).getFieldNumber());

        //if selecting an element, then select all descendent nodes and their attributes

        else
            {      

            // Checked only with assertions on; the cast below needs it in any case.
            assert metaNode instanceof TLXMetaNode : "TLXQueryState::include(): meta node is not a TLX meta node.";

            TLXMetaNode rootMetaNode = (TLXMetaNode)metaNode;
            int handle = rootMetaNode.getHandle();

            // An element whose handle is already marked was expanded earlier, so its whole subtree
            // is skipped.
            if(!m_includedByHandle.test(handle))
                {
                // Two iterators are used: one walks the descendants, and the other is refilled
                // with the attributes of each visited node.
                SchemaIterator metaNodeIterator = new SchemaIterator();
                SchemaIterator attributes       = new SchemaIterator();
                TLXMetaNode current = rootMetaNode;

                // The walk visits the root first and then each descendant. It ends when next()
                // returns null.
                getSchemaDefinition().getDescendantNodes(metaNodeIterator,SchemaDefinition.ANY,null,current,false);

                do
                    {
                    handle = current.getHandle();

                    //if this node has not yet been included, then add its field and attributes

                    if(!m_includedByHandle.test(handle))
                        {
                        // A descendant already marked by an earlier call is skipped on its own,
                        // without re-adding its fields or attributes.
                        m_includedByHandle.set(handle);
                        fieldInclude(current.getFieldNumber());

                        //add all attribute nodes

                        getSchemaDefinition().getAttributeNodes(attributes,SchemaDefinition.ANY,null,current);

                        for(;;)
                            {
                            if(!attributes.hasNext())
                                break;
                            fieldInclude(((TLXMetaNode) attributes.next()).getFieldNumber());
                            }
                        }

                    current = (TLXMetaNode) metaNodeIterator.next();
                    }
                while(current != null);
                }
            }
        }



    /**
     * includeAll - includes all tags and their contents in the output set.
     *              This method is called when the output set is a
     *              detached XML document.
     */
    final void includeAll()
        throws TLException
        {
        // INCLUDE_ALL is null, so this switch is one-way. Afterwards handle tracking stops and
        // element includes fall through to marking a single field.
        if(m_includedByHandle != INCLUDE_ALL)
            {
            m_includedByHandle = INCLUDE_ALL;

            //set max field

            QName[] nameTable = m_tlxQueryEnvironment.getNameTable();

            //note: field zero is not included

            for(int i = 1; i < nameTable.length; ++i)
                m_includedByField.set(i);

            // m_maxField becomes the table length, one past the highest field. For example, a
            // 10-entry table marks fields 1 to 9 and sets m_maxField to 10.
            m_maxField = nameTable.length;
            }
        }



    /**
     * isAllIncluded  - indicates whether all fields are included in the output.
     *
     * @return - true if all fields are included in the output stream.
     */
    final boolean isAllIncluded()
        {
        return(m_includedByHandle == INCLUDE_ALL);
        }



    /**
     * includeRoots - adds all the roots as merged by the schema.
     */
    final void includeRoots()
        {
        // Only the direct children of the schema root are included, not their descendants.
        SchemaIterator rootIterator = new SchemaIterator();

        //include all root objects as merged from all input documents

        getSchemaDefinition().getChildNodes(
            rootIterator,
            SchemaDefinition.ANY,
            null,
            getSchemaDefinition().getRoot());

        for(;;)
            {
            if(!rootIterator.hasNext())
                break;
            fieldInclude(((TLXMetaNode)rootIterator.next()).getFieldNumber());
            }
        }



    /**
     * select - selects the fields that should be retrieved for this query.
     *
     * @exception TLException - thrown if an error occurs.
     */
    final void select()
        throws TLException
        {
        //toArray needs to be called on the field BitVector (not
        //on the handle BitVector which is INCLUDE_ALL on select all).        

        int[] selection = m_includedByField.toArray();
        m_jxQuery.addSelections(selection);
        }



    /**
     * normalizeGlobalSet - normalizes a global set relative to the
     *                      current query.  The first global set
     *                      encountered is assigned to zero.
     *
     * @return - normalized global condition set number.
     */
    public final int normalizeGlobalSet(int globalSet)
        {
        return(m_globalSetNormalizer.normalize(globalSet));
        }



    /**
     * getFieldName     - retrieves a field name with a given field number.
     *
     * @param fieldNumber - field number whose corresponding field name is
     *                      to be retrieved.
     * @return            - field name corresponding to the given field number.
     *
     * @exception TLException - thrown if an error occurs.
     */
    public final QName getFieldName(
        int fieldNumber)
        throws TLException
        {
        return(m_tlxQueryEnvironment.getFieldName(fieldNumber));
        }



    /**
     * getDepthTable - retrieves an array of current depth values.
     *
     * @return - current depth of each field.
     *
     * @throws TLException - depth array cannot be constructed.
     */
    public final int[] getDepthTable()
        throws TLException
        {
        return(m_tlxQueryEnvironment.getDepthTable());
        }



    /**
     * getResult - retrieves the JXML stream manager associated with the result.
     *
     * @return - JXML stream manager.
     */
    public final JXMLResultStream getResult()
        {
        return(m_jxQuery.getResult());
        }



    /**
     * fatal - fatal method reports a fatal error.
     *
     * @param exception - exception to be reported.
     *
     * @exception TLException - thrown if an error occurs.
     */
    public final void fatal(
        TLException exception)
        throws TLException
        {
        m_tlxQueryEnvironment.fatal(exception);
        }



    /**
     * error - method used to report an error in the input stream.
     *
     * @param exception - exception to be reported
     */
    public final void error(
        TLException exception)
        throws TLException
        {
        m_tlxQueryEnvironment.error(exception);
        }



    /**
     * warning - warning method.
     *
     * @param exception - exception to be reported.
     *
     * @exception TLException - thrown if an error occurs.
     */
    public final void warning(
        TLException exception)
        throws TLException
        {
        m_tlxQueryEnvironment.warning(exception);
        }



    /**
     * isTracingEnabled - predicate for tracing on this thread.
     *
     * @param xQueryPlan - true indicates that the XQuery Plan is to be traced.
     * @return           - true indicates that the current query
     *                     is being traced.
     */
    public final boolean isTracingEnabled(
        boolean xQueryPlan)
        {
        return(m_tlxQueryEnvironment.isTracingEnabled(xQueryPlan));
        }



    /**
     * isLoggingEnabled - predicate for logging on this thread.
     *
     * @return - true indicates that the current query
     *           is being logged.
     */
    public final boolean isLoggingEnabled()
        {
        return(m_logger != null);
        }



    /**
     * getLogger - retrieves the logger associated with this query.
     *
     * @return - logger (or null - if logging is turned off).
     */
    public final TLXQueryLogger getLogger()
        {
        return(m_logger);
        }



    /**
     * isIndexingEnabled - predicate for index search.
     *
     * @return - true if indexes are enabled.
     */
    public final boolean isIndexingEnabled()
        {
        return(m_isIndexingEnabled);
        }



    /**
     * isFullPushdownEnabled - predicate for full pushdown being enabled.
     *
     * @return - true if full pushdown is enabled.
     */
    public final boolean isFullPushdownEnabled()
        {
        if(m_isFullPushdownEnabled == null)
            m_isFullPushdownEnabled =
                XSDBoolean.parse(
                    m_tlxQueryEnvironment.getOption(
                        XQueryNativeOptions.FULL_PUSHDOWN),
                    false);

        assert m_isFullPushdownEnabled != null : "TLXQueryState::isTracingEnabled(): " +
                                                 "m_isFullPushdownEnabled is null.";

        return(m_isFullPushdownEnabled);
        }



    /**
     * isIncludedInTrace - predicate for inclusion of a sequence in trace.
     *
     * @param sequenceProfile - sequence profile.
     * @return                - true indicates that the sequence's input
     *                          mode is included in the trace.
     */
    public final boolean isIncludedInTrace(
        SequenceProfile sequenceProfile)
        {
        assert sequenceProfile != null : "TLXQueryState::isIncludedInTrace(): " +
                                         "sequenceProfile is null.";

        // Without the TRACE_BY_MODE option, every sequence is traced.
        boolean included = true;
        CharArrayReference option =
                m_tlxQueryEnvironment.getOption(XQueryNativeOptions.TRACE_BY_MODE);
        XSInteger trace = new XSInteger();

        if(option != null)
            {
            trace.attach(option);
            // The option is a bit mask over input modes: a value of 5 (binary 101) traces modes 0
            // and 2 only.
            included = ((1 << sequenceProfile.getInputMode()) & trace.getIntegerValue()) != 0;
            }

        return(included);
        }



    /**
     * fieldInclude - includes the specified field in the output stream.
     *
     * @param field - field number;
     */
    public final void fieldInclude(
        int field)
        {
        // m_maxField only grows, so it holds one past the highest field number marked so far.
        m_includedByField.set(field);

        //note: max field is the top of the partition

        if(field >= m_maxField)
            m_maxField = field + 1;
        }



    /**
     * save - saves the specified character array into the allocated
     *        scratch memory.
     *
     * @param identifer - scratch memory identifier.
     * @param literal   - character array to be saved.
     */
    public final void save(
        int                identifer,
        CharArrayReference literal)
        {
        assert identifer >= 0 : "TLXQueryState::save(): identifier is negative.";

        // When growth is needed, the array is reallocated to exactly identifer + 1 entries and
        // earlier entries are copied over. Saving ID 4 into a 3-slot array gives 5 slots.
        if((m_scratch == null) || ((identifer + 1) >= m_scratch.length))
            {
            CharArrayReference[] scratch =
                new CharArrayReference[identifer + 1];

            if(m_scratch != null)
                System.arraycopy(m_scratch, 0, scratch, 0, m_scratch.length);

            m_scratch = scratch;
            }

        // The slot holds the result of literal.copy(false), not the caller's reference.
        m_scratch[identifer] = literal.copy(false);
        }



    /**
     * retrieve - retrieves a character array from the scratch memory.
     *
     * @param  identifer - scratch memory identifier.
     * @return - saved literal (or null if the identifer was not found).
     */
    public final CharArrayReference retrieve(
        int identifer)
        {
        // An unsaved or out-of-range ID gives null, and so does a slot cleared by
        // clearScratchSpace.
        return(((m_scratch == null) ||
                (identifer >= m_scratch.length)) ?
               null : m_scratch[identifer]);
        }



    /**
     * clearScratchSpace - deletes and clears the scratch space within
     *                     the query state.
     */
    public final void clearScratchSpace()
        {
        // Every saved string is released but the array is kept, so later saves reuse its slots.
        if(m_scratch != null)
            {
            for(int i = 0; i < m_scratch.length; ++i)
                {
                CharArrayReference array = m_scratch[i];

                if(array != null)
                    {
                    array.release();
                    m_scratch[i] = null;
                    }
                }
            }
        }



    /**
     * m_tlxFileHandle - TLX file handle.  This is strictly used for
     *                   counting documents.
     */
    private final TLXFileHandle m_tlxFileHandle;



    /**
     * m_tlxPropertyHandler - properties handler.
     */
    private final TLXPropertyHandler m_tlxPropertyHandler;



    /**
     * m_jxQuery - current jquery object.
     */
    private final JXQuery m_jxQuery;



    /**
     * m_tlxQueryEnvironment - query environment instance associated with
     *                         the current query.
     */
    private final TLXQueryEnvironment m_tlxQueryEnvironment;



    /**
     * m_isIndexingEnabled - true indicates that indexes are enabled.
     */
    private final boolean m_isIndexingEnabled;



    /**
     * m_includedByHandle - bit vector indicating which handles are needed
     *                      to be retrieved.
     */
    private BitVector m_includedByHandle;



    /**
     * m_includedByField - bit vector indicating which fields in the result
     *                     field tuple are included.
     */
    private BitVector m_includedByField;



    /**
     * m_filterSelector - current filter for the JXQuery thread.
     */
    private FilterSelector  m_filterSelector;



    /**
     * m_streamFactory  - a stream factory for constructing the appropriate
     *                   version of a node for output.
     */
    private StreamFactory m_streamFactory;



    /**
     * m_isDocument - indicates whether a document or a collection is the
     *                source of XML data input.
     */
    private final boolean m_isDocument;



    /**
     * m_documentURI - uri of the document.  For document() queries,
     *                 the document URI is known at parse time.  For collection()
     *                 queries, the document URI is determined at load time.
     *                 The DocumentURI object is used to determine if a document
     *                 has changed.
     */
    private final CharArrayReference m_documentURI;



    /**
     * m_documentId - document sequence number (used for change detection
     *                between documents).
     */
    private int m_documentId;



    /**
     * m_lastDocumentId - document ID of the last document for which we
     *                    computed the unique document ID.
     */
    private int m_lastDocumentId;



    /**
     * m_globalSetNormalizer - global set normalizer.
     */
    private final ConditionSetNormalizer m_globalSetNormalizer;



    /**
     * m_sequences - array of query decorator sequences indexed by their id.
     *               The ith sequence is in position i in the array.
     */
    private DecoratorSequence[] m_sequences;



    /**
     * m_sequenceCount - number of sequences.
     */
    private int m_sequenceCount;



    /**
     * m_logger - data flow logger.
     */
    private final TLXQueryLogger m_logger;



    /**
     * m_maxField - one past the highest field selected for the current state.
     */
    private int m_maxField;



    /**
     * m_isLocked - indicates that one or more of the entries used in
     *              in the output stream are somehow locked.  As a result,
     *              the data in the result set may not correspond to the
     *              actual data in the database.
     */
    private boolean m_isLocked;



    /**
     * m_documentCount - number of documents in the current database
     *                   (negative until it has been retrieved).
     */
    private long m_documentCount = -1;



    /**
     * m_fullTextIndex - TLX full-text index (may be NULL).
     */
    private final FullTextIndex m_fullTextIndex;



    /**
     * m_isFullPushdownEnabled - true indicates that all XPaths and character
     *                           string functions are pushed down without
     *                           looseness.
     */
    private Boolean m_isFullPushdownEnabled;



    /**
     * m_scratch - small array of strings used for intermediate computations.
     */
    private CharArrayReference[] m_scratch;



    /**
     * INCLUDE_ALL - marker value of m_includedByHandle which indicates that
     *               all element and attribute tags and their contents are
     *               to be included.
     */
    private static final BitVector  INCLUDE_ALL  = null;



    /**
     * SUBSEQUENCE_ARRAY_SIZE - size of array used for managing subsequences.
     *                          initial allocation.
     */
    private static final int SUBSEQUENCE_ARRAY_SIZE = 8;
}
