package com.drabenix.server.index;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IllegalReservedDataException;
import com.drabenix.error.server.IncompleteHeaderException;
import com.drabenix.error.server.InvalidIndexTypeException;
import com.drabenix.error.server.UnsupportedDataModelVersionException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.tlx.TLXInitializer;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.tlx.datamodel.DataModelV2;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

import java.util.Iterator;

/**
 * Iterates over the index keys streamed from the native index.
 *
 * The stream starts with a header of four unsigned shorts:
 * protocol version, index type, data model version and the length
 * of the reserved data, followed by the reserved data itself.
 * Each following atom is a length followed by the key characters.
 */
public class JXIndex implements Iterator
{       
    static {
        // A failed native initialization is only printed, so the class still loads even when
        // initialization did not succeed.
        try {
            TLXInitializer.initialize();
        }
        catch(TLException tlex) {
            tlex.printStackTrace();
        }
    }

    /**
     * Opens a native index handle for the query. release() must be called to free it. A native
     * query error is rethrown as the exception mapped from its error code.
     */
    public JXIndex(long contextHandle, String query)
      throws TLException
    {
        try {
            m_handle = create(contextHandle, query);
            m_isInitial = true;
            m_IsExcludeStems = false;
            // One window of 4096 chars that the native side refills. Keys returned by this
            // iterator point into this same array, so each refill overwrites keys already
            // returned.
            m_buffer = new char[WINDOW_SIZE];
            m_charArraySequence = new CharArraySequence(m_buffer);
            m_reservedDataBuffer = new UnsyncByteBuffer();
        }
        catch(JXQueryException queryex) {
            throw TLXNativeErrorMap.getInstance().getQueryException(queryex.getErrorCode());
        }
    }
    
    /**
     * IsExcludeStems.
     * Return true if stemming is disabled.
     */
    public boolean IsExcludeStems()
    {
    	return m_IsExcludeStems;
    }
    
    /**
     * setIsExcludeStems.
     * Set the flag to enable or disable stemming.
     */
    public void setIsExcludeStems(boolean value)
    {
    	m_IsExcludeStems = value;
    }
    
    /**
     * Reset this iterator to is initial position.  The next atom
     * to be returned by the iterator is the first atom.
     */
    public void reset() {
        // Index and length both set to 0 make hasNext() see 0 * 2 == 0 and refill. m_isInitial
        // makes the next fill start over and the header be parsed again. Reserved data is cleared
        // so a second parse does not append to the first.
        m_isInitial = true;
        m_index = 0;
        m_length = 0;
        m_reservedDataBuffer.clear();
    }

    /**
     * @return the next index entry
     */
    public CharArrayReference nextKey() {
        // The returned key is the single shared sequence. It is repositioned by the next call, so
        // copy it if it must outlive that call.
        return (CharArrayReference) next();
    }

    /**
     * @param typedValue the value that will be populated with the next index key.
     */
    public void nextKey(TypedValue typedValue)
    {
    	assert typedValue != null;
    	
    	CharArrayReference key = nextKey();
    	
    	if(key != null) {
    		typedValue.attach(key);
    	}
    	else {
    		typedValue.makeEmpty();
    	}
    }

    /**
     * @param pattern the string pattern used to filter the atoms of this 
     *        iterator.  This operation resets the iterator.
     */
    public void filter(String pattern) {
        assert pattern != null;
        if (pattern.length() > MAX_PATTERN_SIZE) {
            // over-long patterns are not rejected
        }
        // Reset comes first so the next refill passes the new pattern with isInitial set.
        reset();
        m_pattern = pattern;
    }

    /**
     * Frees native resources.
     */
    public void release() {
        delete(m_handle);
    }

    /**
     * The JXIndex may contain additional data that was provided by
     * the producer of the index.  This method returns a reference 
     * to that data.
     * @return the reserved data.
     */
    public ByteArrayReference getReservedData() {
        return m_reservedDataBuffer;
    }

    public void remove() {
        // do nothing
    }

    public boolean hasNext() {
        // m_length counts bytes while m_index counts chars, so the window is used up when index *
        // 2 equals length. For example, 200 bytes hold 100 chars and refill once m_index reaches
        // 100. END_OF_STREAM (-1) is odd and never equals an even product, so an ended stream
        // stays ended until reset().
        if (m_index * 2 == m_length) {
            stream();
        }

        return m_length != END_OF_STREAM;
    }

    public Object next() {
        if (hasNext()) {       
            try {               
                // The header is read only on the first call after construction or reset(), before
                // the first atom.
                if (m_isInitial) {
                    parseHeader();
                }
                
                return parseAtom(m_dataModelVersion,m_indexType);
            }
            catch(TLException tlex) {
                TraceLogMessage.error(tlex);
                m_length = END_OF_STREAM;
                return null;
            }
        }
        else {
            return null;
        }
    }

    private native long create(long contextHandle, String query)
      throws JXQueryException;

    private native void delete(long handle);

    /**
     * Fills the buffer and returns the number of bytes written, or END_OF_STREAM.
     */
    private native int next(long handle, 
                            char[] buffer, 
                            String pattern,
                            boolean isInitial,
                            boolean excludeStem);

    private void stream() {
        m_length = next(m_handle, m_buffer, m_pattern, m_isInitial, m_IsExcludeStems);
        m_index = 0;
    }
    
    private void parseHeader()
      throws TLException
    {
        // All four header shorts must lie inside the window. Otherwise the stream is marked ended,
        // so later hasNext() calls return false.
        if((m_index+4) * 2 <= m_length) {
            // Each unsigned short takes exactly one char, so the index advances by one per field.
            int protocolVersion = NativeReader.readUnsignedShort(m_buffer, m_index++);
            m_protocolVersion = protocolVersion; 

            int indexType = NativeReader.readUnsignedShort(m_buffer, m_index++);
            m_indexType = indexType; 

            int dataModelVersion = NativeReader.readUnsignedShort(m_buffer, m_index++);
            m_dataModelVersion = dataModelVersion; 

            int reservedDataLength = NativeReader.readUnsignedShort(m_buffer, m_index++);

            if (reservedDataLength > 0) {
                
                // The simple protocol (0) must not carry reserved data.
                if (protocolVersion == SIMPLE_PROTOCOL) {
                    throw new IllegalReservedDataException();
                }
                int startIndex = m_index;
                
                // Copies up to reservedDataLength chars, splitting each into two bytes with the
                // high byte first. For example, a length of 3 yields 6 bytes. Copying stops early
                // at the end of the window.
                while (m_index - startIndex < reservedDataLength && m_index * 2 < m_length) {
                    byte higherOrderByte = NativeReader.readByteHigh(m_buffer[m_index]);
                    byte lowerOrderByte = NativeReader.readByteLow(m_buffer[m_index++]);
    
                    m_reservedDataBuffer.append(higherOrderByte);
                    m_reservedDataBuffer.append(lowerOrderByte);
                }
            }

            // This is set only after a successful parse. If an exception is thrown first, the stream
            // is marked ended until reset(), which parses the header again.
            m_isInitial = false;
        }
        else {
            m_length = END_OF_STREAM;
            throw new IncompleteHeaderException();
        }
    }
    
    /**
     * Parses the next index entry and constructs and returns the index
     * object.
     * @param dataModelVersion the data model version of the index atom
     * @param indexType the type of index to be parsed
     * @return the next index key.
     */
    private CharArrayReference parseAtom(int dataModelVersion, int indexType)
      throws TLException
    {
    	// Dispatches on the index type taken from the header. An unknown type throws.
    	if (indexType == VALUE_SPACE_INDEX) return parseValueSpaceAtom(dataModelVersion);
    	else if (indexType == FULL_TEXT_INDEX) return parseFullTextAtom(dataModelVersion);
    	else if (indexType == GEOSPATIAL_INDEX) return parseGeospatialAtom(dataModelVersion);

    	throw new InvalidIndexTypeException();
    }
    
    /**
     * Parses the value space atom that is encoded in the prescribed protocol.
     * 
     * @param dataModelVersion the data model version of the index atom
     * @return the next index key.
     */
    private CharArrayReference parseValueSpaceAtom(int dataModelVersion)
      throws TLException
    {
    	// currently the time this is called, the data model is enforced
    	
        return parseAtom(dataModelVersion);
    }
    
    /**
     * Parses the fulltext atom that is encoded in the prescribed protocol.
     * 
     * @param dataModelVersion the data model version of the index atom
     * @return the next index key.
     */
    private CharArrayReference parseFullTextAtom(int dataModelVersion)
      throws TLException
    {
    	// currently the time this is called, the data model is enforced
    	
        return parseAtom(dataModelVersion);
    }

    /**
     * Parses the geospatial atom that is encoded in the prescribed protocol.
     * 
     * @param dataModelVersion the data model version of the index atom
     * @return the next index key.
     */
    private CharArrayReference parseGeospatialAtom(int dataModelVersion)
      throws TLException
    {
    	// currently the time this is called, the data model is enforced
    	
        return parseAtom(dataModelVersion);
    }

    /**
     * Parses the atom that is encoded in the prescribed protocol.
     * 
     * @param dataModelVersion the data model version of the index atom
     * @return the next index key.
     */
    private CharArrayReference parseAtom(int dataModelVersion)
      throws TLException
    {
        CharArrayReference value = null;
        
    	// Only data model versions 2 and 3 are accepted, and this is checked for every atom.
    	if (dataModelVersion != DataModelV2.getInstance().getVersionNumber()
    			&& dataModelVersion != DataModelV3.getInstance().getVersionNumber()) {
    
        	throw new UnsupportedDataModelVersionException();
        }
    	
        // The length prefix counts bytes, and the key uses length / 2 chars. For example, a prefix
        // of 10 gives 5 chars, so the index advances 1 for the prefix plus 5.
        int length = NativeReader.readUnsignedShort(m_buffer, m_index++);
        
        // A zero length yields null, which nextKey(TypedValue) turns into an empty value.
        if (length > 0) {
            
            m_charArraySequence.reposition(m_index, length / 2);

            m_index += length / 2;
	
            value = m_charArraySequence;
        }

        return value;
    }
    
    /* size statically managed data structures used for scanning
     * index encoding */
    private char[] m_buffer;
    private CharArraySequence m_charArraySequence;
    
    private UnsyncByteBuffer m_reservedDataBuffer;

    /* input constraints */
    private String m_pattern;

    /* iterator state variables */
    private int m_index;
    private int m_length;
    private boolean m_isInitial;
    private boolean m_IsExcludeStems;
    
    private int m_protocolVersion;
    private int m_indexType;
    private int m_dataModelVersion;

    /* native resources.*/
    private long m_handle;

    /* static constants */    
    private static final int WINDOW_SIZE = 4096;
    
    private static final int VALUE_SPACE_INDEX = 0;
    private static final int FULL_TEXT_INDEX = 1;
    private static final int GEOSPATIAL_INDEX = 2;
    
    private static final int SIMPLE_PROTOCOL = 0;
    
    private static final int END_OF_STREAM = -1;

    private static final int MAX_PATTERN_SIZE = 64;
}
