/*
 * Receives parsed XML nodes through store calls and writes each one into a NativeFieldFile through
 * a writer node. Each kind of writer node is created on first use and then reused, and all of them
 * share one NodeWriteContext built over the field file, a pooled char buffer and a
 * FieldTypeFactory. Nodes that arrive in several chunks continue in the same writer node: a
 * complete writer node is initialized with the new node and its field number, and an incomplete
 * one takes the chunk with setNextChunk. notify records the worst reported error. setComplete must
 * come last: it writes the document meta data when there is no error, closes the field file
 * (discarding changes on error or when no node was stored), and returns the buffer to the pool.
 */
package com.drabenix.server.dsa.tlx;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLException;
import com.drabenix.error.pool.DuplicateContentException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.error.tlx.UnknownFieldException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.fieldtypes.DocumentMetaDataFieldType;
import com.drabenix.server.dsa.tlx.fieldtypes.FieldTypeFactory;
import com.drabenix.server.dsa.tlx.writernodes.AttributeWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.BinaryWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.CDataWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.CharacterBasedWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.CommentWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.DocTypeDeclarationWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.ElementWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.NamespaceWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.ProcessingInstructionWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyStemWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.SortedTokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TextWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenKeyWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.TokenWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.WhiteSpaceWriterNode;
import com.drabenix.server.dsa.tlx.writernodes.XMLDeclarationWriterNode;
import com.drabenix.server.index.FieldSetable;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.util.ArrayPool;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.ErrorPriority;
import com.drabenix.util.log.Priority;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.BasicTypes;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CharacterBasedMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;

import java.io.IOException;

public class TLXWriterOutputSequence extends AbstractNodeOutputSequence implements TokenWritable {

    /**
     * All writes go to this file; setComplete closes it exactly once, and the boolean passed to
     * close decides whether changes are kept.
     */
    private final NativeFieldFile m_nativeFieldFile;


    private final FieldTypeFactory m_fieldTypeFactory;


    /**
     * Checked out of the static pool in the constructor and checked back in by setComplete; it is
     * shared with every writer node through m_writeContext.
     */
    private final char[] m_contentBuffer;

    /**
     * Shared by every writer node except the token writers built for data model version 3, which
     * get their own TokenNodeWriteContext.
     */
    private NodeWriteContext m_writeContext;

    /**
     * One writer node per kind, created lazily and kept for the whole sequence, because an
     * incomplete writer node carries its state over to the next chunk of the same node.
     */
    private CDataWriterNode m_cdataWriterNode;
    private AttributeWriterNode m_attributeWriterNode;
    private CommentWriterNode m_commentWriterNode;
    private ProcessingInstructionWriterNode m_piWriterNode;
    private TextWriterNode m_textWriterNode;
    private WhiteSpaceWriterNode m_whiteSpaceWriterNode;
    private DocTypeDeclarationWriterNode m_docTypeDeclarationWriterNode;
    private ElementWriterNode m_elementWriterNode;
    private XMLDeclarationWriterNode m_xmlDeclarationWriterNode;
    private BinaryWriterNode m_binaryWriterNode;
    private NamespaceWriterNode m_namespaceWriterNode;
	private TokenWriterNode m_tokenWriterNode;

    /**
     * Starts as NOTSET; only notify changes it, and setComplete treats FATAL or ERROR as a failed
     * write.
     */
    private Priority m_errorPriority;
    private TLException m_parserReport;
    private Statistics m_statistics;
    
    /**
     * Set by every store call and by startDocument; if it is still false when setComplete runs,
     * the field file is closed with the discard flag.
     */
    protected boolean m_documentStarted;


    private final static String CHAR_ARRAY_POOL_NAME = TLXWriterOutputSequence.class.getName();
    private final static int CHAR_ARRAY_POOL_TIMEOUT = 30000;
    /**
     * One pool is shared by all instances and is created when the class loads; a failure there is
     * thrown from the static initializer, so the class cannot be loaded at all.
     */
    private final static ArrayPool m_charArrayPool;
    static 
    {
        try 
        {
            m_charArrayPool = (ArrayPool) PoolFactory.getInstance().createPool(CHAR_ARRAY_POOL_NAME, ArrayPool.class.getName());
            // The pool is set up for char arrays with the argument 32766, and waiting threads are
            // limited by CHAR_ARRAY_POOL_TIMEOUT.
            m_charArrayPool.initialize(char.class, 32766);
            m_charArrayPool.setMaximumThreadWaitTime(CHAR_ARRAY_POOL_TIMEOUT);
        } 
        catch (Exception e)
        {
            throw new RuntimeException("Could not create pool for char array!");
        }
    }


    /**
     * Guard that makes setComplete do its work at most once per instance.
     */
    private boolean m_setCompleteCalled;
    /**
     * When non-null, it receives the field number after each stored attribute, CDATA or text node.
     */
    protected FieldSetable m_fieldSetable;
    /**
     * May be null, in which case setComplete writes no document meta data.
     */
    private MetaData m_additionalMetaData;
    private int m_dataModelVersion;
    
    public TLXWriterOutputSequence(int dataModelVersion, boolean documentMetaDataOverwritable, 
                                            NativeFieldFile nativeFieldFile, Statistics statistics, 
                                            MetaData metaData)
        throws TLException
    {
        m_dataModelVersion = dataModelVersion;
        
        m_errorPriority = ErrorPriority.NOTSET;
        m_parserReport = null;
        
        m_nativeFieldFile = nativeFieldFile;
        m_statistics = statistics;

        m_fieldTypeFactory = new FieldTypeFactory(dataModelVersion, nativeFieldFile, documentMetaDataOverwritable);

        try 
        {
            // Any checkout failure becomes a RuntimeException, so construction fails before the
            // write context exists.
            m_contentBuffer = (char[]) m_charArrayPool.checkout();
        } 
        catch (Exception e) 
        {
            throw new RuntimeException("Could not check out pool for char array!");
        }
        // Built after the buffer checkout because the context holds that buffer.
        m_writeContext = new NodeWriteContext(m_nativeFieldFile, m_contentBuffer, m_fieldTypeFactory);

        m_additionalMetaData = metaData;

        m_documentStarted = false;
        m_setCompleteCalled = false;
    }

    
    public NodeWriteContext getNodeWriteContext()
    {
        return m_writeContext;
    }

    public QNameTable getNameTable()
    {
        // No name table is provided; this always returns null.
        return null;
    }

    /**
     * Only the latest report is kept, unless a FATAL or ERROR report is already kept, and only
     * the kept priority decides commit or rollback in setComplete.
     */
    public void notify(Priority errorPriority, TLException parserReport) throws TLException
    {
        // For example, reports of WARNING, then ERROR, then WARNING leave ERROR and its report
        // kept, because once FATAL or ERROR is stored the method returns early.
        if (ErrorPriority.FATAL.equals(m_errorPriority) 
                || ErrorPriority.ERROR.equals(m_errorPriority))
        {
            return;
        }
        m_errorPriority = errorPriority;
        m_parserReport = parserReport;
    }


    /**
     * Finishes the write.  If an error was reported through notify(), the stored content
     * is discarded; otherwise the document meta data is written and the changes are kept.
     * The content buffer is returned to the pool in any case.
     */
    public void setComplete() throws TLException
    {
        // A second or later call does nothing, so the buffer is checked in and the file closed
        // only once.
        if (!m_setCompleteCalled)
        {
            m_setCompleteCalled = true;
        
            boolean errorOccurred = ErrorPriority.FATAL.equals(m_errorPriority) 
                                        || ErrorPriority.ERROR.equals(m_errorPriority); 
            
            try 
            {
                try 
                {
                    try
                    {
                        // The meta data is written before the close below, so it is kept or
                        // discarded together with the node data.
                        if (!errorOccurred &&  m_additionalMetaData != null)
                        {
                            writeDocumentMetaData(m_additionalMetaData);
                        }
                    } 
                    finally
                    {
                        // For example, a sequence that received no store call and no startDocument
                        // passes true here even without an error.
                        m_nativeFieldFile.close(errorOccurred || !m_documentStarted);  // undo any write changes that may have been made, if success, keep and commit
                    }
                } 
                finally
                {
                    // The nested finally blocks make the factory close even when closing the field
                    // file throws.
                    m_fieldTypeFactory.close();
                }
            }
            catch (IOException ioe) 
            {
                // An IOException from either close is wrapped in TLException; the outer finally
                // still checks the buffer in first.
                throw new TLException(ioe);
            }
            finally
            {
                try 
                {
                    // Pool errors are logged or ignored rather than thrown, so they never hide an
                    // exception already propagating from the close steps.
                    m_charArrayPool.checkin(m_contentBuffer);
                } 
                catch (DuplicateContentException dce)
                {
                    // buffer already returned to the pool
                } 
                catch (PoolException pe) 
                {
                    TraceLogMessage.error(pe);
                } 
                finally
                {
                    // Runs whether the write was kept or discarded.
                    m_statistics.updateApproximateLastContentChangeTime();
                }
            }
    
            if (errorOccurred)
            {
                // The stored report is only logged here, not thrown, so setComplete returns
                // normally after a reported error once cleanup has finished.
                TraceLogMessage.info("[INFO]: Error occurred on write to output sequence", m_parserReport);
            }
        }
    }


//----------------------------------------------------------------------------
// calls for the output sequence to store nodes

    public void storeAttribute(AttributeMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
        // An attribute without a type annotation is given one with the xs:anySimpleType schema
        // type before it is written.
        if (null == metaNode.getTypeAnnotation())
        {
           metaNode.setTypeAnnotation(new TypeAnnotation());
           metaNode.getTypeAnnotation().setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
        }
        
        final AttributeWriterNode attributeWriterNode = getAttributeWriterNode();
        NodeDefinition nodeDef = (NodeDefinition) metaNode.getFetchedNodeDef();
        // An attribute's field number comes from its own fetched node definition, not from its
        // parent's; a null definition maps to JUNK_FIELD.
        int fieldNumber = getCurrentFieldNumber(nodeDef);

        // A complete writer node starts a new attribute with initialize; otherwise this meta node
        // is the next chunk of the attribute still being written.
        if (attributeWriterNode.isComplete()) 
        {
            attributeWriterNode.initialize(metaNode, fieldNumber, nodeDef.getMetaNode());        
        } 
        else 
        {
            attributeWriterNode.setNextChunk(metaNode);
        }
        attributeWriterNode.writeNode();
        
        if (m_fieldSetable != null)
        {
            m_fieldSetable.setFieldNumber(fieldNumber);
        }
    }


    public void storeBinary(BinaryMetaNode metaNode) throws TLException 
    {
        m_documentStarted = true;
        // Unlike the other store calls, initialization happens inside getBinaryWriterNode, and
        // setNextChunk runs on every call, including the first chunk.
        final BinaryWriterNode binaryWriterNode = getBinaryWriterNode(metaNode);
        binaryWriterNode.setNextChunk(metaNode);
        binaryWriterNode.writeNode();
    }


    public void storeTypedValue(TypedValue value)
      throws TLException
    {
        // Only marks the document as started; nothing is written for a typed value here.
        m_documentStarted = true;
    }


    public void storeCData(CDataMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
            
        final CDataWriterNode cdataWriterNode = getCDataWriterNode();
        // CDATA is stored in its parent's field, taken from the parent definition in the current
        // context.
        NodeDefinition nodeDef = (NodeDefinition) metaNode.getParentNodeDefinitionInCurrentContext();
        
        if (cdataWriterNode.isComplete()) 
        {
            cdataWriterNode.initialize(metaNode, getCurrentFieldNumber(nodeDef));
        } 
        else 
        {
            cdataWriterNode.setNextChunk(metaNode);
        }
        cdataWriterNode.writeNode();

        if (m_fieldSetable != null)
        {
            // The field number is computed again after the write from the same parent definition.
            m_fieldSetable.setFieldNumber(getCurrentFieldNumber(nodeDef));
        }
    }


    public TokenWriterNode getTokenWriterNode(boolean update, boolean fTagToken)
      throws TLException
	{
		// A new token writer is built on the first call or whenever update is true; otherwise the
		// cached one is returned whatever fTagToken is, so a call with (false, true) followed by
		// one with (false, false) returns the stem writer both times.
		if( m_tokenWriterNode == null || update )
		{  
		    if (m_dataModelVersion == 3)
		    {
	            // Version 3 token writers use their own context on the same field file instead of
	            // the shared NodeWriteContext and its buffer.
	            final TokenNodeWriteContext tokenNodeWriteContext = 
		                new TokenNodeWriteContext(m_nativeFieldFile);

	            // With the token.random feature the key writer is used for all tokens; without it
	            // the choice between the sorted stem and sorted key writers depends on fTagToken.
	            if (Server.isFeatureSupport("token.random"))
	            {
	                m_tokenWriterNode = new TokenKeyWriterNode(tokenNodeWriteContext, update);
	    	    }
	    	    else
	    	    {
	                if (fTagToken)
	                {
	                    m_tokenWriterNode = new SortedTokenKeyStemWriterNode(tokenNodeWriteContext, update);
	                }
	                else
	                {
	                    m_tokenWriterNode = new SortedTokenKeyWriterNode(tokenNodeWriteContext, update);
	                }
	    	    }
		    }
		    else
		    {
		        m_tokenWriterNode = new TokenWriterNode(m_writeContext, update);
		    }
		}
		return m_tokenWriterNode;
	}	


    /**
     * Shared by text and whitespace storing; unlike comments and processing instructions, it
     * passes the parent node definition to initialize.
     */
    private void storeCharacterData(CharacterBasedWriterNode writerNode, CharacterBasedMetaNode metaNode, NodeDefinition nodeDef) throws TLException 
    {
        m_documentStarted = true;
        if (writerNode.isComplete()) 
        {
            writerNode.initialize(metaNode, getCurrentFieldNumber(nodeDef), nodeDef);
        } 
        else 
        {
            writerNode.setNextChunk(metaNode);
        }
        
        writerNode.writeNode();
    }

    
    public void storeComment(CommentMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
        final CommentWriterNode commentWriterNode = getCommentWriterNode();
        if (commentWriterNode.isComplete()) 
        {
            commentWriterNode.initialize(metaNode, 
                    getCurrentFieldNumber((NodeDefinition) metaNode.getParentNodeDefinitionInCurrentContext()));
        } 
        else 
        {
            commentWriterNode.setNextChunk(metaNode);
        }
        commentWriterNode.writeNode();
    }


    public void storeElement(ElementMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
        // Elements without an annotation get a fresh ElementAnnotation.
        if (null == metaNode.getTypeAnnotation())
        {
           metaNode.setTypeAnnotation(new ElementAnnotation());
        }

        NodeDefinition nodeDef = (NodeDefinition) metaNode.getFetchedNodeDef();
        
        final ElementWriterNode elementWriterNode = getElementWriterNode();
        // Elements are always initialized and written in one call with no chunk continuation,
        // using the field number from their own definition.
        elementWriterNode.initialize(metaNode, getCurrentFieldNumber(nodeDef), new TLSMetaNode(nodeDef));
        elementWriterNode.writeNode();
    }
    

    public void storePI(ProcessingInstructionMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
 
        final ProcessingInstructionWriterNode piWriterNode = getPIWriterNode();
        if (piWriterNode.isComplete()) 
        {
            piWriterNode.initialize(metaNode, 
                    getCurrentFieldNumber((NodeDefinition) metaNode.getParentNodeDefinitionInCurrentContext()));
        } 
        else 
        {
            piWriterNode.setNextChunk(metaNode);
        }
        piWriterNode.writeNode();
    }


    public void storeText(TextMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
            
        final TextWriterNode textWriterNode = getTextWriterNode();
        NodeDefinition nodeDef = (NodeDefinition) metaNode.getParentNodeDefinitionInCurrentContext();
        storeCharacterData(textWriterNode, metaNode, nodeDef);
        
        if (m_fieldSetable != null)
        {
            m_fieldSetable.setFieldNumber(getCurrentFieldNumber(nodeDef));
        }
    }


    public void storeWhiteSpace(WhiteSpaceMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
            
        final WhiteSpaceWriterNode whiteSpaceWriterNode = getWhiteSpaceWriterNode();
        storeCharacterData(whiteSpaceWriterNode, metaNode, 
                (NodeDefinition) metaNode.getParentNodeDefinitionInCurrentContext());
    }


    public void storeXMLDeclaration(XMLDeclarationMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
            
        final XMLDeclarationWriterNode xmlDeclarationWriterNode = getXMLDeclarationWriterNode();
        // The XML declaration is likewise written whole on every call.
        xmlDeclarationWriterNode.initialize(metaNode);
        xmlDeclarationWriterNode.writeNode();
    }


    public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode metaNode)
      throws TLException
    {
        m_documentStarted = true;
            
        final DocTypeDeclarationWriterNode docTypeDeclarationWriterNode = 
                                            getDocTypeDeclarationWriterNode();
        if (docTypeDeclarationWriterNode.isComplete()) 
        {
            docTypeDeclarationWriterNode.initialize(metaNode);
        } 
        else 
        {
            docTypeDeclarationWriterNode.setNextChunk(metaNode);
        }
        docTypeDeclarationWriterNode.writeNode();
    }


    public void storeDocument(CharArrayReference data) throws TLException 
    {
        // Only marks the document as started; the character data is not written here.
        m_documentStarted = true;
    }


    public void storeNamespace(AttributeMetaNode metaNode)
        throws TLException 
    {
        m_documentStarted = true;
        if (null == metaNode.getTypeAnnotation())
        {
           metaNode.setTypeAnnotation(new TypeAnnotation());
           metaNode.getTypeAnnotation().setSchemaType(BasicTypes.XS_ANY_SIMPLE_TYPE);
        }
        
        final NamespaceWriterNode namespaceWriterNode = getNamespaceWriterNode();
        if( namespaceWriterNode.isComplete() ) 
        {
                // Namespace declarations are always stored in JUNK_FIELD and get no meta node,
                // unlike attributes, which use their definition's field.
                namespaceWriterNode.initialize(metaNode, TLXStorageConstants.JUNK_FIELD, null );        
        } 
        else 
        {
                namespaceWriterNode.setNextChunk(metaNode);
        }    
        namespaceWriterNode.writeNode();
    }


    private void writeDocumentMetaData(MetaData metaData) throws FieldWriteException
    {
        try
        {
            final DocumentMetaDataFieldType documentMetaDataFieldType = 
                                                   m_fieldTypeFactory.getDocumentMetaDataFieldType();
            // The cache timestamp is refreshed with the current time unless getInstruction returns
            // the XSBoolean.FALSE instance itself, compared by reference; a null instruction also
            // refreshes it.
            if (metaData.getInstruction() != XSBoolean.FALSE)
            {
                metaData.setCacheLastUpdateTimestamp(System.currentTimeMillis());
            }
            // A time-to-live of 0 or less is replaced by the cache timestamp; for example, TTL 0
            // with timestamp T becomes T.
            if (metaData.getLastTimeToLive() <= 0)
            {
                metaData.setLastTimeToLive(metaData.getCacheLastUpdateTimestamp());
            }
            documentMetaDataFieldType.write(metaData);
        }
        catch (UnknownFieldException ufe)
        {
            throw new FieldWriteException(ufe);
        }
        catch (FieldReadException fre)
        {
            throw new FieldWriteException(fre);
        }
    }


    /**
     * A null parent maps to JUNK_FIELD (3), so nodes without a definition land in that reserved
     * field; otherwise the definition's storage annotation must be a TLXStorageAnnotation, or the
     * cast throws.
     */
    protected int getCurrentFieldNumber(NodeDefinition parentNodeDef)
    {
        if (parentNodeDef == null)
        {
            return TLXStorageConstants.JUNK_FIELD;
        }
        
        TLXStorageAnnotation parentNodeAnnotation = (TLXStorageAnnotation) parentNodeDef.getStorageAnnotation();
        return parentNodeAnnotation.getFieldNumber();
    }

    /**
     * Unlike getCurrentFieldNumber, there is no JUNK_FIELD fallback here; a null definition fails
     * the assertion when assertions are enabled.
     */
    private static int getBinaryFieldFromNodeDefinition(NodeDefinition nodeDefinition)
    {
        assert nodeDefinition != null : "Invalid node definition.";
        TLXStorageAnnotation nodeStorageAnnotation = 
                (TLXStorageAnnotation) nodeDefinition.getStorageAnnotation();
        return nodeStorageAnnotation.getFieldNumber();
    }

    private ElementWriterNode getElementWriterNode()
    {
        if (m_elementWriterNode == null)
        {
            m_elementWriterNode = new ElementWriterNode(m_writeContext);
        }
        return m_elementWriterNode;
    }

    private NamespaceWriterNode getNamespaceWriterNode()
    {
        if (m_namespaceWriterNode == null)
        {
            m_namespaceWriterNode = new NamespaceWriterNode(m_writeContext);
        }
        return m_namespaceWriterNode;
    }

    private AttributeWriterNode getAttributeWriterNode()
    {
        if (m_attributeWriterNode == null)
        {
            m_attributeWriterNode = new AttributeWriterNode(m_writeContext);
        }
        return m_attributeWriterNode;
    }

    private CDataWriterNode getCDataWriterNode()
    {
        if (m_cdataWriterNode == null)
        {
            m_cdataWriterNode = new CDataWriterNode(m_writeContext);
        }
        return m_cdataWriterNode;
    }

    private CommentWriterNode getCommentWriterNode()
    {
        if (m_commentWriterNode == null)
        {
            m_commentWriterNode = new CommentWriterNode(m_writeContext);
        }
        return m_commentWriterNode;
    }

    private TextWriterNode getTextWriterNode()
    {
        if (m_textWriterNode == null)
        {
            m_textWriterNode = new TextWriterNode(m_writeContext);
        }
        return m_textWriterNode;
    }

    private WhiteSpaceWriterNode getWhiteSpaceWriterNode()
    {
        if (m_whiteSpaceWriterNode == null)
        {
            m_whiteSpaceWriterNode = new WhiteSpaceWriterNode(m_writeContext);
        }
        return m_whiteSpaceWriterNode;
    }

    private ProcessingInstructionWriterNode getPIWriterNode()
    {
        if (m_piWriterNode == null)
        {
            m_piWriterNode = new ProcessingInstructionWriterNode(m_writeContext);
        }
        return m_piWriterNode;
    }

    private DocTypeDeclarationWriterNode getDocTypeDeclarationWriterNode()
    {
        if (m_docTypeDeclarationWriterNode == null)
        {
            m_docTypeDeclarationWriterNode = new DocTypeDeclarationWriterNode(m_writeContext);
        }
        return m_docTypeDeclarationWriterNode;
    }

    private XMLDeclarationWriterNode getXMLDeclarationWriterNode()
    {
        if (m_xmlDeclarationWriterNode == null)
        {
            m_xmlDeclarationWriterNode = new XMLDeclarationWriterNode(m_writeContext);
        }
        return m_xmlDeclarationWriterNode;
    }

    private BinaryWriterNode getBinaryWriterNode(BinaryMetaNode metaNode)
    {
        if (m_binaryWriterNode == null)
        {
            m_binaryWriterNode = new BinaryWriterNode(m_writeContext);
        }

        // A new binary node is initialized with the field from its own definition only when the
        // previous one is complete; otherwise the existing writer node continues with this chunk.
        if (m_binaryWriterNode.isComplete())
        {
            NodeDefinition nodeDef = (NodeDefinition) metaNode.getFetchedNodeDef();
            m_binaryWriterNode.initialize(
                    metaNode,
                    getBinaryFieldFromNodeDefinition(nodeDef), 
                    nodeDef.getMetaNode());
        }

        return m_binaryWriterNode;
    }

    /**
     * Passing null stops the field number notifications from the attribute, CDATA and text store
     * calls.
     */
    public void setFieldSetable(FieldSetable fieldSetable)
    {
        m_fieldSetable = fieldSetable;
    }


    /**
     * Lets a subclass mark the document as started without storing a node, so setComplete keeps
     * the changes.
     */
    protected void startDocument()
    {
        m_documentStarted = true;
    }
}
