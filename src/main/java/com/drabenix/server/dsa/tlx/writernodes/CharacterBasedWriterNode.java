package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.BaseMetaNode;
import com.drabenix.xml.parser.nodes.CharacterBasedMetaNode;

/**
 * NodeWriter object for writing out character based data.
 * 
 */
public abstract class CharacterBasedWriterNode extends WriterNode
{
    /**
     * The MetaNode that this WriterNode is wrapping.
     */
    private CharacterBasedMetaNode m_wrappedNode;
    private NodeDefinition m_parentElement;
    private int m_fieldNumber;
    private boolean m_isSpecialType;

    /**
     * Construct a NodeWriter which operates in the given NodeWriteContext.
     * 
     * @param context
     *            The NodeWriteContext in which this NodeWriter will operate.
     */
    public CharacterBasedWriterNode( NodeWriteContext context )
    {
        super( context );
    }

    /**
     * Initialize this NodeWriter with the treelet data that should be
     * wrapped, as well as stored with.
     * 
     * @param wrappedNode
     *            CharacterBasedMetaNode which contains the treelet data that
     *            this WriterNode should store.
     */
    public void initialize( CharacterBasedMetaNode wrappedNode, int fieldNumber, NodeDefinition parentElement )
    {
        m_wrappedNode = wrappedNode;
        m_fieldNumber = fieldNumber;
        m_parentElement = parentElement;
        checkSpecialType();
    }
    
    /**
     * List and union typed values are marked special so their entries use schema type 2 instead of
     * the parent element's. A node with no type annotation is never special.
     */
    private void checkSpecialType()
    {
        m_isSpecialType = false;
        
        TypeAnnotation type = m_wrappedNode.getTypeAnnotation();
        if( type != null )
            m_isSpecialType = type.isListType() || type.isUnionType();
    }

    public void setNextChunk( CharacterBasedMetaNode wrappedNode )
    {
        // The current chunk must be unfinished before it is replaced.
        assert !m_wrappedNode.isComplete();
        m_wrappedNode = wrappedNode;
    }

    /**
     * Write out the treelet data contained by this CharacterBasedWriterNode.
     * Each time the content buffer fills up it is written to disk and
     * cleared.  When the last data of the node is pulled through, the
     * remaining data is written out as the final entry.
     * 
     * @throws StoreException
     *             For any errors that occur during the store process.
     */
    public void writeNode() throws StoreException
    {
        int m_offset = m_wrappedNode.getValue().getOffset();
        int m_length = m_wrappedNode.getValue().getLength();
        int len = writeToContentBuffer( m_wrappedNode.getValue(),
                                        m_offset,
                                        m_length );

        // The number of characters in the chunk will more than likely not equal
        // the length of the buffer.  We have to check and make sure that
        // that last buffer was flushed and the new array is pointing at the
        // correct offset.

        while( isContentBufferFull() )
        {
            storeEntry( false );

            clearContentBuffer();
            len += writeToContentBuffer( m_wrappedNode.getValue(),                   m_offset + len,
                                         m_length - len );
        }

        // Only the chunk marked complete stores the final entry. Otherwise the remainder waits in
        // the buffer for the next chunk.
        if( m_wrappedNode.isComplete() )
        {
            storeEntry( true );
            clearContentBuffer();
        }
    }

    /**
     * Subclasses supply the node type code. storeEntry treats codes 3 and 19 specially.
     */
    abstract protected int getCharacterDataType();
    
    /**
     * Retrieve the depth of the given node.
     * 
     * @return int depth of the given node
     */
    protected int getDepth()
    {
        return ((BaseMetaNode)m_wrappedNode).getDepth();
    }

    private void storeEntry( boolean isLastChunk ) throws StoreException
    {
        // Field number 3 stores a junk entry rather than a user entry, and junk entries take no
        // last-chunk flag.
        if( m_fieldNumber == 3 )
        {
            int type = getCharacterDataType();
            // Type 3 gets flags 48 and every other type gets 0.
            int flags = type == 3 ? 48 : 0;

            storeJunkEntryToDisk( getCharacterDataType(),
                                  flags,
                                  getDepth(),
                                  getDataLength(),
                                  0 );
        }
        else
        {
            int type = getCharacterDataType();
            int schemaType;
            // Type 19 always uses schema type 0 and never touches m_parentElement. Other
            // non-special types need a parent element to read the schema type from.
            if( type == 19 )
            {
                schemaType = 0;
            }
            else
            {
                schemaType = m_isSpecialType ? 2 :
                    m_parentElement.getSchemaType().getIntValue();
            }

            storeUserEntryToDisk( m_fieldNumber,
                                  type,
                                  schemaType,
                                  getDepth(),
                                  getDataLength(),
                                  null,
                                  0,
                                  isLastChunk );
        }
    }

}
