/*
 * XML input sequence over a collection document that adds the same two properties as the file
 * descriptor. The original content type is always XML text. The custom full-text model comes from
 * the collection's semantic id and is empty when that id is null. Every other property lookup goes
 * to the XML input sequence it extends. The property list is the inherited list followed by these
 * two definitions. The collection is fixed at construction, but its semantic id is read again on
 * each lookup of the custom model.
 */
package com.drabenix.server.datasources.file;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.util.ArrayIterator;
import com.drabenix.util.ChainedIterator;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.model.FullTextModel;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamProvider;
import com.drabenix.xquery.streaming.XMLInputSequence;

import java.util.Iterator;

public class FileSystemInputSequence extends XMLInputSequence {
    private final Collection m_collection;

    /**
     * Resolved once per class and appended by getProperties, so enumerating properties lists these
     * two after the inherited ones.
     */
    private final static PropertyDefinition CUSTOM = InputSequenceProperties.getPropertyDefinition(FullTextModel.CUSTOM);

    private final static PropertyDefinition ORIGINAL_CONTENT_TYPE = InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.ORIGINAL_CONTENT_TYPE);

    public FileSystemInputSequence(QueryRuntime queryRuntime,
                                   Collection collection,
                                   GenericSchemaDefinition schemaDefinition,
                                   StreamProvider streamProvider,
                                   StreamDescriptor descriptor,
                                   CharArrayReference baseUri) {
        // Schema, stream provider, descriptor and base URI all go to the superclass; this class
        // keeps only the collection.
        super(queryRuntime, schemaDefinition, streamProvider, descriptor, baseUri);

        m_collection = collection;
    }

    @Override
    public void getProperty(TypedValue result, QName property) throws TLException {
        // Identity comparison: only the shared QName constants pick the overridden properties, and
        // any other QName falls through to the superclass.
        if (property == InputSequenceProperties.ORIGINAL_CONTENT_TYPE) {
            result.attach(ContentType.TEXT_XML);
        } else if (property == FullTextModel.CUSTOM) {
            String customModel = m_collection.getSemanticID();

            // Without a semantic id the result is made empty, so no custom full-text model
            // applies.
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
}
