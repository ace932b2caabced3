/*
 * Passes every NodeOutputSequence call on to two targets, the primary and then the fork, each time
 * with the same arguments. Both targets are called one after the other on the calling thread. An
 * exception from the primary ends the call before the fork sees it, except in setComplete, which
 * always reaches the fork. Only the primary answers getNameTable. A plain OutputSequence fork is
 * wrapped in a NodeOutputSequenceBridge, so both targets take node-level calls.
 */
package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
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

/**
 * Passes every call on to a primary and a forked NodeOutputSequence.
 */
public class ForkedNodeOutputSequence extends AbstractNodeOutputSequence
{
    /**
     * Called first by every forwarding method and the only source of the name table.
     */
    private NodeOutputSequence m_primaryNodeOutputSequence;
    /**
     * Receives the same argument references right after the primary has handled them.
     */
    private NodeOutputSequence m_forkedNodeOutputSequence;

    public ForkedNodeOutputSequence(final NodeOutputSequence primaryNodeOutputSequence,
                                    final NodeOutputSequence forkedNodeOutputSequence)
    {
        m_primaryNodeOutputSequence = primaryNodeOutputSequence;
        m_forkedNodeOutputSequence  = forkedNodeOutputSequence;
    }

    /**
     * Lets a fork that is only an OutputSequence take node-level calls, by wrapping it in a
     * NodeOutputSequenceBridge before delegating to the other constructor.
     */
    public ForkedNodeOutputSequence(final NodeOutputSequence primaryNodeOutputSequence,
                                    final OutputSequence forkedNodeOutputSequence)
    {
        this(primaryNodeOutputSequence, new NodeOutputSequenceBridge(forkedNodeOutputSequence));
    }

    /**
     * Notifications follow the same order; if the primary's notify throws, the fork is never
     * notified.
     */
    public void notify(Priority priority, TLException tlException) throws TLException
    {
        m_primaryNodeOutputSequence.notify(priority, tlException);
        m_forkedNodeOutputSequence.notify(priority, tlException);
    }

    public QNameTable getNameTable()
    {
        // The fork's name table is never consulted, even when the fork has one of its own.
        return m_primaryNodeOutputSequence.getNameTable();
    }

    public void storeDocument(final CharArrayReference xmlDocument)
        throws TLException
    {
        // The same document reference goes to both targets unchanged; a failure storing into the
        // primary skips the fork.
        m_primaryNodeOutputSequence.storeDocument(xmlDocument);
        m_forkedNodeOutputSequence.storeDocument(xmlDocument);
    }

    public void storeDocument(final CharArrayReference xmlDocument, final PropertyAccessor propertyAccessor)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeDocument(xmlDocument, propertyAccessor);
        m_forkedNodeOutputSequence.storeDocument(xmlDocument, propertyAccessor);
    }

    public void endDocument() throws TLException
    {
        // Unlike setComplete, there is no finally here, so an exception from the primary's
        // endDocument means the fork's endDocument is never called.
        m_primaryNodeOutputSequence.endDocument();
        m_forkedNodeOutputSequence.endDocument();
    }

    public void setComplete() throws TLException
    {
        try
        {
            // Because of the finally, the fork is completed even when the primary fails. The
            // primary's exception then propagates, unless the fork's setComplete also throws, in
            // which case Java's finally rules let the fork's exception replace it.
            m_primaryNodeOutputSequence.setComplete();
        }
        finally
        {
            m_forkedNodeOutputSequence.setComplete();
        }
    }

    public void storeNamespace(final AttributeMetaNode namespaceNode)
        throws TLException
    {
        // Namespace nodes travel through storeNamespace rather than storeAttribute in both
        // targets, although both methods take an AttributeMetaNode.
        m_primaryNodeOutputSequence.storeNamespace(namespaceNode);
        m_forkedNodeOutputSequence.storeNamespace(namespaceNode);
    }

    public void storeAttribute(final AttributeMetaNode attributeMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeAttribute(attributeMetaNode);
        m_forkedNodeOutputSequence.storeAttribute(attributeMetaNode);
    }

    public void storeBinary(final BinaryMetaNode binaryMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeBinary(binaryMetaNode);
        m_forkedNodeOutputSequence.storeBinary(binaryMetaNode);
    }

    public void storeCData(final CDataMetaNode cdataMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeCData(cdataMetaNode);
        m_forkedNodeOutputSequence.storeCData(cdataMetaNode);
    }

    public void storeComment(final CommentMetaNode commentMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeComment(commentMetaNode);
        m_forkedNodeOutputSequence.storeComment(commentMetaNode);
    }

    public void storeElement(final ElementMetaNode elementMetaNode)
        throws TLException
    {
        // Element nodes follow the primary-then-fork order like every other store call, so the two
        // targets see nodes in the same sequence.
        m_primaryNodeOutputSequence.storeElement(elementMetaNode);
        m_forkedNodeOutputSequence.storeElement(elementMetaNode);
    }

    public void storePI(final ProcessingInstructionMetaNode piMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storePI(piMetaNode);
        m_forkedNodeOutputSequence.storePI(piMetaNode);
    }

    public void storeText(final TextMetaNode textMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeText(textMetaNode);
        m_forkedNodeOutputSequence.storeText(textMetaNode);
    }

    public void storeWhiteSpace(final WhiteSpaceMetaNode wsMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeWhiteSpace(wsMetaNode);
        m_forkedNodeOutputSequence.storeWhiteSpace(wsMetaNode);
    }

    public void storeXMLDeclaration(final XMLDeclarationMetaNode xmlDeclarationMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeXMLDeclaration(xmlDeclarationMetaNode);
        m_forkedNodeOutputSequence.storeXMLDeclaration(xmlDeclarationMetaNode);
    }

    public void storeDocTypeDeclaration(final DocTypeDeclarationMetaNode docTypeDeclarationMetaNode)
        throws TLException
    {
        m_primaryNodeOutputSequence.storeDocTypeDeclaration(docTypeDeclarationMetaNode);
        m_forkedNodeOutputSequence.storeDocTypeDeclaration(docTypeDeclarationMetaNode);
    }

    public void storeTypedValue(TypedValue typedValue)
        throws TLException
    {
        // Typed values are forwarded the same way, so the fork sees them only after the primary
        // has accepted them.
        m_primaryNodeOutputSequence.storeTypedValue(typedValue);
        m_forkedNodeOutputSequence.storeTypedValue(typedValue);
    }

}
