/*
 * Builds the streaming input sequences through which queries read documents from a file-system
 * collection. The first constructor asks the server context for a FilterSelector only when
 * usePluggableFilter is set, then hands off to the second, which resolves the collection and
 * stores the selector. Each newInputSequence call creates a fresh FileSystemInputSequence over a
 * new copy of the stream descriptor. When a selector exists, its parser provider routes parsing
 * through it; otherwise a plain XMLParserProvider is used. getProperty answers the
 * unique-document-id property itself and passes every other property to the base class.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.file.io.FileSystemXMLParserProvider;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.streaming.XMLParserProvider;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.io.File;

public class FileSystemStreamingQueriable extends StreamingQueriable
{
    /**
     * Resolved once from the entry id's collection id, then passed to every input sequence this
     * object creates.
     */
    protected Collection m_collection;
    protected boolean m_strictSecurity;
    protected boolean m_hasDocumentReadPermission;
    protected boolean m_isDocumentReadPermissionUpToDate;
    /**
     * When null, newInputSequence falls back to a plain XMLParserProvider with no pluggable
     * filtering.
     */
    private final FilterSelector m_filterSelector;

    public FileSystemStreamingQueriable(QueryRuntime runtime,
                                        StreamDescriptor streamDescriptor,
                                        InternalEntryId internalEntryId,
                                        boolean strictSecurity,
                                        boolean usePluggableFilter)
        throws TLException
    {
        // When usePluggableFilter is false, the server context factory is never consulted and the
        // selector is null.
        this(runtime,
             streamDescriptor,
             internalEntryId,
             strictSecurity,
             (usePluggableFilter ? Server.getInstance().getContextFactory().getFilterSelectorFactory().getFilterSelector(runtime, internalEntryId) : null ));
    }

    public FileSystemStreamingQueriable(QueryRuntime runtime,
                                        StreamDescriptor streamDescriptor,
                                        InternalEntryId internalEntryId,
                                        boolean strictSecurity,
                                        FilterSelector filterSelector)
        throws TLException
    {
        // The shared admin stream filter is handed to the base class before any field here is set.
        super(runtime, streamDescriptor, AdminStreamFilter.ADMIN_STREAM_FILTER);
        m_collection = CollectionInstanceFactory.getCollection(internalEntryId.getCollectionId());

        m_filterSelector = filterSelector;
        m_strictSecurity = strictSecurity;

        m_hasDocumentReadPermission = false;
    }


    public void getProperty(QueryRuntime runtime, TypedValue value, QName propertyQName)
    throws TLException
    {
        // Cleared first, so a missing file or a property the base class does not fill leaves an
        // empty value.
        value.makeEmpty();

        //
        // Return the _unique_ document name
        if (propertyQName == InputSequenceProperties.DOCUMENT_UNIQUE_ID)
        {
            // The document URI string is read as a file path, and only the last path segment is
            // returned; for example, a URI of "/data/c1/orders.xml" yields "orders.xml" if that
            // file exists, and nothing otherwise.
            File file = new File(m_streamDescriptor.getDocumentURI().toString());
            if( file.exists() )
                value.attach(file.getName());
        }
        else
            super.getProperty(runtime, value, propertyQName);
    }

    /**
     * Makes a new input sequence
     */
    protected InputSequence newInputSequence(QueryRuntime runtime, ParserFactory factory, CharArrayReference latestCharBufferUsed, boolean useProlog)
        throws TLException
    {
        // A new descriptor per sequence keeps the prolog choice of one call from affecting
        // sequences already handed out.
        StreamDescriptor streamDescriptor = m_streamDescriptor.newInstance(runtime, useProlog);
        XMLInputSequence inputSequence;

        if (m_filterSelector != null)
        {
            inputSequence = 
                new FileSystemInputSequence(
                    runtime, 
                    m_collection, 
                    m_genericSchemaDefinition, 
                    new FileSystemXMLParserProvider(
                        streamDescriptor,
                        m_filterSelector),
                    streamDescriptor, 
                    latestCharBufferUsed);                
        }
        else
        {
            inputSequence = 
                new FileSystemInputSequence(
                    runtime, 
                    m_collection, 
                    m_genericSchemaDefinition, 
                    new XMLParserProvider(streamDescriptor),
                    streamDescriptor, 
                    latestCharBufferUsed);                
        }
        
        
        //  Put a stream filter on the input sequence.
        if (m_streamFilter != null)
        {
            // The filter is applied before the property model is associated, so the model is
            // attached to the filtered sequence.
            inputSequence.applyFilter(m_streamFilter);
        }

        // Associate the input sequence with the default property model
        inputSequence.associate(new DefaultPropertyModel());
        return inputSequence;
    }

    protected GenericSchemaDefinition newGenericSchemaDefinition(QueryRuntime runtime)
    {
        // The cast requires the runtime's virtual queriable to supply a GenericSchemaDefinition;
        // any other schema type throws ClassCastException here.
        return (GenericSchemaDefinition)runtime.getVirtualQueriable().getSchemaDefinition();
    }
}
