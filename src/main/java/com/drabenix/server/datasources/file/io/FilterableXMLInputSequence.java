/*
 * Extends the XML input sequence so that attribute values can be replaced while they are stored.
 * storeElement hands each element name to the filter selector's inspect, passes it to the
 * superclass, and then records it. storeAttribute wraps each attribute in a FileSystemMutableNode
 * and asks the selector to filter it against the recorded element. When filter returns true, the
 * node's value is stored in place of the original argument; otherwise the original is stored
 * unchanged. An element must go through storeElement before its attributes, or they are judged
 * against the previous element.
 */
package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.file.filter.FileSystemMutableNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.StreamProvider;
import com.drabenix.xquery.streaming.XMLInputSequence;
import com.drabenix.xquery.tlx.filter.FilterSelector;
import com.drabenix.xquery.tlx.filter.MutableNode;

/**
 * This input sequence can mask/filter any attribute value.
 */
public class FilterableXMLInputSequence extends XMLInputSequence
{
	private final FilterSelector	m_filterSelector;
	/**
	 * Name of the element most recently passed to storeElement; it is null until the first call,
	 * and storeAttribute hands it to the selector.
	 */
	private QName					m_element;

	public FilterableXMLInputSequence(
		QueryRuntime			queryRuntime,
		GenericSchemaDefinition	schemaDefinition,
		StreamProvider			streamProvider,
		StreamDescriptor		streamDescriptor,
		CharArrayReference		castType,
		FilterSelector			filterSelector)
	{
		super(queryRuntime, schemaDefinition, streamProvider, streamDescriptor, castType);

		m_filterSelector = filterSelector;
	}

	/**
	 * @see com.drabenix.xquery.streaming.XMLInputSequence#storeAttribute(int, com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, com.drabenix.util.CharArrayReference, int, com.drabenix.validation.TypeAnnotation, com.drabenix.xml.parser.markup.AttributeMarkup, boolean)
	 */
	public void storeAttribute(
		int						targetDepth,
		CharArrayReference		typePrefix,
		QName					name,
		CharArrayReference		typeName,
		int						valueType,
		TypeAnnotation			betterType,
		AttributeMarkup			markup,
		boolean involvedByDefault) throws TLException
	{
		// The selector works on this node built from name and typeName, and the node's value is
		// read back only when filter returns true.
		MutableNode	mutableNode = new FileSystemMutableNode(name, typeName);

		// On true, the node's value takes the slot that typeName fills in the other branch, so
		// only that argument can change.
		if ( m_filterSelector.filter(m_element, mutableNode) )
			super.storeAttribute(targetDepth, typePrefix, name, mutableNode.getValue(), valueType, betterType, markup, involvedByDefault);
		else
			super.storeAttribute(targetDepth, typePrefix, name, typeName, valueType, betterType, markup, involvedByDefault);
	}

	/**
	 * @see com.drabenix.xquery.streaming.XMLInputSequence#storeElement(int, com.drabenix.util.CharArrayReference, com.drabenix.util.xml.QName, int, com.drabenix.validation.ElementAnnotation, boolean)
	 */
	public void storeElement(
		int						targetDepth,
		CharArrayReference		typePrefix,
		QName					m_element,
		int line,
		ElementAnnotation		betterType,
		boolean involvedByDefault) throws TLException
	{
		// Inspection happens before the superclass stores the element.
		m_filterSelector.inspect(m_element);
		
		super.storeElement(
			targetDepth,
			typePrefix,
			m_element,
			line,
			betterType,
			involvedByDefault);
		
		// The parameter shadows the field, hence this; the assignment comes after the superclass
		// call, so later attributes see this element.
		this.m_element = m_element;
	}
}
