package com.drabenix.server.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.io.DocumentMetaNodeV3;
import com.drabenix.server.dsa.tlx.io.PrologMetaNode;
import com.drabenix.server.dsa.tlx.io.TLXOutputFile;
import com.drabenix.util.ByteArrayReference;

import java.util.Arrays;

/**
 * Handler to write and read document metadata.
 */
public class DocumentMetaHandler
{
    /**
     * Document metadata is kept in field 1 of the PrologMetaNode.DOCUMENT node.
     */
    private final NativeField m_nativeField;

    private static final int DEFAULT_READ_BUFFER_SIZE = 1024;

    public DocumentMetaHandler(TLXOutputFile tlxOutputFile) throws TLException
    {
        m_nativeField = tlxOutputFile.getField(1, PrologMetaNode.DOCUMENT);
    }
    
    /**
     * Serializes the Node's data based on the Format used to build the file.
     * @param metadata
     * @throws TLException
     */
    public void write(MetaData metadata) throws TLException
    {
        // Writes the serialized metadata at offset 0, over whatever is there. Null or empty data
        // writes nothing.
        DocumentMetaNodeV3 metanode = new DocumentMetaNodeV3(metadata);

        // Get node data
        ByteArrayReference byteArrayReference = metanode.getNodeDataValueInByte();

        if (byteArrayReference != null && byteArrayReference.getLength() > 0) {

            // Add at the beginning
            m_nativeField.putDataAtOffset(
                byteArrayReference.getArray(),
                byteArrayReference.getOffset(),
                byteArrayReference.getLength(), 
                0
            );

            // The serialized bytes are released once they have been written into the field.
            byteArrayReference.release();
        }
    }

    /**
     * @return
     * @throws TLException
     */
    public MetaData read() throws TLException
    {
        try
        {
			// Reads from offset 0, where write places the data, a block of DEFAULT_READ_BUFFER_SIZE
			// bytes first and more while each read fills the buffer.
			byte[] buffer = new byte[DEFAULT_READ_BUFFER_SIZE];

			// Read blocks into buffer
			int length = m_nativeField.getDataFromOffset(0, DEFAULT_READ_BUFFER_SIZE, buffer, 0);
			while (length == buffer.length)
			{
				buffer = Arrays.copyOf(buffer, length * 2);
				length += m_nativeField.getDataFromOffset(length, length, buffer, length);
			}

            MetaData metadata = MetaData.newInstance();
			metadata.read(buffer, 0);

            return metadata;
        }
        catch(Exception exc)
        {
           // Any failure while reading or parsing is reported as a TLException.
           throw new TLException(exc);
        }
    }

}
