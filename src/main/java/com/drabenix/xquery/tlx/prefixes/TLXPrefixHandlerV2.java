package com.drabenix.xquery.tlx.prefixes;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xquery.tlx.TLXUtils;
import com.drabenix.xquery.tlx.jni.JXQuery;

/**
 * A <code>TLXPrefixHandler</code> reads the in-scope namespace prefixes of
 * a tree.
 */
public final class TLXPrefixHandlerV2 implements PrefixHandler {

	/**
	 * The size by which containers for this prefix handler are made larger
	 * when needed.
	 */
	private static final int
	    CONTAINER_SIZE_INCREMENT = 4;
	
	
   	/**
   	 * The byte offset of each prefix within the loaded data, used to match
   	 * memory handles to prefixes.
   	 */
	private int[]
	    m_indirectionTable;
	
	
	/** The in-scope namespace prefixes for the current tree. */
	private CharArrayReference[]
	    m_prefixes;
	
	/** The number of used containers. */
	private int
    	m_numPrefixes;
	
	/** The native query, operating in context. */
	private final JXQuery
		m_jxQuery;
		
	/** Container for the prefix data. */
	private char[]
	    m_buffer;
	
	/** Flag indicating whether a refresh is necessary. */
	private boolean
    	m_refresh;

	
   	/**
   	 * Creates a new handler.
   	 * @param jxQuery the current native environment.
   	 */
	public TLXPrefixHandlerV2(JXQuery jxQuery) {
		
		assert jxQuery != null : "TLXPrefixHandlerV2(): jxQuery is null.";
		
		m_jxQuery = jxQuery;
		
		// Holds the raw prefix data for one tree. load() reuses it on every refresh.
		m_buffer = new char[1024];
		
		m_numPrefixes = 0;
		
		m_indirectionTable = new int
			[CONTAINER_SIZE_INCREMENT];
		m_prefixes = new CharArrayReference
			[CONTAINER_SIZE_INCREMENT];
		
		// Forces the first lookup() to load.
		m_refresh = true;

	}
	
	
	/** @see PrefixHandler.refresh(). */
	public final void refresh() {
		m_refresh = true;
	}
	
	
	/** @see PrefixHandler.lookup(). */
	public CharArrayReference lookup(int memoryOffset) throws TLException {
		
		//0xFFFF is not a valid point so also abort before refresh.
		if (memoryOffset == 65535) {
			return null;
		}
		
		if (m_refresh) {
			load();
		}
		
		//Return the matching prefix.
		CharArrayReference prefix = null;
		// Linear search. Handles are byte offsets into the loaded data and match only the start of
		// an entry.
		for (int i = 0; i < m_numPrefixes; i++) {
			
			if (m_indirectionTable[i] == memoryOffset) {
					
				prefix = m_prefixes[i];
				break;
				
			}
			
		}
	
		//A legitimate receiver of a 'xmlns' prefix can only be a default
		//namespace, so return null to correspond.
		if (prefix != null && prefix.equals("xmlns")) {
			prefix = null;
		}
		
		return prefix;
		
	}
	
	
	/** Increases the size of the prefix containers. */
	private void increaseContainerSize() {
		
		final int size =
			m_prefixes.length + CONTAINER_SIZE_INCREMENT;
		
		final int[] indirectionCopy =
			m_indirectionTable;
		final CharArrayReference[] prefixCopy =
			m_prefixes;
		
		m_indirectionTable = new int[size];
		m_prefixes = new CharArrayReference[size];
		
		//Only the filled regions need to be updated.
		System.arraycopy(indirectionCopy, 0, m_indirectionTable, 0,
			m_numPrefixes);
		System.arraycopy(prefixCopy, 0, m_prefixes, 0, m_numPrefixes);
			
	}
	

	/**
	 * Loads the prefix artifacts associated with the currently loaded
	 * metadata node.
	 */
	private void load() throws TLException {
		
		// Earlier entries are overwritten in place rather than cleared.
		m_numPrefixes = 0;
		
		//Acquire the structural meta data and load the prefixes for that node.
		final int sizeInBytes =
			(int) m_jxQuery.readDataByFieldNumber
			(5, 0, 1024, 0, m_buffer);
		// The read size is in bytes and the buffer is in chars. For example, 40 bytes give 20
		// chars.
		final int sizeInUnits =
			sizeInBytes >> 1;
		
		int memoryOffset = 0;
		int containerOffset = 0;
		while (memoryOffset < sizeInUnits) {
			
			if (m_numPrefixes == m_prefixes.length) {
				increaseContainerSize();
			}
			
			// Offsets are stored in bytes to match memory handles. For example, char 6 becomes
			// byte 12.
			final int offetInBytes =
				memoryOffset << 1;
			
			// Each entry starts with a one-char length header, followed by the characters and any
			// padding.
			final int charDataLength =
				NativeReader.readUnsignedShort(m_buffer, memoryOffset);
			final int length =
				TLXUtils.getUTFDataLength(charDataLength);
			final int charDataPadLength =
				TLXUtils.getUTFDataPadLength(charDataLength);
			
			//Load the prefix
			m_indirectionTable[containerOffset] = offetInBytes;
			// The pre-increment skips the length header, so the prefix starts at the first
			// character.
			m_prefixes[containerOffset] = new CharString(m_buffer,
				++memoryOffset, length);
			
			//Advance to the next prefix, advancing the padding if necessary.
			memoryOffset += length + charDataPadLength;
	
			m_numPrefixes++;
			containerOffset++;
			
		}

		// Cleared only after a full read. If the read throws, the next lookup() tries again.
		m_refresh = false;
		
	}
	
	
}
