/*
 * Wraps another node output sequence and also hands out a token writer node, so one stream of
 * parse events can feed both the delegate and token writing. Document start and end, the name
 * table, notifications and completion always go to the delegate. identifyNode and every store
 * method for a node or typed value forward only when the tokenOnly flag is false; otherwise the
 * event is dropped here. setComplete ends the token writer node, if one was given, before
 * completing the delegate.
 */
package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.TokenWritable;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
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
import com.drabenix.xml.types.UniqueId;

/**
 * Output sequence used to convert an XML input stream into a Lucene Document.
 * <br><br>
 * This output sequence also implements TokenWritable.
 * This output sequence <u>delegates</u> to the delegate output seq; in token
 * only mode the node events are not forwarded.
 */
public class LuceneDocumentOutputSequence
	extends
		AbstractNodeOutputSequence
	implements
		TokenWritable
{
	/**
	 * TokenWriterNode used to write token to.
	 */
	private final TokenWriterNode	m_tokenWriterNode;

	/**
	 * Field setable used to set field to.
	 */
	private FieldSetable			m_fieldSetable;

	/**
	 * Delegated output seq.
	 */
	private final NodeOutputSequence	m_delegate;

	/**
	 * Indicate whether this output sequence is a token only output sequence.
	 */
	private final boolean			m_isTokenOnly;

	/**
	 * Class Constructor.
	 */
	public LuceneDocumentOutputSequence(
		TokenWriterNode		writerNode,
		NodeOutputSequence	delegate,
		boolean				tokenOnly)
	{
		// The writer node may be null here; getTokenWriterNode and setComplete both handle that
		// case.
		m_tokenWriterNode = writerNode;
		m_delegate = delegate;
		m_isTokenOnly = tokenOnly;
	}

	/**
	 * @see com.drabenix.server.dsa.tlx.TokenWritable#getTokenWriterNode(boolean, boolean)
	 */
	public TokenWriterNode getTokenWriterNode(boolean push, boolean addDocIdIfNeeded)
		throws TLException {
		
		// A null writer node makes this throw UnsupportedOperationException rather than return
		// null; push and addDocIdIfNeeded do not change the result.
		if ( m_tokenWriterNode == null )
			throw new UnsupportedOperationException("Setup error.");
		return m_tokenWriterNode;
	}

	/**
	 * Set the FieldSetable.
	 * @param fieldSetable FieldSetable
	 */
	public void setFieldSetable(FieldSetable fieldSetable) {
		// Replaces any earlier value; the field starts as null.
		m_fieldSetable = fieldSetable;
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#setComplete()
	 */
	public void setComplete() throws TLException
	{
		// The writer node is ended first, so token writing finishes before the delegate is marked
		// complete; a null writer node is skipped.
		if ( m_tokenWriterNode != null )
			m_tokenWriterNode.end();
		// Always reached, so the delegate completes in token-only mode as well.
		m_delegate.setComplete();
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocument(com.drabenix.util.CharArrayReference)
	 */
	public void storeDocument(CharArrayReference uri) throws TLException
	{
		// Document boundaries are forwarded even in token-only mode, so the delegate still sees
		// each document begin and end with no nodes between.
		m_delegate.storeDocument(uri);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocument(com.drabenix.util.CharArrayReference, com.drabenix.xml.io.PropertyAccessor)
	 */
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties)
		throws TLException {
		
		m_delegate.storeDocument(uri, properties);
	}
	
	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#endDocument()
	 */
	public void endDocument() throws TLException
	{
		// Forwarded in both modes to match the storeDocument calls above.
		m_delegate.endDocument();
	}
	
	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#getNameTable()
	 */
	public QNameTable getNameTable()
	{
		// Names come from the delegate's table, so both modes resolve names against the same
		// table.
		return m_delegate.getNameTable();
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#identifyNode(com.drabenix.xml.types.UniqueId)
	 */
	public void identifyNode(UniqueId id) throws TLException
	{
		// Node identities are dropped in token-only mode, as is all node content below.
		if ( !m_isTokenOnly )
			m_delegate.identifyNode(id);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#notify(com.drabenix.util.log.Priority, com.drabenix.error.TLException)
	 */
	public void notify(Priority priority, TLException cause) throws TLException
	{
		// Notifications reach the delegate in both modes, so reported problems are not lost when
		// node events are suppressed.
		m_delegate.notify(priority, cause);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeAttribute(com.drabenix.xml.parser.nodes.AttributeMetaNode)
	 */
	public void storeAttribute(AttributeMetaNode node) throws TLException
	{
		// Attributes, like each node kind below, reach the delegate only when the sequence is not
		// token-only.
		if ( !m_isTokenOnly )
			m_delegate.storeAttribute(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeBinary(com.drabenix.xml.parser.nodes.BinaryMetaNode)
	 */
	public void storeBinary(BinaryMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeBinary(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeCData(com.drabenix.xml.parser.nodes.CDataMetaNode)
	 */
	public void storeCData(CDataMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeCData(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeComment(com.drabenix.xml.parser.nodes.CommentMetaNode)
	 */
	public void storeComment(CommentMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeComment(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocTypeDeclaration(com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode)
	 */
	public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode node)
		throws TLException {
		
		if ( !m_isTokenOnly )
			m_delegate.storeDocTypeDeclaration(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeElement(com.drabenix.xml.parser.nodes.ElementMetaNode)
	 */
	public void storeElement(ElementMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeElement(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeNamespace(com.drabenix.xml.parser.nodes.AttributeMetaNode)
	 */
	public void storeNamespace(AttributeMetaNode node) throws TLException
	{
		// Namespace declarations arrive as attribute meta nodes but use their own delegate method,
		// so they are gated separately from storeAttribute.
		if ( !m_isTokenOnly )
			m_delegate.storeNamespace(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storePI(com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode)
	 */
	public void storePI(ProcessingInstructionMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storePI(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeText(com.drabenix.xml.parser.nodes.TextMetaNode)
	 */
	public void storeText(TextMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeText(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeTypedValue(com.drabenix.xml.types.TypedValue)
	 */
	public void storeTypedValue(TypedValue value) throws TLException
	{
		// Typed values follow the same gate as nodes, so a token-only delegate receives no content
		// values at all.
		if ( !m_isTokenOnly )
			m_delegate.storeTypedValue(value);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeWhiteSpace(com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode)
	 */
	public void storeWhiteSpace(WhiteSpaceMetaNode node) throws TLException
	{
		if ( !m_isTokenOnly )
			m_delegate.storeWhiteSpace(node);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeXMLDeclaration(com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode)
	 */
	public void storeXMLDeclaration(XMLDeclarationMetaNode node) throws TLException
	{
		// The XML declaration is dropped in token-only mode as well, while storeDocument still
		// forwards the document itself.
		if ( !m_isTokenOnly )
			m_delegate.storeXMLDeclaration(node);
	}
}
