/*
 * Sits in front of another output sequence and lets a FilterSelector rewrite attribute values on
 * their way out. Each stored element is first shown to the selector through inspect and then
 * remembered as the current element. Each attribute is wrapped in a FileSystemMutableNode and
 * passed to the selector's filter together with that element. The value sent downstream is the
 * node's new value only when filter reports a replacement.
 */
package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.file.filter.FileSystemMutableNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.common.Attributes;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.io.OutputSequenceDecorator;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.MutableNode;

/**
 * Output sequence that is filtering names that are not supposed to be viewed by the client context.
 */
class FileSystemFilterOutputSequence extends OutputSequenceDecorator
{
    private final FilterSelector m_filterSelector;
    /**
     * Holds the last element name stored. It is null until the first element arrives, and the
     * collection selector treats a null element like a datasource element.
     */
    private QName m_element;

    /**
     * Constructor.
     */
    public FileSystemFilterOutputSequence(final OutputSequence os, final int reserved, final FilterSelector filter)
    {
        super(os, reserved);

        m_filterSelector = filter;
    }

    public void storeAttribute(final int prefix, final CharArrayReference prefixMapping, final QName name, final CharArrayReference reference, final int index, final TypeAnnotation annotation, final AttributeMarkup markup, final boolean excluded)
                    throws TLException
    {
        // Gives the opportunity to apply the filter logic
        MutableNode mutableNode = new FileSystemMutableNode(name, reference);
        // When filter returns false, the original reference is forwarded unchanged rather than the
        // node's value.
        super.storeAttribute(prefix, prefixMapping, name, m_filterSelector.filter(m_element, mutableNode) ? mutableNode.getValue() : reference, index, annotation, markup, excluded);
    }
    
    /**
     * inspect runs before the element is forwarded, so a stateful selector such as the adapter one
     * can arm itself for the attributes that follow.
     */
    public void storeElement(final int prefix, final CharArrayReference prefixMapping, final QName name, final int index, final ElementAnnotation annotation, final boolean markup) throws TLException
    {
        // Gives the opportunity to inspect elements
        m_filterSelector.inspect(name);
        super.storeElement(prefix, prefixMapping, name, index, annotation, markup);
        m_element = name; 
    }
    
    public void storeElement(final int prefix, final CharArrayReference prefixMapping, final QName name, final int index, final ElementAnnotation annotation, final Attributes attributes, final boolean markup) throws TLException
    {
        // Gives the opportunity to inspect elements
        m_filterSelector.inspect(name);
        super.storeElement(prefix, prefixMapping, name, index, annotation, attributes, markup);
        m_element = name; 
    }
                            
}
