/*
 * Exposes a translatable XML file, either one document or a collection, to the query engine as a
 * queriable source. Each load, target and join method checks whether the URI names a document or a
 * collection and then builds an input sequence. That sequence gets the file handle, a property
 * handler, the schema, the load options, the URI and the full-text index from this object.
 * Statistics and existence checks get a file handle from the subclass, ask the native JXQuery
 * layer and release the handle in a finally block. Subclasses supply the file handle, the data
 * model version and the full-text index.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.names.Name;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.FileUtility;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueriableProperties;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryEnvironment;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.framework.CollectionStatistics;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.io.cursor.RandomAccessCursor;
import com.drabenix.xquery.join.JoinCompatible;
import com.drabenix.xquery.operator.Operator;
import com.drabenix.xquery.tlx.features.FeatureManager;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.fulltext.FullTextIndex;
import com.drabenix.xquery.tlx.jni.JXQuery;

/**
 * Both CollectionStatistics and JoinCompatible are answered by this class itself: discover hands
 * back this object, and isCompatible accepts only other TLXQueriable instances.
 */
public abstract class TLXQueriable extends AbstractQueriable 
implements CollectionStatistics, JoinCompatible
{
    // A URI that defines this collection or single document XML file.
    protected final TranslatableURI m_translatableURI;

    // The schema information associated with this translatable
    // Queriable.
    protected TLXSchemaDefinition m_tlxSchemaDefinition;

    /**
     * Feature name registered with no namespace; its unique id is also set in SUPPORTED_FEATURES
     * below.
     */
    public static final QName RESIZABLE =
        XQueryFeatures.register(null, "resizable");

    // The features supported by the translator.
    public static final BitVector SUPPORTED_FEATURES = new BitVector();

    /**
     * Each bit position in SUPPORTED_FEATURES is the unique id of one feature QName. A feature is
     * added by setting its id here, and a bit that is never set stays clear.
     */
    static 
    {
        SUPPORTED_FEATURES.set(XQueryFeatures.SIMPLE_RESTRICTION.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.JOIN_RESTRICTION.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.EXISTS_RESTRICTION.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DYNAMIC_RESTRICTION.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.PROPERTY_RESTRICTION.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.ANYURI_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.BOOLEAN_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.BASE64_BINARY_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.HEXBINARY_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.UNTYPED_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.STRING_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DOUBLE_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.FLOAT_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DECIMAL_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.INTEGER_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DATE_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DATETIME_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.TIME_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.GDAY_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.GMONTH_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.GMONTHDAY_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.GYEAR_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.GYEARMONTH_COMPARISON.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DURATION_COMPARISON.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.CONTAINS_WORD_INSENSITIVE.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.CONTAINS_WORD_SENSITIVE.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.FTCONTAINS.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.NODE_ITERATION.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.META_NODES_STABLE.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.NO_INDEXING.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.SEQUENCE_PROPERTIES.getUniqueId());
        SUPPORTED_FEATURES.set(RESIZABLE.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.COLLECTION_STATISTICS.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.DOCUMENT_COUNT.getUniqueId());
        SUPPORTED_FEATURES.set(XQueryFeatures.LAST_UPDATE_TIME.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.RANDOM_ACCESS_CURSORING.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.DESCRIPTOR_PROPERTY.getUniqueId());

        SUPPORTED_FEATURES.set(XQueryFeatures.SUPPORT_INDEX.getUniqueId());

    }

    /**
     * Constructs a TLXQueriable instance.
     *
     * @param translatableURI A URI that provides access to the Queriable 
     *        instance.
     * @param schemaDefinition The schema definition of the Queriable 
     *        instance.
     */
    public TLXQueriable(TranslatableURI translatableURI, 
                        TLXSchemaDefinition schemaDefinition)
    {
        // These checks run only with assertions enabled. Otherwise a null URI surfaces later as a
        // NullPointerException in getURI, in the load methods or in the existence checks.
        assert translatableURI != null : 
        "TLXQueriable(): translatableURI is null.";
        assert schemaDefinition != null : 
        "TLXQueriable(): tlxSchemaDefinition is null.";
        
        // The URI field is final, but the schema field can be reassigned by subclasses.
        m_translatableURI = translatableURI;
        m_tlxSchemaDefinition = schemaDefinition;
    }

    /**
     * Returns the external URI of this Queriable.
     */
    public final CharArrayReference getURI()
    {
        return m_translatableURI.getExternalURI();
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getSchemaDefinition()
     */
    public SchemaDefinition getSchemaDefinition()
    {
        return m_tlxSchemaDefinition;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#loadCollection(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    public InputSequence loadCollection(QueryRuntime queryRuntime, LoadOptions loadOptions) throws TLException
    {
        // Rejects a URI that does not name a collection before any file handle is taken, so a
        // failed check acquires nothing.
        if (!isCollection(queryRuntime))
        {
            throw QueryIOException.uriNotCollection(m_translatableURI.getExternalURI().toString());
        }

        // Get the file handle.
        TLXFileHandle fileHandle = getFileHandle();

        // The handle obtained above is passed into the sequence and is not released in this
        // method, unlike the statistics and existence methods, which release theirs.
        TLXInputSequence tlxInputSequence;

        // First check if the load options is for update.
        if (loadOptions.isForUpdate())
        {
            // An update load builds a TLXUpdateInputSequence and any other load builds a plain
            // TLXInputSequence. Both get the same arguments.
            tlxInputSequence = new TLXUpdateInputSequence(
                queryRuntime,
                getDataModelVersion(),
                fileHandle, 
                createPropertyHandler(queryRuntime),
                m_tlxSchemaDefinition, 
                loadOptions,
                m_translatableURI,
                false, // collection
                getFullTextIndex());
        }
        else
            tlxInputSequence = new TLXInputSequence(
                queryRuntime,
                getDataModelVersion(),
                fileHandle, 
                createPropertyHandler(queryRuntime),
                m_tlxSchemaDefinition, 
                loadOptions,
                m_translatableURI,
                false, // collection
                getFullTextIndex());
        
        return tlxInputSequence;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#loadDocument(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    public InputSequence loadDocument(QueryRuntime queryRuntime, LoadOptions loadOptions) throws TLException
    {
        // Same document check and the same update or read-only choice as loadCollection, but it
        // passes true for the document flag and fetches the file handle inline.
        if (!isDocument(queryRuntime))
        {
            throw QueryIOException.uriNotDocument(m_translatableURI.getExternalURI().toString());
        }

        if (loadOptions.isForUpdate())
            return new TLXUpdateInputSequence(
                queryRuntime,
                getDataModelVersion(),
                getFileHandle(),
                createPropertyHandler(queryRuntime),
                m_tlxSchemaDefinition, 
                loadOptions,
                m_translatableURI,
                true, // document
                getFullTextIndex());
        else
            return new TLXInputSequence(
                queryRuntime,
                getDataModelVersion(),
                getFileHandle(),
                createPropertyHandler(queryRuntime),
                m_tlxSchemaDefinition, 
                loadOptions,
                m_translatableURI,
                true, // document
                getFullTextIndex());
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#targetDocument(com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.InputSequence, com.drabenix.util.CharArrayReference, com.drabenix.xquery.common.QueryTargetOptions)
     */
    public InputSequence targetDocument(QueryRuntime queryRuntime,
                                        InputSequence inputSequence, 
                                        CharArrayReference uri,
                                        QueryTargetOptions queryTargetOptions) throws TLException
    {
        // The URI is dereferenced right away by the private documentExists, so a null value fails
        // there when assertions are off.
        assert uri != null : "TLXQueriable::targetDocument(): uri is null.";

        // Make sure the document name is available.
        if (!documentExists(uri).isDocAvailable())
        {
            throw QueryIOException.uriNotLoaded(null, uri.toString());
        }

        // Without an input sequence, create a new one for the document;
        // otherwise switch the target document of the given cursor.
        if (inputSequence == null)
        {
            // Works on a clone so that resetURI changes only the copy and this queriable keeps
            // pointing at its own URI.
            TranslatableURI translatableURI = (TranslatableURI) m_translatableURI.clone();

            translatableURI.resetURI(queryRuntime, uri, null);

            // A fresh sequence always uses LoadOptions.DEFAULT and the document flag true,
            // whatever options the caller gave.
            inputSequence =
                new TLXInputSequence(
                    queryRuntime,
                    getDataModelVersion(),
                    getFileHandle(), 
                    createPropertyHandler(queryRuntime),
                    m_tlxSchemaDefinition,
                    LoadOptions.DEFAULT,
                    translatableURI,
                    true, // document
                    getFullTextIndex()
                    );
        }
        else
        {
            // Without assertions, a non-cursor sequence fails with a ClassCastException on the
            // cast below.
            assert inputSequence instanceof RandomAccessCursor : 
            "TLXQueriable::targetDocument(): " + 
                "input sequence passed in is not a RandomAccessCursor.";

            RandomAccessCursor cursor = (RandomAccessCursor) inputSequence;
            
            // Retargets the caller's existing cursor in place; the same object is returned, not a
            // new sequence.
            cursor.targetDocument(uri);
        }

        return inputSequence;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getProperty(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.types.TypedValue, com.drabenix.util.xml.QName)
     */
    @Override
    public void getProperty(QueryRuntime queryRuntime,
                            TypedValue values, 
                            QName name) throws TLException
    {
        // Compares by reference, so only the QueriableProperties.BASIS_URI instance itself takes
        // this branch. An equal but distinct QName goes to the superclass.
        if (name == QueriableProperties.BASIS_URI)
        {
            // Builds an entry id from the external URI and clears its document name, so the
            // attached string names the file as a whole rather than one document in it.
            ExternalEntryId basisEntryId =
                new ExternalEntryId(
                    queryRuntime,
                    m_translatableURI.getExternalURI());

            basisEntryId.setDocumentName(Name.NO_NAME);

            values.attach(basisEntryId.toString());
        }
        else
            super.getProperty(queryRuntime, values, name);
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#isFeatureSupported(com.drabenix.util.xml.QName, com.drabenix.util.xml.QName, java.lang.Object)
     */
    public XQueryFeatureSupport isFeatureSupported(QName feature,
                                                   QName subFeature,
                                                   Object context)
    {
        // Feature decisions are made by FeatureManager, given this queriable as context.
        // SUPPORTED_FEATURES is not read directly here.
        return FeatureManager.isSupported(
            this,
            feature,
            subFeature,
            context);
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#saveState(com.drabenix.xml.io.OutputSequence, int)
     */
    public void saveState(OutputSequence buffer, int mode) throws TLException
    {
        // The default method does not save the state of its input sequence.
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#loadState(com.drabenix.xquery.common.QueryEnvironment)
     */
    public OutputSequence loadState(QueryEnvironment queryEnvironment) throws TLException
    {
        // No saved state is ever restored, which matches saveState writing nothing.
        return null;
    }

    /**
     * Returns whether the named document, or the document of this
     * Queriable if no URI is given, exists.
     */
    public DocumentStatus documentExists(QueryRuntime queryRuntime,
                                         CharArrayReference uri)
             throws TLException
    {
        // Starts as null so that the finally block releases only a handle that was actually
        // obtained; if getFileHandle throws, there is nothing to release.
        TLXFileHandle fileHandle = null;

        try
        {
            fileHandle = getFileHandle();

            // Use the URI passed in if one was passed in.
            String documentName = null;

            // Keeps the text after the last slash. For example, "store/orders/a.xml" gives
            // "a.xml", and a URI with no slash gives lastIndexOf -1 + 1 = 0, so the whole string.
            // A trailing slash gives an empty name.
            if (uri != null)
            {
                // Keep only the last path segment.
                String uriString = uri.toString();
                
                documentName = 
                    uriString.substring(uriString.lastIndexOf('/') + 1);
            }
            else
            {
                // With no URI given, the name comes from the internal URI, not the external one
                // returned by getURI.
                String uriString = 
                    m_translatableURI.getInternalURI().toString();
                
                // Passing length() as the end index is the same as the one-argument substring
                // above.
                documentName = 
                    uriString.substring(
                        uriString.lastIndexOf('/') + 1,
                        uriString.length());
            }

            // The native lookup returns only AVAILABLE or DOES_NOT_EXIST; no other DocumentStatus
            // comes from this method.
            return JXQuery.documentExists(
                fileHandle.getHandle(), documentName) ?
                DocumentStatus.AVAILABLE :
                DocumentStatus.DOES_NOT_EXIST;
        }
        finally
        {
            if (fileHandle != null)
            {
                fileHandle.release();
            }
        }
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#hasIndex(java.lang.String)
     */
    public boolean hasIndex(String indexName) throws TLException
    {
        // Same acquire and release pattern as documentExists: the handle is released even if the
        // native hasIndex call throws.
        TLXFileHandle fileHandle = null;
        
        try
        {
            // Get the file handle.
            fileHandle = getFileHandle();
            
            return JXQuery.hasIndex(fileHandle.getHandle(), indexName);
        }
        finally
        {
            if (fileHandle != null)
            {
                fileHandle.release();
            }
        }
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#discover(com.drabenix.util.xml.QName)
     */
    public final Object discover(QName capability)
    {
        // Returns this object for any capability name, including ones this class does not
        // implement.
        return this;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getDocumentCount(com.drabenix.xquery.QueryRuntime, boolean)
     */
    public long getDocumentCount(QueryRuntime queryRuntime, boolean accurateCount) throws TLException
    {
        TLXFileHandle fileHandle = null;

        long lastUpdateTime = 0L;

        try
        {
            // Get the file handle.
            fileHandle = getFileHandle();

            // The count comes from the native statistics call on the open handle, and the handle
            // is released in the finally block after the value has been computed.
            return Statistics.getDocumentCount(
                        fileHandle.getHandle(),
                        // The accurate-count flag is not passed on.
                        false);
        }
        finally
        {
            if (fileHandle != null)
            {
                fileHandle.release();
            }
        }        
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getNodeCount(com.drabenix.xquery.QueryRuntime, int)
     */
    public long getNodeCount(QueryRuntime queryRuntime, int nodeType) throws TLException
    {
        // Returns a constant, whatever the runtime and node type.
        return Long.MAX_VALUE;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getMatchCount(com.drabenix.xquery.QueryRuntime, int, com.drabenix.xquery.operator.Operator, com.drabenix.xml.types.TypedValue[])
     */
    public long getMatchCount(QueryRuntime queryRuntime, int nodeType, Operator operator, TypedValue[] values)
        throws TLException
    {
        // Returns a constant; none of the arguments affect the result.
        return Long.MAX_VALUE;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getLastUpdateTime(com.drabenix.xquery.QueryRuntime)
     */
    public long getLastUpdateTime(QueryRuntime queryRuntime) throws TLException
    {
        // Returns a constant rather than reading any timestamp from the file.
        return Long.MAX_VALUE;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#isCompatible(com.drabenix.xquery.join.JoinCompatible)
     */
    public final boolean isCompatible(JoinCompatible compatible)
    {
        // Accepts any TLXQueriable subclass, even one of a different concrete type from this one.
        return compatible instanceof TLXQueriable;
    }

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#joinDocument(com.drabenix.xquery.io.InputSequence, com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    public final InputSequence joinDocument(InputSequence inputSequence,
                                            QueryRuntime queryRuntime,
                                            LoadOptions loadOptions)
             throws TLException
    {
        // Issue a QueryIOException if this doc is not a valid document
        if (!isDocument(queryRuntime))
        {
            // A join on a URI that is not a document fails here before any handle or sequence is
            // created.
            throw QueryIOException
                .uriNotDocument(m_translatableURI.getExternalURI().toString());
        }

        // Passes true so that the join sequence treats its URI as a single document.
        return createJoinSequence(
            inputSequence,
            queryRuntime,
            loadOptions,
            true);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXQueriable#joinCollection(com.drabenix.xquery.io.InputSequence, com.drabenix.xquery.QueryRuntime, com.drabenix.xquery.io.LoadOptions)
     */
    public final InputSequence joinCollection(InputSequence inputSequence,
                                              QueryRuntime queryRuntime, 
                                              LoadOptions loadOptions)
             throws TLException
    {
        // Issue a QueryIOException if this doc is not a valid collection
        if (!isCollection(queryRuntime))
        {
            // A join on a URI that is not a collection fails here before any handle or sequence is
            // created.
            throw QueryIOException
                .uriNotCollection(m_translatableURI.getExternalURI().toString());
        }

        // Passes false so that the join sequence treats its URI as a collection.
        return createJoinSequence(
            inputSequence,
            queryRuntime,
            loadOptions,
            false);
    }

    /**
     * Hook for extending classes that need to rebind; does nothing
     * by default.
     */
    protected void rebind() throws TLException {}

    /**
     * @see com.drabenix.xquery.tlx.TLXQueriable#getFullTextIndex()
     */
    public abstract FullTextIndex getFullTextIndex();

    /**
     * Create a TLXPropertyHandler instance for this TLXQueriable.
     */
    protected TLXPropertyHandler createPropertyHandler(QueryRuntime queryRuntime) throws TLException
    {
        // Subclasses that need their own property lookup override this. A new handler is made on
        // every call, so each sequence gets its own.
        return new TLXDefaultPropertyHandler();
    }

    /**
     * @return The FileHandle instance that corresponds
     * to this Queriable.
     *
     * @exception TLException
     *            Thrown if the file handle cannot be obtained.
     */
    protected abstract TLXFileHandle getFileHandle() throws TLException;

    /**
     * @return The data model version of this Queriable
     *         instance.  This must be specified in extending
     *         classes.
     */
    protected abstract int getDataModelVersion();

    /*****************************************************************
     * private helper methods
     *****************************************************************/

    private InputSequence createJoinSequence(InputSequence inputSequence,
                                             QueryRuntime queryRuntime,
                                             LoadOptions loadOptions,
                                             boolean isDocument)
                   throws TLException
    {
        // Holds whichever join sequence the branch below builds.
        InputSequence joinSequence = null;

        // Stays null and is passed as is to both join sequence constructors.
        FilterSelector filterSelector = null;

        // Acquired once and handed to the new join sequence; it is not released in this method.
        TLXFileHandle fileHandle = getFileHandle();

        // Determine if this should be an independent join or not.
        if (inputSequence != null)
        {
            // Create a dependent join sequence.
            joinSequence =
                new DependentJoinSequence(
                    inputSequence,
                    queryRuntime,
                    getDataModelVersion(),
                    filterSelector,
                    fileHandle,
                    createPropertyHandler(queryRuntime),
                    m_tlxSchemaDefinition,
                    loadOptions,
                    m_translatableURI,
                    isDocument,
                    getFullTextIndex()
                    );
        }
        else
        {
            // Create a stand-alone join sequence.
            joinSequence =
                new IndependentJoinSequence(
                    queryRuntime,
                    getDataModelVersion(),
                    filterSelector,
                    fileHandle,
                    createPropertyHandler(queryRuntime),
                    m_tlxSchemaDefinition,
                    loadOptions,
                    m_translatableURI,
                    isDocument,
                    getFullTextIndex());
        }

        // Never null, since both branches assign a new sequence.
        return joinSequence;
    }

    /**
     * Helper method that returns a DocumentStatus instance indicating
     * whether a document exists in the XML DBMS.
     */
    private DocumentStatus documentExists(CharArrayReference uri)
                   throws TLException
    {
        // Unlike the public overload, this one always needs a URI, and it takes the name through
        // FileUtility.basename instead of cutting at the last slash itself.
        TLXFileHandle fileHandle = null;

        try
        {
            fileHandle = getFileHandle();

            String path = FileUtility.basename(uri.toString());

            // Native existence check on the basename. targetDocument proceeds only when this
            // returns AVAILABLE.
            return JXQuery.documentExists(fileHandle.getHandle(), path) ?
                DocumentStatus.AVAILABLE :
                DocumentStatus.DOES_NOT_EXIST;
        }
        finally
        {
            // Releases the handle only when getFileHandle succeeded; if it threw, the field is
            // still null.
            if (fileHandle != null)
            {
                fileHandle.release();
            }
        }
    }
}
