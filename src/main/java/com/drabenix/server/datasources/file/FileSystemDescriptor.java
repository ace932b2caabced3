/*
 * File descriptor for a collection's document that answers two properties itself and hands every
 * other property lookup to the file descriptor it extends. The original content type is always
 * reported as XML text. The custom full-text model is the collection's semantic id, or empty when
 * the collection has none. getProperties chains the inherited definitions with these two, so
 * callers that list properties also see them. newInstance copies through the second constructor,
 * which keeps the source's collection.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.ChainedIterator;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

import java.util.Iterator;

public class FileSystemDescriptor extends FileDescriptor {
    private final Collection m_collection;

    /**
     * Looked up once when the class loads; getProperties appends these two definitions after the
     * inherited ones.
     */
    private final static PropertyDefinition CUSTOM = InputSequenceProperties.getPropertyDefinition(FullTextModel.CUSTOM);

    private final static PropertyDefinition ORIGINAL_CONTENT_TYPE = InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE);

    public FileSystemDescriptor(Collection collection, String filePath) throws TLException {
        super(filePath);

        m_collection = collection;
    }

    /**
     * Copy constructor used by newInstance; the false flag is passed to the superclass copy, and
     * the collection reference is shared rather than resolved again.
     */
    public FileSystemDescriptor(QueryRuntime runtime, FileSystemDescriptor source) {
        super(runtime, source, false);

        m_collection = source.m_collection;
    }

    @Override
    public void getProperty(TypedValue result, QName property) throws TLException {
        // Properties are compared with ==, so only the shared QName constant instances select the
        // overridden answers; any other QName goes to the superclass.
        if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
            result.attach(ContentType.TEXT_XML);
        } else if (property == FullTextModel.CUSTOM) {
            String customModel = m_collection.getSemanticID();

            // A null semantic id leaves the result empty rather than attaching any value.
            if (customModel != null) {
                result.attach(customModel);
            } else {
                result.makeEmpty();
            }
        } else {
            super.getProperty(result, property);
        }
    }

    @Override
    public Iterator<PropertyDefinition> getProperties() {
        return new ChainedIterator(super.getProperties(),
                                   new ArrayIterator(new PropertyDefinition[] { CUSTOM,
                                                                                ORIGINAL_CONTENT_TYPE }));
    }

    /**
     * The fromStorage flag is not used; every call returns a copy bound to the same collection.
     */
    public StreamDescriptor newInstance(QueryRuntime queryRuntime, boolean fromStorage) {
        return new FileSystemDescriptor(queryRuntime, this);
    }
}
