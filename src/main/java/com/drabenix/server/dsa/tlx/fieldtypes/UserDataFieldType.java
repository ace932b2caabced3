package com.drabenix.server.dsa.tlx.fieldtypes;

import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.FieldWriteException;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeField;
import com.drabenix.server.dsa.tlx.NativeInputStreamReader;
import com.drabenix.server.dsa.tlx.NodeValueInputStream;
import com.drabenix.server.dsa.tlx.NodeValueReader;
import com.drabenix.server.dsa.tlx.RandomAccessOutputStream;
import com.drabenix.server.dsa.tlx.TLXStorageConstants;
import com.drabenix.server.dsa.tlx.fieldtypes.contents.UserDataEntryContents;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.FieldHeaderFactory;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers.ReadingHeaderHandler;
import com.drabenix.util.CancellationRequest;

import java.io.IOException;

/**
 * Base type for user entry fields. User data is written in chunks, each
 * preceded by a version specific physical header.
 */
public abstract class UserDataFieldType extends FieldType {

	/** Maximum number of characters/bytes we allow for this field. */
	public final static int MAX_NUMBER_OF_CHARACTERS = 32766;
	
	/** Thread local reusable character array. */ 
    private static InheritableThreadLocal m_reusableChar = new InheritableThreadLocal();
    
    /** Thread local reusable byte array. */
    protected static InheritableThreadLocal m_reusableByte = new InheritableThreadLocal();
    
	/** Current size of the data written for the field. */
	private int m_currentDataSize;
    
    /** Current number of bytes written. Needed for padding. */
    private int m_currentByteDataSize;
    
    /** Current instance record number. */
    protected int m_currentInstanceNumber;
    
    /** Array used to offset the contents. pads to word. */
    private static final byte[] m_offsetCorrectionByte = new byte[2];
                                                               
    /** Current node type. */
    protected int m_currentNodeType;
    
    /** Current data type. */
    protected int m_currentDataType;
	
	/** Entry contents returned to the caller. */
	private UserDataEntryContents m_entryContents;
	
    /** Current character data reader used for reading parts of a field one by one. */
    private NodeValueReader m_contentReader;
    
    /** Current binary content stream. (Holds state that's why instantiated here) */
    private NodeValueInputStream m_binaryContent;
    
    /** Flag signaling that a physical header must be written before the next binary data. */
    private boolean m_writeBinaryHeader;

    /** Number of chunks used in writing the field. */
    private int m_numberOfChunks;
    
    /** Current prefix of a node. */
    private int m_prefix;
    
    /** Current depth of a node. */
    private int m_depth;
    
    /** Maximum length for a header of the current field version. */
    private final int m_maxHeaderLength;

    /** Length offset for the current field. */
    private final int m_lengthOffset;
    
    /** Word size. */
    private static int WORD_SIZE = 4;

    /** Array of chunk positions */
    private int[] m_positionTracker;
    
    /** Total data size (physical) written. */
    private int m_totalDataSize;

    /** Default size for the position array. */
    private static int DEFAULT_POSITION_ARRAY_SIZE = 15;
    
    /**
	 * Constructor.
	 * 
	 * @param nativeField native field parent object.
	 * @param streamName name of the stream associated with the current type field.
	 */
    public UserDataFieldType(final NativeField nativeField, final String streamName) {
    	this(nativeField, streamName, true);
    }

    /**
     * Constructor for a reusable UserDataFieldType object.
     * 
     * @param nativeField native field associated with the reader.
     * @param streamName name of the stream associated with the current type field.  
     * @param initializeReusables flag for initializing reusable arrays.
     */
    public UserDataFieldType(final NativeField nativeField, final String streamName, 
    		                 final boolean initializeReusables) {
        super(nativeField, streamName);

        // When false, this instance relies on arrays already set on this thread or inherited from
        // the creating thread. Otherwise get() returns null at the first write.
        if (initializeReusables) {
        	initializeReusableByteArrays();	
        } 

        m_contentReader = new NodeValueReader();
        m_binaryContent = new NodeValueInputStream();
        
        m_totalDataSize = 0;        
        m_currentDataSize = 0; 
        m_currentByteDataSize = 0;
        m_writeBinaryHeader = true;
        m_positionTracker = new int[DEFAULT_POSITION_ARRAY_SIZE];
        // These call subclass overrides before the subclass constructor body has run, so the
        // overrides must return constants and not read subclass fields.
        m_maxHeaderLength = getHeaderSize();
        m_lengthOffset = getLengthOffset();
    }

    /**
     * Initializes the current user data field type object with the given native field and stream name.
     * 
     * @see com.drabenix.server.dsa.tlx.fieldtypes.FieldType#initialize(com.drabenix.server.dsa.tlx.NativeField,
     *      java.lang.String)
     */
    @Override
    public void initialize(final NativeField nativeField, final String streamName) {
        super.initialize(nativeField, streamName);
        resetState();
    }    

    /** Initializes reusable arrays. */
	private void initializeReusableByteArrays() {
        //initialize character byte array
        if (m_reusableChar.get() == null) {
      	   // Allocated once per thread and shared by every instance on it. InheritableThreadLocal
      	   // hands child threads started later the same array object, not a copy.
      	   m_reusableChar.set(new char[MAX_NUMBER_OF_CHARACTERS]);        	   
        }
        //initialize binary array
        if (m_reusableByte.get() == null) {
	        // Headers, footers and the length rewrite all build their bytes from index 0 of this
	        // array, so nothing in it survives between calls.
	        m_reusableByte.set(new byte[65535]);
        }
	}

	/**
	 * Stores the node information used by the headers written afterwards.
	 * 
	 * @param nodeType node type.
	 * @param dataType data type.
	 * @param instanceNumber instance record number.
	 * @param prefix node prefix.
	 * @param depth node depth.
	 * @throws FieldWriteException 
	 */
	public void writeHeader(int nodeType, int dataType, int instanceNumber, int prefix, int depth) 
		throws FieldWriteException {
    	m_currentNodeType = nodeType;
    	m_currentDataType = dataType;
    	m_currentInstanceNumber = instanceNumber;
    	m_prefix = prefix;
    	m_depth = depth;
	}	
	
	/** 
	 * Writes a header to the physical tlx file.
	 * 
	 * @param fieldLength current length of the field. this is the value written to the header.
	 * @param prefix current prefix of a node.
	 * @param depth current depth of a node.
	 * @throws FieldWriteException if unable to write field header.
	 */
	public abstract void writePhysicalHeader(final int fieldLength, int prefix, final int depth)
		throws FieldWriteException;
	
	/** 
	 * Writes a footer to the physical tlx file.
	 *
	 * @param firstValue first footer value.
	 * @param secondValue second footer value.
	 * @throws FieldWriteException if unable to write field footer.
	 */
	public abstract void writePhysicalFooter(final int firstValue, final int secondValue)
		throws FieldWriteException;
	
	/** 
	 * Saves the position of the header of the current chunk. Also keeps track
	 * of if the position array is full and increases it when necessary.
	 */
	protected void keepTrackOfPositionData() {
		//if the array is full then increase it
		resizePositionDataIfNeeded();
		//save the position
		m_positionTracker[m_numberOfChunks] = m_totalDataSize + (m_maxHeaderLength * m_numberOfChunks);
	}

	/** Resizes the position array if needed. */
	private void resizePositionDataIfNeeded() {
		// Grows when the next slot index equals the length, for example from 15 to 30 at the 16th
		// chunk.
		if (m_positionTracker.length == m_numberOfChunks) {
			int[] temp = new int[m_positionTracker.length * 2];
			System.arraycopy(m_positionTracker, 0, temp, 0, m_positionTracker.length);
			m_positionTracker = temp;
		}
	}

	/**
	 * Writes the given length to the specified header in the tlx file.
	 * 
	 * @param length length to write.
	 * @throws FieldWriteException if unable to write the field length.
	 */
	private void rewritePhysicalHeaderFieldLength(final int length) throws FieldWriteException {
		try {
			byte[] tempArray = (byte[]) m_reusableByte.get();
			RandomAccessOutputStream stream = getOutputStream();
			// Seeks to the length field of the current chunk, so m_numberOfChunks must not be
			// incremented before this runs.
			stream.position(calculateFieldPosition(m_numberOfChunks));
			//write the output
			ShortExtension.shortToByte(length, tempArray, 0);
			stream.write(tempArray, 0, ShortExtension.LENGTH_IN_BYTES);
			//reset the stream position after the write
			repositionStreamAfterRewriteOfPhysicalHeaderFieldLength();
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}

	/** 
	 * Calculates the field position given the chunk number.
	 * The field position includes the header information 
	 * but does not take into account other fields. 
	 * 
	 * @return field position.
	 */
	private int calculateFieldPosition(final int numberOfChunks) {
		// Each slot holds m_totalDataSize plus the header length times the chunk index. Adding the
		// length offset gives the header's length field. V2 example: 100 data bytes before chunk 2
		// give 100 + 8*2 = 116, so the length field is at 116 + 6 = 122.
		return m_positionTracker[numberOfChunks] + m_lengthOffset;
	}

	/**
	 * Writes the header fields to the TLX file for a new chunk or the same chunk.
	 * 
	 * @param data user data to be written to the current chunk. Does not have any 
	 * other information other then the user data.
	 * @param start starting position in the array for writing the data.
	 * @param length length of the data to write.
	 * @param numberOfUserDataBytes actual number of bytes of the user data written.
	 *         This could be different from the given array depending on the caller. 
	 */
	private void writeHeaderData(final char[] data, int start, int length, final int numberOfUserDataBytes) 
		throws FieldWriteException {
		try {
			// The canonical header and the text both go through the native writer, which is
			// flushed before the padding goes to the raw output stream, so the padding lands after
			// them.
			int validBytes = writeCanonicalForm(data, start, length, numberOfUserDataBytes);
			//the actual intended bytes
			getNativeWriter().write(data, start, length);
			getNativeWriter().flush();
            // A zero-length write adds no padding.
            if (length > 0) {
                // These lengths are in chars, and validBytes/2 converts the header size to chars.
                // An odd total means the output ends halfway through a word, so two zero bytes are
                // added. Example: a 6-byte header (3 chars) plus 4 chars gives 7, which gets
                // padded.
                int totalLength = length + (validBytes / 2);
    			if (totalLength%2 != 0) {
    				getOutputStream().write(m_offsetCorrectionByte);
    			}
            }
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}

	/**
	 * Writes the user data to the TLX file as per the canonical field 
	 * form. The canonical field is determined based on current
	 * dictionary information for the current instance.
	 * 
	 * @param data user data to be written to the current chunk. Does not have any 
	 * other information other then the user data.
	 * @param start starting position in the array for writing the data.
	 * @param length length of the data to write.
	 * @param numberOfUserDataBytes actual number of bytes of the user data written.
	 *        This could be different from the given array depending on the caller.
	 * @return canonical size of the written header.
	 * @throws FieldWriteException if unable to write the header.
	 */
	private int writeCanonicalForm(final char[] data, int start, int length, 
			                       final int numberOfUserDataBytes) 
		throws FieldWriteException {
		try {
			Header fieldHeader = FieldHeaderFactory.getHeaderHandler(m_currentNodeType, m_currentDataType, 
					                                                 m_currentInstanceNumber, numberOfUserDataBytes);
				
			fieldHeader.setLexicalFormAsCanonicalForm(data, start, length, true);
			fieldHeader.write(getNativeWriter());
			// Stores the position in the current chunk's slot. A later call made before
			// m_numberOfChunks changes overwrites the same slot.
			keepTrackOfPositionData();
			
			return FieldHeaderFactory.getHeaderCanonicalSize(fieldHeader);
		} catch (CancellationRequest.AbortException e) {
			// abort requests pass through unwrapped
			throw e;
		} catch (Exception e) {
			throw new FieldWriteException(e);
		}		
	}	

	/**
	 * Writes the char data part of the array to the current stream.
	 * Writes the header if necessary.
	 * 
	 * @param data the data (text) to write.
	 * @param start starting position of our data.
	 * @param length length of the data.
	 * @param writeBinaryHeader should we write the binary header.
	 * @return node offset (byte offset if we are producing a binary). could be used for long
	 *         continuation nodes if we need to read the data again.
	 * @throws FieldWriteException if unable to write field.
	 */
	public int writeData(final char[] data, int start, int length, final boolean writeBinaryHeader) 
	    throws FieldWriteException {
		
		// Taken before anything is written, so the offset points at the start of this call's
		// output, including any header.
		int nodeOffset = getOutputStream().getOffset();
		
	    //write the portion (field component) of the data
	    recursiveWriteData(data, start, length, writeBinaryHeader);

	    return nodeOffset;
	}	

	/**
	 * Writes the byte data part of the array to the current stream.
	 * Writes the header if necessary.
	 * 
	 * @param data the data (binary) to write.
	 * @param start starting position of our data.
	 * @param length length of the data.
	 * @param writeBinaryHeader should we write the binary header.
	 * @return node offset (byte offset if we are producing a binary). could be used for long
	 *         continuation nodes if we need to read the data again.
	 * @throws FieldWriteException if unable to write field.
	 */
	public int writeData(final byte[] data, int start, int length, final boolean writeBinaryHeader) 
		throws FieldWriteException {
		int nodeOffset = getOutputStream().getOffset();
		
	    recursiveWriteData(data, start, length, writeBinaryHeader);
	    
	    return nodeOffset;
	}		

	/**
	 * Writes the physical header if if was not written before.
	 * @throws FieldWriteException if unable to write the header.
	 */
	private void writePhysicalHeaderIfNeeded() throws FieldWriteException {
		if (m_writeBinaryHeader) {
		    // The header is written with length 65535. performWriteCompletionTasks later
		    // overwrites the closing chunk's length with the real byte count.
		    writePhysicalHeader(TLXStorageConstants.MULTI_ENTRY_DATA, m_prefix, m_depth);
		    m_writeBinaryHeader = false;
		}
	}

	/**
	 * Accomplishes additional writer chores after the field has been written 
	 * (including data padding, rewriting header, etc.).
	 * @throws FieldWriteException if unable to complete writing or writing chores.
	 */
	private void performWriteCompletionTasks(int start) 
		throws FieldWriteException, IOException {
		//need to pad
		padBytesOnDisk(m_currentByteDataSize, start);
		// Padding is written before the rewrite but is counted only in m_totalDataSize, so the
		// stored length is the unpadded byte count. For example, 10 data bytes store 10 and are
		// followed by 2 pad bytes.
		rewritePhysicalHeaderFieldLength(m_currentByteDataSize);
		//set the counters to indicate that the node was written
		m_currentByteDataSize = 0;
		// Incremented only after the rewrite, because the rewrite finds its header by the current
		// chunk index.
		m_numberOfChunks++;
	}

	/** Writes the data recursivly of binary data.*/
	private void recursiveWriteData(final byte[] data, int start, int length, final boolean writeBinaryHeader) 
		throws FieldWriteException {
		try {
			//need to write the field header if needed
			writePhysicalHeaderIfNeeded();
			
			//now write
			if (dataFitsInBuffer(length)) {
				writeDataToBufferAndFinishChunk(data, start, length, writeBinaryHeader);
			}
			else {
				writeAsMuchOfDataAsPossibleAndBeginAnotherChunk(data, start, length, spaceLeftInBuffer(), writeBinaryHeader);
			}			
		} catch (IOException e) {
			throw new FieldWriteException(e);
		}
	}

	/** 
	 * Required to rewrite the field length before we allow any other writes to the stream.
	 * 
	 * @throws IOException
	 */
	private void repositionStreamAfterRewriteOfPhysicalHeaderFieldLength() throws IOException {
		RandomAccessOutputStream stream = getOutputStream();
		//put it in the correct position. we advanced 2 bytes during the write. put it back.
		stream.setOffset(stream.getOffset() - ShortExtension.LENGTH_IN_BYTES);
		stream.position(stream.getOffset());
	}

	/**
	 * Writes all the data to internal buffer and finishes the current chunk.
	 * @throws IOException
	 * @throws FieldWriteException 
	 */
	private void writeDataToBufferAndFinishChunk(final byte[] data, int start,
			int length, final boolean writeBinaryHeader) throws IOException, FieldWriteException {
		writeDataToBuffer(data, start, length);
		// With writeBinaryHeader false the chunk stays open, with no padding and no length
		// rewrite. Leaving m_writeBinaryHeader false keeps the next call from writing a new
		// header, so its data is appended to this chunk.
		if (writeBinaryHeader) {
			performWriteCompletionTasks(start);
		}
		m_writeBinaryHeader = writeBinaryHeader;
	}

	/**
	 * Writes as much of the data to internal buffer and begins another chunk.
	 * @throws IOException
	 * @throws FieldWriteException 
	 */
	private void writeAsMuchOfDataAsPossibleAndBeginAnotherChunk(
			final byte[] data, int start, int length,
			int spaceLeftInBuffer, final boolean writeBinaryHeader)
			throws IOException, FieldWriteException {
		//we have more data then we can fit, write as much as we can
		writeDataToBuffer(data, start, spaceLeftInBuffer);
		//need to write the physical header again
		writeHeaderOfNextChunk();
		//and recursively write the rest
		recursiveWriteData(data, (start+spaceLeftInBuffer), (length-spaceLeftInBuffer), 
				writeBinaryHeader);
	}
	
	/** 
	 * Starts the next chunk by writing its physical header and resets the byte counter.
	 * @throws FieldWriteException 
	 */
	private void writeHeaderOfNextChunk() throws FieldWriteException {
		// A chunk filled here keeps the 65535 length from its header; only the chunk closed by
		// performWriteCompletionTasks gets its length rewritten. 65532 is a multiple of 4, so a
		// full chunk needs no padding.
		m_numberOfChunks++;
		writePhysicalHeader(TLXStorageConstants.MULTI_ENTRY_DATA, m_prefix, m_depth);
		// The byte counter restarts for the new chunk. m_totalDataSize is left as is, because
		// chunk positions are cumulative.
		m_currentByteDataSize = 0;
	}

	/* Calculates the space available in the user data field. 
	 * A chunk holds at most 65532 bytes, 3 below 65535,
	 * so the data can still be padded to a word.
	 * 
	 * @return Calculates the space left in the data field.
	 */
	public int spaceLeftInBuffer() {
		return TLXStorageConstants.MAX_CONTENT_DATA - m_currentByteDataSize; 
	}
	
	/**
	 * Writes the data to the output stream and updates the size counters.
	 * @throws IOException 
	 */
	private void writeDataToBuffer(byte[] data, int start, int length) throws IOException {
		getOutputStream().write(data, start, length);
		m_currentByteDataSize += length;
		m_totalDataSize += length;
	}

	/**
	 * Checks if the current binary data will fit into the user data field given all
	 * the chunks tat have been written so far. Assumes that physical header has been
	 * written.
	 * 
	 * @return <code>true</code> if the data will fit in this field. <code>false</code> 
	 *         otherwise.
	 */
	private boolean dataFitsInBuffer(int length) {
		// Exactly 65532 bytes still fits; one more byte takes the split path.
		return (length + m_currentByteDataSize) <= TLXStorageConstants.MAX_CONTENT_DATA;
	}

	/**
	 * Depending on the value of dataSize pads the byte stream with appropriate
	 * number of bytes.
	 * @param dataSize data size to check for padding.
	 * @param start starting position of the data that was written last.
     * @throws IOException if unable to write padding bytes to the file.
     */
	private void padBytesOnDisk(final int dataSize, final int start) 
		throws IOException {
		int padding = 0;
		if (dataSize % WORD_SIZE != 0) {
			// Example: 10 bytes gives 10 % 4 = 2, so 2 zero bytes are written; a multiple of 4
			// gets none.
			padding = WORD_SIZE - dataSize % WORD_SIZE;
			byte[] padBytes = new byte[padding]; 
			getOutputStream().write(padBytes, 0, padBytes.length);
			// Only the total counts padding, so later chunk positions include it while the stored
			// chunk length does not.
			m_totalDataSize += padding;
		}
	}		

	/** Writes the data recursively of character data.*/
	private void recursiveWriteData(final char[] data, final int start, final int dataLength,  
									final boolean writeBinaryHeader) 
		throws FieldWriteException {
		
		// m_currentDataSize counts bytes (two per char), so the char index into this array is
		// m_currentDataSize/2. 32766 chars is 65532 bytes, the same as the binary chunk limit.
		char[] tempArray = (char[]) m_reusableChar.get();
		//length in number of bytes.
		int lengthBytes = dataLength * 2;
		
	    if ((dataLength+(m_currentDataSize/2))<= MAX_NUMBER_OF_CHARACTERS) {
	    	//we can handle the request
	    	
	    	//special case of short node
			if (writeBinaryHeader && (m_currentDataSize == 0)) {
		    	// Nothing is buffered and the node ends here, so write straight from the caller's
		    	// array without copying.
		    	writeHeaderData(data, start, dataLength, lengthBytes);
		    	m_currentDataSize = 0;
			}
			else {
				//need to copy as is to write later
				System.arraycopy(data, start, tempArray, m_currentDataSize/2, dataLength);
				//update current data size so the next records know where to look
				m_currentDataSize += lengthBytes;
			    
				if (writeBinaryHeader) {
		  		  //format the data and write to underlying stream
			   		writeHeaderData(tempArray, 0, (m_currentDataSize/2), m_currentDataSize);
					//reset 
					m_currentDataSize = 0;
				}
			    else if (dataLength == MAX_NUMBER_OF_CHARACTERS) {
			    	//if we get the max length 0x7ffe
			    	writeHeaderData(tempArray, 0, MAX_NUMBER_OF_CHARACTERS, TLXStorageConstants.MULTI_ENTRY_DATA);
			    	//reset 
					m_currentDataSize = 0;
			    }
			}
	    }
	    else {
	    	// Number of chars that fills the buffer to 32766. Example: with 30000 chars (60000
	    	// bytes) buffered and 5000 more arriving, dif = 2766. Those chars are written with the
	    	// full buffer, and the other 2234 are passed to the recursive call.
	    	int dif = MAX_NUMBER_OF_CHARACTERS - (m_currentDataSize/2);
	    	//need to copy as is
		    System.arraycopy(data, start, tempArray, m_currentDataSize/2, dif);
		    //need to write it
		    writeHeaderData(tempArray, 0, MAX_NUMBER_OF_CHARACTERS, TLXStorageConstants.MULTI_ENTRY_DATA);
		    m_currentDataSize = 0;
		    
		    recursiveWriteData(data, (start+dif), (dataLength-dif), writeBinaryHeader);
	    }	
	}

	/**
	 * Reads a user entry starting at a given position in the file.
	 * 
	 * @param start position.
	 * 
	 * @return user entry.
	 * 
	 * @throws FieldReadException
	 */
	public UserDataEntryContents readUserEntry(final int start) throws FieldReadException {
		 NativeInputStreamReader reader = getNativeReader();
		 // Positioning happens outside the try. Only an IOException from reading the header or
		 // setting up the content is wrapped, with start attached as an argument.
		 reader.position(start);
		 
		 try {				
			Header fieldHeader = new ReadingHeaderHandler();
			m_entryContents.setEntryHeader(fieldHeader.read(getInputStream()));
			
			// node type 18 is read as binary content
			if (fieldHeader.getNodeType() == 18) {
				m_binaryContent.initialize(getInputStream(), fieldHeader, start);
				m_entryContents.setBinaryContent(m_binaryContent);
			}
			else {				
				m_contentReader.initialize(reader, fieldHeader, start);
				m_entryContents.setCharacterContent(m_contentReader);
			}
			
			// The same contents object, reader and stream are returned on every call and
			// reinitialized by the next one. A caller must finish with one entry before reading
			// another. m_entryContents is assigned only in resetState.
			return m_entryContents;
			 
		 } catch (IOException e) {
			 FieldReadException fre = new FieldReadException(e);
			 fre.setArguments(start);
			 throw fre;
		 }
	}

	/** Resets the state of the given object. */
	private void resetState() {
		m_totalDataSize = 0;        
		m_numberOfChunks = 0;
        m_currentDataSize = 0; 
        m_currentByteDataSize = 0;
        m_writeBinaryHeader = true;
        // A new contents object is created on each initialize, while the reader and stream objects
        // are kept and only reset.
        m_entryContents = new UserDataEntryContents();
        
        // resetState never creates these objects; it only resets them if they are already
        // assigned.
        if (m_binaryContent != null) {
        	m_binaryContent.resetState();
        }
        
        if (m_contentReader != null) {
        	m_contentReader.resetState();
        }
	}
	
	/**
	 * Returns the header size for the current field.
	 * 
	 * @return the header size for the current field.
	 */
	protected abstract int getHeaderSize();
	
	/**
	 * Returns the offset for the current version's field length.
	 * 
	 * @return the offset for the current version's field length.
	 */
	protected abstract int getLengthOffset();
}
