/*
 * Adapts parsed meta nodes into calls on a wrapped OutputSequence. Each store method unpacks the
 * node's fields into separate arguments, adds a fixed depth offset where a depth is passed, and
 * forwards the call. Any exception thrown inside those calls is rethrown wrapped in a
 * StoreException, while notify, getNameTable and endDocument pass straight through. Attribute and
 * namespace calls share one AttributeMarkup, and doctype calls share one DocTypeMarkup; each call
 * refills it before forwarding, so a target that holds on to a markup object will see the values
 * of later calls.
 */
package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.error.server.StoreException;
import com.drabenix.server.dsa.tlx.userdatanodes.UserDataNamespaceNode;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.TypedValue;

public class NodeOutputSequenceBridge extends AbstractNodeOutputSequence
{
	/**
	 * Receives every forwarded call. It is only assigned in the constructors.
	 */
	private OutputSequence m_outputSequence;

	/**
	 * Added to each node's depth before forwarding. For example, a node at depth 2 with a starting
	 * depth of 3 is stored at depth 5. Doctype and XML declaration calls pass no depth, so the
	 * offset does not apply to them.
	 */
	private final int m_startingDepth;

	/**
	 * Scratch markup that each storeAttribute and storeNamespace call overwrites.
	 */
	private final AttributeMarkup  m_attributeMarkup;
	/**
	 * Scratch markup that each storeDocTypeDeclaration call overwrites.
	 */
	private final DocTypeMarkup    m_docTypeMarkup;
	
	/**
	 * Uses a starting depth of 0, so node depths are forwarded unchanged.
	 */
	public NodeOutputSequenceBridge(final OutputSequence outputSequence)
	{
		m_outputSequence = outputSequence;
		m_startingDepth  = 0;
		
		m_attributeMarkup = new AttributeMarkup();
		m_docTypeMarkup   = new DocTypeMarkup();
	}
	
	public NodeOutputSequenceBridge(final OutputSequence outputSequence, final int startingDepth)
	{
		m_outputSequence = outputSequence;
		m_startingDepth   = startingDepth;
		
		m_attributeMarkup  = new AttributeMarkup();
		m_docTypeMarkup    = new DocTypeMarkup();
	}
	
	/**
	 * Not wrapped, so a TLException from the target reaches the caller as it is.
	 */
	public void notify(final Priority priority, final TLException exception) throws TLException
	{
		m_outputSequence.notify(priority, exception);
	}

	public QNameTable getNameTable()
	{
		return m_outputSequence.getNameTable();
	}
	
	public void setComplete() throws StoreException 
	{
		try
		{
			m_outputSequence.setComplete();
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}
	
	/**
	 * Copies the node's three whitespace fields and its quote type into the shared markup before
	 * the forward, so the target receives them alongside the name and value. The copy is inside
	 * the try, so a failure there also becomes a StoreException.
	 */
	public void storeAttribute(final AttributeMetaNode node) throws StoreException 
	{
		try
		{
			m_attributeMarkup.setWhiteSpaceAfterEquals(node.getWhiteSpaceAfterEquals());
			m_attributeMarkup.setWhiteSpaceBeforeEquals(node.getWhiteSpaceBeforeEquals());
			m_attributeMarkup.setWhiteSpaceBeforeName(node.getWhiteSpaceBeforeName());
			m_attributeMarkup.setQuoteType(node.getQuoteType());

			m_outputSequence.storeAttribute(node.getNodeId(), 
					                 node.getPrefix(),
					                 node.getQName(), 
					                 node.getValue(), 
					                 node.getDepth() + m_startingDepth, 
					                 node.getTypeAnnotation(), 
					                 m_attributeMarkup, 
					                 node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeBinary(final BinaryMetaNode node) throws StoreException 
	{
		try
		{
			// The offset and length are passed through unchanged, so the target reads only that
			// slice of the node's value.
			m_outputSequence.storeBinary(node.getNodeId(),
					                     node.getContentType(), 
					                     node.getValue(),
					                     node.getOffset(), 
					                     node.getLength(),
					                     node.getDepth() + m_startingDepth, 
					                     node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeCData(final CDataMetaNode node) throws StoreException 
	{
		try
		{
			m_outputSequence.storeCData(node.getNodeId(),
					                    node.getValue(), 
					                    node.getDepth() + m_startingDepth, 
					                    node.isComplete());
		}
		catch(Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeComment(final CommentMetaNode node) throws StoreException
	{
		try
		{
			m_outputSequence.storeComment(node.getNodeId(), 
                                          node.getValue(),
                                          node.getDepth() + m_startingDepth, 
                                          node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	/**
	 * The markup setters run before the try. An exception from them or from the node getters
	 * therefore propagates unwrapped, unlike in the other store methods.
	 */
	public void storeDocTypeDeclaration(final DocTypeDeclarationMetaNode node) throws StoreException 
	{
		m_docTypeMarkup.setWhiteSpaceBeforeClosingTag(node.getWhiteSpaceBeforeClosingtag());
		m_docTypeMarkup.setWhiteSpaceBeforeExternalId(node.getWhiteSpaceBeforeExternalId());
		m_docTypeMarkup.setWhiteSpaceBeforeMarkup(node.getWhiteSpaceBeforeMarkup());
		m_docTypeMarkup.setWhiteSpaceBeforeName(node.getWhiteSpaceBeforeName());

		try
		{
			// No depth is passed here, so m_startingDepth has no effect on doctype declarations.
			m_outputSequence.storeDocTypeDeclaration(node.getNodeId(), 
                                              node.getName(), 
                                              node.getExternalId(),
                                              node.getMarkup(),
                                              m_docTypeMarkup,
                                              node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeElement(final ElementMetaNode node) throws StoreException 
	{
		try
		{
			// Passes null as the fifth argument and the node's isNill() flag as the last one.
			// Unlike the other node calls, no isComplete() value is forwarded.
			m_outputSequence.storeElement(node.getNodeId(), 
                                          node.getPrefix(), 
                                          node.getQName(),
                                          node.getDepth() + m_startingDepth, 
                                          null, 
                                          node.isNill());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}

	}

	public void storePI(final ProcessingInstructionMetaNode node) throws StoreException 
	{
		try
		{
			m_outputSequence.storePI(node.getNodeId(), 
                                     node.getTarget(),
                                     node.getValue(), 
                                     node.getDepth() + m_startingDepth,
                                     node.getWhiteSpace(), 
                                     node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeText(final TextMetaNode node) throws StoreException 
	{
		try
		{
			m_outputSequence.storeText(node.getNodeId(), 
                                       node.getValue(),
                                       node.getDepth() + m_startingDepth, 
                                       node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeTypedValue(final TypedValue value) throws StoreException 
	{
		try 
		{
            m_outputSequence.storeTypedValue(value);
		} 
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeWhiteSpace(final WhiteSpaceMetaNode node) throws StoreException 
	{
		try
		{
			m_outputSequence.storeWhiteSpace(node.getNodeId(), 
                                             node.getValue(),
                                             node.getDepth() + m_startingDepth, 
                                             node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}
	
	public void storeXMLDeclaration(final XMLDeclarationMetaNode node) throws StoreException 
	{
		try
		{
			// The call passes only the version, encoding and standalone data, with null as the
			// last argument. No depth and no completeness flag are forwarded.
			m_outputSequence.storeXMLDeclaration(node.getNodeId(), 
                                                 node.getVersionData(), 
                                                 node.getEncodingData(), 
                                                 node.getStandAloneData(),
                                                 null);
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}

	public void storeDocument(CharArrayReference value) throws StoreException
	{		
		try
		{
			m_outputSequence.storeDocument(value);
		}
		catch (Exception e)
		{
			throw new StoreException(e);
		}
	}
	
	public void storeDocument(CharArrayReference value, PropertyAccessor propertyAccessor) throws StoreException
	{		
		try
		{
			m_outputSequence.storeDocument(value, propertyAccessor);
		}
		catch (Exception e)
		{
			throw new StoreException(e);
		}
	}

	public void endDocument() throws TLException 
	{
           m_outputSequence.endDocument();		
	}
	
	/**
	 * Fills the same shared AttributeMarkup as storeAttribute. The prefix comes from
	 * getNamespacePrefixToStore, which gives null for the default namespace declaration.
	 */
	public void storeNamespace(final AttributeMetaNode node) throws StoreException 
	{
		try
		{
			m_attributeMarkup.setWhiteSpaceAfterEquals(node.getWhiteSpaceAfterEquals());
			m_attributeMarkup.setWhiteSpaceBeforeEquals(node.getWhiteSpaceBeforeEquals());
			m_attributeMarkup.setWhiteSpaceBeforeName(node.getWhiteSpaceBeforeName());
			m_attributeMarkup.setQuoteType(node.getQuoteType());

			m_outputSequence.storeNamespace(node.getNodeId(), getNamespacePrefixToStore(node),
							 node.getValue(), node.getDepth() + m_startingDepth, m_attributeMarkup,
							 node.isComplete());
		}
		catch (Exception e) 
		{
			throw new StoreException(e);
		}
	}
	
	/**
	 * True when the local name of the node's QName equals the UserDataNamespaceNode.XMLNS
	 * constant.
	 */
	private boolean isDefaultNamespace(final AttributeMetaNode node)
	{
		final CharArrayReference localName = node.getQName().getLocalName();

		return UserDataNamespaceNode.XMLNS.equals(localName);
	}
	
	/**
	 * Returns null when isDefaultNamespace holds. Otherwise it returns the local name of the
	 * node's QName, which storeNamespace forwards as the prefix.
	 */
	private CharArrayReference getNamespacePrefixToStore(final AttributeMetaNode node)
	{
		CharArrayReference result = null;

		if ( ! isDefaultNamespace(node)) result = node.getQName().getLocalName(); 

		return result;
	}
}
