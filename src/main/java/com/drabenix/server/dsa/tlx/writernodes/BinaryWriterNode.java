package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.server.dsa.tlx.fieldtypes.UserDataFieldType;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;

/**
 * NodeWriter object for writing out binary data.
 * 
 */
public class BinaryWriterNode extends WriterNode
{
    /**
     * MetaNode that this WriterNode is wrapping.
     */
    private BinaryMetaNode m_wrappedNode;

    /**
     * The user field number that this WriterNode is operating against.
     */
    private int m_userFieldNumber;

    /**
     * A buffer for storing the complete binary value data.
     */
    protected final byte[] m_binaryBuffer = getBinaryBuffer();

    /**
     * The offset into the binary buffer where the next byte of data should be 
     * written.
     */
    private int m_binaryBufferOffset;

    /**
     * Construct a NodeWriter which operates in the given NodeWriteContext.
     * 
     * @param context  The NodeWriteContext in which this NodeWriter will 
     * operate.
     */
    public BinaryWriterNode( NodeWriteContext context )
    {
        // Field initializers, including m_binaryBuffer, run only after this super call returns.
        super( context );
    }

    /**
     * Retrieve the binary buffer shared through the NodeWriteContext, creating
     * it if none exists yet.
     * 
     * @return Byte array shared through the NodeWriteContext.
     */
    protected byte [] getBinaryBuffer()
    {
        // The buffer lives in the context, so every BinaryWriterNode sharing a context writes into
        // the same array. It is created with 65532 bytes the first time it is needed.
        byte [] binaryBuffer = getContext().getBinaryBuffer();
        if( binaryBuffer == null )
        {
            binaryBuffer = new byte[TLXStorageConstants.MAX_CONTENT_DATA];
            getContext().setBinaryBuffer( binaryBuffer );
        }

        return binaryBuffer;
    }

    /**
     * Write data into the binary buffer.
     * 
     * @param data byte array
     * @param offset int index into the data buffer
     * @param length max number of bytes to write into the buffer
     * @return the number of bytes written into the buffer
     */
    protected int writeToBinaryBuffer( byte[] data, int offset, int length )
    {
        int len = 0;
        if( data != null )
        {
            // Copies no more than the space left. For example, with 65532 bytes of capacity,
            // offset 65000 and length 1000, 532 bytes are copied, the buffer becomes full and the
            // caller loops. Null data copies nothing and returns 0.
            len = Math.min( length, m_binaryBuffer.length - m_binaryBufferOffset );
            System.arraycopy( data, offset, m_binaryBuffer, m_binaryBufferOffset, len );
            m_binaryBufferOffset += len;
        }
        return len;
    }

    public void initialize( BinaryMetaNode wrappedNode,
                            int userFieldNumber,
                            TLSMetaNode metaNode )
    {
        m_wrappedNode = wrappedNode;
        m_userFieldNumber = userFieldNumber;
        m_metaNode = metaNode;
    }

    public void setNextChunk( BinaryMetaNode wrappedNode )
    {
        m_wrappedNode = wrappedNode;
        // Completeness here follows the chunk's own flag instead of being set after the final
        // entry is written.
        setIsComplete( wrappedNode.isComplete() );
    }

    public void writeNode() throws StoreException
    {
        byte[] data = m_wrappedNode.getValue();
        int offset = m_wrappedNode.getOffset();
        int length = m_wrappedNode.getLength();
        int len = writeToBinaryBuffer( data, offset, length );
        // Every full buffer is stored as a non-final entry, and copying resumes at offset + len
        // until the chunk fits.
        while( isBinaryBufferFull() )
        {
            storeEntry( m_userFieldNumber,
                        getDataLength(),
                        false );

            clearBinaryBuffer();
            len += writeToBinaryBuffer( data, offset + len, length - len );
        }
        // Only the last chunk stores the final entry. Earlier chunks leave their remainder in the
        // buffer.
        if( m_wrappedNode.isComplete() )
        {
            storeEntry( m_userFieldNumber,
                        getDataLength(),
                        true );
            clearBinaryBuffer();
        }
    }

    /**
     * Store the data in the binary buffer off to disk.
     * 
     * @param fieldNumber user field to store.
     * @param dataLength length of the data
     * @param lastData true if all the binary data has been written out
     * @throws StoreException if the field cannot be accessed or written
     */
    protected void storeEntry( int fieldNumber,
                               int dataLength,
                               boolean lastData ) throws StoreException
    {
        try
        {
            UserDataFieldType tft = getContext().getUserDataFieldType( fieldNumber, m_metaNode );
            tft.writeHeader( 18,
                             2,
                             getContext().getNextInstanceNumber(),
                             -1,
                             m_wrappedNode.getDepth() );
                             
            // Data always starts at index 0 because clearBinaryBuffer resets the offset after each
            // stored entry.
            int chunkStartOffset = 0;
            int entryLength = tft.writeData( m_binaryBuffer, chunkStartOffset, dataLength, lastData );
            writeMetaDataUserEntry( fieldNumber, entryLength, TLXStorageConstants.NO_PREFIX, 0 );
            
        }
        catch( FieldReadException fre )
        {
            // Read failures become code 28016 with the field number as the argument. Write
            // failures below become 28017 with no arguments.
            StoreException se = new StoreException( "Could not access user-data field at field number " + fieldNumber, fre );
            se.setCode( "28016" );
            se.setArgs( new Object[] { new Integer( fieldNumber ) } );
            throw se;
        }
        catch( FieldWriteException fwe )
        {
            StoreException se = new StoreException( "Could not write user entry.", fwe );
            se.setCode( "28017" );
            throw se;
        }
        
    }

    public int getDataLength()
    {
        return m_binaryBufferOffset;
    }

    /**
     * Retrieve if the binary buffer is full.
     * 
     * @return true if the buffer is full, false - otherwise.
     */
    public boolean isBinaryBufferFull()
    {
        // writeToBinaryBuffer never copies past the array, so being exactly at its length is the
        // only full state.
        return getDataLength() == m_binaryBuffer.length;
    }

    /**
     * Reset the data stored in the binary buffer.
     */
    protected void clearBinaryBuffer()
    {
        // Only the offset is reset. Old bytes stay in the array and are overwritten by the next
        // writes.
        m_binaryBufferOffset = 0;
    }

}
