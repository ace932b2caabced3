package com.drabenix.server.io;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TLXStorageAnnotation;
import com.drabenix.server.dsa.tlx.TokenWritable;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyStemWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;

/**
 * Whole documents and setComplete go to the delegate. Attribute, CDATA and text nodes only update
 * the field number on the FieldSetable and never reach the delegate.
 */
public class EmptyDocumentOutputSequence extends AbstractNodeOutputSequence implements TokenWritable
{
    private NodeOutputSequence m_delegate;
    private NodeWriteContext m_writeContext;
    private FieldSetable m_fieldSetable;
    
    /**
     * The delegate must also implement TokenWritable, because getTokenWriterNode and
     * setFieldSetable cast it.
     */
    public EmptyDocumentOutputSequence(NodeOutputSequence delegate)
    {
        m_delegate = delegate;
    }
    
    /**
     * Stores a UTF-16 character string as a well-formed XML document. Namespace
     * prefixes must be predeclared.
     * 
     * @param xmlDocument
     *            serialized XML document as a UTF-16 character string
     * @throws TLException
     */
    public void storeDocument(CharArrayReference xmlDocument) throws TLException
    {
        m_delegate.storeDocument(xmlDocument);
    }
    
    /**
     * Stores a UTF-16 character string along with properties.
     * 
     * @param xmlDocument
     *            serialized XML document as a UTF-16 character string
     * @param propertyAccessor
     *            accessor for document properties
     * @throws TLException
     */
    public void storeDocument(CharArrayReference xmlDocument, PropertyAccessor propertyAccessor) throws TLException
    {
        m_delegate.storeDocument(xmlDocument, propertyAccessor);
    }

    /**
     * Must be called after last storeNodeX() method.
     * Closes this OutputSequence and stores all meta data the server needs to commit the write to disk.
     * @throws TLException
     */
    public void setComplete() throws TLException
    {
        m_delegate.setComplete();
    }
    
    /**
     * Sets the field number of an attribute node; the node itself is not stored.
     * @param attributeMetaNode attribute MetaNode
     * @throws TLException
     */
    public void storeAttribute(AttributeMetaNode attributeMetaNode) throws TLException
    {
        // These node calls do nothing until a FieldSetable has been set.
        if(m_fieldSetable != null)
        {
            int fieldNumber = getFieldNumber((NodeDefinition)attributeMetaNode.getFetchedNodeDef()); 
            m_fieldSetable.setFieldNumber(fieldNumber);
        }
    }
    
    /**
     * Sets the field number of a CDATA node; the node itself is not stored.
     * @param cdataMetaNode CDATA MetaNode
     * @throws TLException
     */
    public void storeCData(CDataMetaNode cdataMetaNode) throws TLException
    {
        if(m_fieldSetable != null)
        {
            // CDATA and text use the parent's node definition in the current context, while
            // attributes use their own fetched definition.
            int fieldNumber = getFieldNumber((NodeDefinition)cdataMetaNode.getParentNodeDefinitionInCurrentContext());
            m_fieldSetable.setFieldNumber(fieldNumber);
        }
    }
    
    /**
     * Sets the field number of a text node; the node itself is not stored.
     * @param textMetaNode text MetaNode
     * @throws TLException
     */
    public void storeText(TextMetaNode textMetaNode) throws TLException
    {
        //It is allowed that text metanodes follow a cdata metanode
        //within the child list of an element. Both must use the same
        //unique nodedefinition from the ancestor element of both.
        if(m_fieldSetable != null)
        {
            int fieldNumber = getFieldNumber((NodeDefinition)textMetaNode.getParentNodeDefinitionInCurrentContext());
            m_fieldSetable.setFieldNumber(fieldNumber);
        }
    }

    //uses the delegate's token writer node unless none is available or a binding filter is requested
    public TokenWriterNode getTokenWriterNode(boolean bindingFilter, boolean isStemmed) throws TLException
    {
        // The delegate is always asked, even when its node is then replaced.
        TokenWriterNode twn = ((TokenWritable)m_delegate).getTokenWriterNode(bindingFilter, isStemmed); 
        // With token.random, a new TokenKeyWriterNode replaces the delegate's node. Otherwise, a
        // stemmed request gets a SortedTokenKeyStemWriterNode, and a null unstemmed node gets a
        // SortedTokenKeyWriterNode. A binding-filter request that is unstemmed keeps a non-null
        // delegate node.
        if(twn == null || bindingFilter == true)
        {
            if(Server.isFeatureSupport("token.random"))
            {
                // setWriteContext must come first; otherwise a null context is passed to the new
                // node.
                twn = new TokenKeyWriterNode(m_writeContext, bindingFilter);
            }
            else
            {
                if(isStemmed == true)
                {
                    twn = new SortedTokenKeyStemWriterNode(m_writeContext, bindingFilter);
                }
                else if(twn == null)
                {
                    twn = new SortedTokenKeyWriterNode(m_writeContext, bindingFilter);
                }                
            }
        }
        return twn;
    }    

    //set FieldSetable
    public void setFieldSetable(FieldSetable fieldSetable)
    {
        ((TokenWritable)m_delegate).setFieldSetable(fieldSetable);
        // The delegate and this sequence share one FieldSetable, so field numbers from both land
        // on the same object.
        m_fieldSetable = fieldSetable;
    }
    
    public void setWriteContext(NodeWriteContext context)
    {
        m_writeContext = context;
    }
    
    private int getFieldNumber(NodeDefinition nodeDefinition)
    {
        int fieldNumber;
        if(nodeDefinition == null)  //just another word node
        {
            fieldNumber = 3;
        }
        else
        {
            // A non-null definition must carry a TLXStorageAnnotation, or the cast fails.
            fieldNumber = ((TLXStorageAnnotation)nodeDefinition.getStorageAnnotation()).getFieldNumber();
        }
        return fieldNumber;
    }
}
