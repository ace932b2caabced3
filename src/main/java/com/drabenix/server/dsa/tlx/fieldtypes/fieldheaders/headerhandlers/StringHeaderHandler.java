/*
 * Encodes and decodes the eight-byte header shared by all the field handlers here. It holds a
 * four-byte instance number, one byte each of node type and data type, and a two-byte field
 * length, in that order. Subclasses append a canonical value after these bytes. They extend
 * getHeaderSizeInBytes, read and write, calling these versions first. The base form has no
 * canonical part, so hasCanonicalForm reports false and setting a lexical form does nothing.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.ByteExtension;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.text.ParseException;
import java.util.Arrays;

/************************************************************************************************************************
 *********************************************** Top Level Declarations/Class Definitions *********************************
 ************************************************************************************************************************/
/**********************************************************************************************************************//**
 * Reads and writes an StringHandler.
 * 
 *************************************************************************************************************************/
public class StringHeaderHandler implements Header
{
	/******************************************************************************************************************//**
	 ****************************** Instance Declarations/Class Definitions 														---MEMBERS---      
	 *********************************************************************************************************************/
	private static final int INSTANCE_NUMBER_SIZE = 4;
	private static final int NODE_TYPE_SIZE = 1;
	private static final int DATA_TYPE_SIZE = 1;
	private static final int FIELD_LENGTH_SIZE = 2;
	/**
	 * 4 + 1 + 1 + 2 = 8 bytes, the offsets that read and write both follow.
	 */
	private static final int HEADER_SIZE = INSTANCE_NUMBER_SIZE + NODE_TYPE_SIZE + DATA_TYPE_SIZE + FIELD_LENGTH_SIZE; 
	/**
	 * Scratch buffer overwritten by both read and write, so calls on one instance must not
	 * overlap.
	 */
	private final byte[ ] m_sharedByteA = new byte[HEADER_SIZE];
	
	/**
	 * Decoded or assigned header fields. They stay zero until read or a setter changes them, and
	 * write encodes whatever they hold.
	 */
	private int m_instanceNumberI = 0;
	private int m_nodeTypeI = 0;
	private int m_dataTypeI = 0;
	private int m_fieldLengthI = 0;
	
	/******************************************************************************************************************//**
	 ************************************* Instance Functionality 													---FUNCTIONALITY---       
	 *********************************************************************************************************************/
	public int getFieldLength()
	{
		return m_fieldLengthI;
	}

	public int getHeaderSizeInBytes()
	{
		// Always 8 here. Each subclass adds its canonical size to this value.
		return HEADER_SIZE;
	}

	public int getInstanceNumber()
	{
		return m_instanceNumberI;
	}

	public int getNodeType()
	{
		return m_nodeTypeI;
	}
	
	public int getDataType()
	{
		return m_dataTypeI;
	}

	public boolean hasCanonicalForm()
	{
		// Subclasses that append a canonical value override this to return true.
		return false;
	}

	public Header read(NativeFieldInputStream aNativeFieldInputStream) throws java.io.IOException
	{
        // Zeroing first means no bytes are left over from an earlier call.
        Arrays.fill(m_sharedByteA, (byte) 0);
        // i counts the header bytes received so far. Each read asks only for what is still
        // missing, so no byte lands beyond HEADER_SIZE.
        int i = 0;
        while (i < HEADER_SIZE)
        {
            int n = aNativeFieldInputStream.read(m_sharedByteA, i, HEADER_SIZE - i);
            if (n < 0)
            {
                // The message carries how many bytes arrived; a stream that ends after 5 bytes
                // yields a message ending in 5.
                throw new java.io.EOFException("invalid header found" + i);
            }
            i += n;
        }
       
        // Reads are repeated until the whole header has arrived; the end of the stream before
        // that raises an EOFException.
        assert(i == HEADER_SIZE) : "invalid header found" + i;
        
        // Offsets advance by each field's size: instance number at 0, node type at 4, data type at
        // 5, field length at 6.
        int index = 0;
        
        setInstanceNumber(IntegerExtension.byteToInt(m_sharedByteA, index));
        index += INSTANCE_NUMBER_SIZE;
        
        setNodeType(ByteExtension.byteArrayToByte(m_sharedByteA, index));
        index += NODE_TYPE_SIZE;

        setDataType(ByteExtension.byteArrayToByte(m_sharedByteA, index));
        index += DATA_TYPE_SIZE;
        
        setFieldLength( ShortExtension.byteToUnsignedShort(m_sharedByteA, index));
        
        // Returns itself, which keeps the Header return type that lets the reading handler hand
        // back a different object.
        return this;
	}

	/**
	 * The lexical form is accepted and ignored, because the plain header has no canonical part.
	 */
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean aPreviousAsCanonicalForm)
			throws ParseException
	{
		//do nothing for String
	}

	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		// Fields are encoded at the same offsets read decodes them from.
		int index = 0;
        
        IntegerExtension.intToByte(getInstanceNumber(), m_sharedByteA, index);
        index += INSTANCE_NUMBER_SIZE;
        
        ByteExtension.byteToByteArray(getNodeType(), m_sharedByteA, index);
        index += NODE_TYPE_SIZE;
          
        ByteExtension.byteToByteArray(getDataType(), m_sharedByteA, index);
        index += DATA_TYPE_SIZE;
         
        ShortExtension.shortToByte(getFieldLength(), m_sharedByteA, index);
        
        // Exactly HEADER_SIZE bytes are written. Subclasses then follow them with their canonical
        // bytes.
        aNativeOutputStreamWriter.write(m_sharedByteA, 0, HEADER_SIZE);
	}
	
	public void setFieldLength(int length)
	{
		m_fieldLengthI = length;
	}

	public void setInstanceNumber(int instanceNumber)
	{
		m_instanceNumberI = instanceNumber;
	}

	public void setNodeType(int nodeType)
	{
		m_nodeTypeI = nodeType;
	}
	
	public void setDataType(int dataType)
	{
		m_dataTypeI = dataType;
	}
	
}
