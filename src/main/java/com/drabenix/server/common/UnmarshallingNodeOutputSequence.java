/*
 * Receives parsed XML nodes and replays them as SAX-style calls on a Castor UnmarshalHandler.
 * Element nodes are pushed on a stack and started later, when text or another element arrives, so
 * attribute nodes that follow an element can still be attached to it. A node at the same or a
 * shallower depth ends the open elements at or below that depth, and setComplete ends everything
 * before ending the document. Binary, CDATA and typed-value nodes are not supported and throw
 * UnmarshalFailedException.
 */
package com.drabenix.server.common;

import com.drabenix.error.TLException;
import com.drabenix.error.server.UnmarshalFailedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.types.TypedValue;

import org.exolab.castor.xml.UnmarshalHandler;
import org.xml.sax.SAXException;

public class UnmarshallingNodeOutputSequence
	extends AbstractNodeOutputSequence
{
	private final UnmarshalHandler m_unmarshalHandler;
	private final Stack<Element> m_elementStack;
	/**
	 * Attribute still being assembled from partial value chunks; null between attributes.
	 */
	private Attribute m_currentAttribute;

	public UnmarshallingNodeOutputSequence(UnmarshalHandler unmarshalHandler)
	{
		m_unmarshalHandler = unmarshalHandler;
		m_elementStack = new Stack<>();
		m_currentAttribute = null;
	}

	/**
	 * The document type is not passed on; only startDocument is sent, with SAXException wrapped.
	 */
	public void storeDocument(CharArrayReference documentType) throws TLException
	{
		try
		{
			m_unmarshalHandler.startDocument();
		}
		catch (SAXException e)
		{
			throw new UnmarshalFailedException(e);
		}
	}

	public void storeDocument(CharArrayReference documentType, PropertyAccessor propertyAccessor)
		throws TLException
	{
		try
		{
			m_unmarshalHandler.startDocument();
		}
		catch (SAXException e)
		{
			throw new UnmarshalFailedException(e);
		}
	}

	public void setComplete() throws TLException
	{
		try
		{
			endAllElementsToDepth(0);

			m_unmarshalHandler.endDocument();
		}
		catch (SAXException e)
		{
			throw new UnmarshalFailedException(e);
		}
	}

	/**
	 * Namespace declarations are passed on as ordinary attributes of the open element.
	 */
	public void storeNamespace(AttributeMetaNode namespace) throws TLException
	{
		storeAttribute(namespace);
	}

	/**
	 * Value chunks build up until a chunk marked complete arrives, and the finished attribute is
	 * then attached to the element on top of the stack, so an element must already be open.
	 */
	public void storeAttribute(AttributeMetaNode attribute) throws TLException
	{
		if (m_currentAttribute == null) {
			m_currentAttribute = new Attribute(attribute);
		}
		m_currentAttribute.addValue(attribute.getValue().toString());
		if (attribute.isComplete())
		{
			m_elementStack.peek().addAttribute(m_currentAttribute);
			m_currentAttribute = null;
		}
	}

	public void storeBinary(BinaryMetaNode binary) throws TLException
	{
		throw new UnmarshalFailedException();
	}

	public void storeCData(CDataMetaNode cdata) throws TLException
	{
		throw new UnmarshalFailedException();
	}

	/**
	 * The pending top element is started before siblings and deeper elements are ended, so its
	 * start always precedes its end.
	 */
	public void storeElement(ElementMetaNode element) throws TLException
	{
		startTopElement();

		endAllElementsToDepth(element.getDepth());

		m_elementStack.push(new Element(element));
	}

	/**
	 * Pops while the top element is at least as deep as the given depth; with open depths 0, 1 and
	 * 2, a node at depth 1 ends 2 and then 1, leaving 0 as its parent.
	 */
	private void endAllElementsToDepth(int depth) throws TLException
	{
		if (!m_elementStack.isEmpty()) {
			while ((!m_elementStack.isEmpty()) && (depth <= m_elementStack.peek().getDepth())) {
				m_elementStack.pop().end(m_unmarshalHandler);
			}
		}
	}

	/**
	 * Same order as for elements: start the pending element, close deeper ones, then send the
	 * characters as a slice of the value's backing array.
	 */
	public void storeText(TextMetaNode text) throws TLException
	{
		try
		{
			startTopElement();

			endAllElementsToDepth(text.getDepth());

			char[] characters = text.getValue().getArray();
			int length = text.getValue().getLength();
			int start = text.getValue().getOffset();

			m_unmarshalHandler.characters(characters, start, length);
		}
		catch (SAXException e)
		{
			throw new UnmarshalFailedException(e);
		}
	}

	private void startTopElement() throws UnmarshalFailedException
	{
		if (!m_elementStack.isEmpty()) {
			m_elementStack.peek().startElementAndAttributes(m_unmarshalHandler);
		}
	}

	public void storeTypedValue(TypedValue typedValue) throws TLException
	{
		throw new UnmarshalFailedException();
	}
}
