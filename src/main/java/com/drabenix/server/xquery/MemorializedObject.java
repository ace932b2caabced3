/*
 * Records a stream of XML items as chars split across fixed-size chunks, and replays them into an
 * OutputSequence on render. Writes go through writeShort and writeString into m_writeBuffer, and
 * bumpReference seals that buffer as a new chunk when it fills, on setComplete and on translate.
 * Each record starts with a kind short. writeName emits a 32765 definition record for a name id
 * before returning the id, so the reader meets the definition before any record that uses it.
 * render builds a fresh StreamingState that walks the chunks in order and rebuilds strings that
 * span chunk boundaries, while translate hands the chunks to a StoreStaticContent and then clears
 * this object.
 */
package com.drabenix.server.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.AbstractMarshaller;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceDocumentHandler;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.plan.physical.store.StoreStaticContent;

import org.xml.sax.DocumentHandler;

/**
 * One instance holds one recorded stream at a time, serving both as the write target and as the
 * Renderable that replays it.
 */
public class MemorializedObject extends AbstractMarshaller implements Renderable {
	// Ids of the names already written to the stream
	private final BitVector m_names = new BitVector();

	// Current write buffer
	private final UnsyncStringBuffer m_writeBuffer = new UnsyncStringBuffer(MAX_SPAN_SIZE);

	// Array of marshalled references
	private CharArrayReference[] m_marshalled = new CharArrayReference[BLOCK_ALLOCATION_SIZE];
	/**
	 * Number of filled entries at the front of m_marshalled; after reset, later entries are stale
	 * until overwritten.
	 */
	private int m_count;

	private static final int BLOCK_ALLOCATION_SIZE = 8;
	/**
	 * Chunk capacity in chars: 0xFFFF / 3 = 21845.
	 */
	private static final int MAX_SPAN_SIZE = 0xFFFF / 3;
	private static final int HEADER_MASK = 0x7FFF;
	
	/**
	 * Read cursor for one render pass. As an inner class it reads m_marshalled and m_count
	 * directly, so it sees the chunks present at each read.
	 */
	private final class StreamingState {
		// Current array pointer
		private int m_arrayIndex = -1;
		/**
		 * Chunk under the cursor, its read position and its length; an offset equal to the length
		 * means the chunk is spent.
		 */
		private CharArrayReference m_string;
		private int m_stringOffset;
		private int m_stringLength;
		
		// Names read from the stream, by id
		private IntObjectMap m_names;
		
		/**
		 * Scratch buffer for strings that span chunks, created on first need and cleared after
		 * each use.
		 */
		private UnsyncStringBuffer m_stringBuffer;
		
		
		/**
		 * The starting index of -1 keeps this true on the first check even with no chunks; render
		 * then steps past the end and stops.
		 */
		public final boolean hasMoreData() {
			return m_arrayIndex < m_count;
		}
		
		/**
		 * Moves to the next chunk and rewinds the offset. Past the end it leaves the old chunk in
		 * place and returns false.
		 */
		public boolean nextReference() {
			if (++m_arrayIndex < m_count) {
				m_string = m_marshalled[m_arrayIndex];
				m_stringOffset = 0;
				m_stringLength = m_string.length();
			}
			return m_arrayIndex < m_count;
		}
		
		/**
		 * Reads a length short, then that many chars; a length of -1, which writeString writes for
		 * null, yields null. A string inside the current chunk is returned as a subsequence, and
		 * one that spans chunks is gathered and copied. Example: chunk length 21845, offset 21840,
		 * length 10: 5 chars come from this chunk, then nextReference loads the next one, 5 more
		 * are taken, and the offset ends at 5.
		 */
		private CharArrayReference readString() {
			CharArrayReference result;
			int length = readShort();
			if (length >= 0) {
				int lengthAvailable = m_stringLength - m_stringOffset;
				if (lengthAvailable >= length) {
					result = m_string.getSubSequence(m_stringOffset, m_stringOffset + length);
					m_stringOffset += length;
				} else {
					if (m_stringBuffer == null)
						m_stringBuffer = new UnsyncStringBuffer(length);
					int lengthRemaining = length;
					m_stringBuffer.append(m_string, m_stringOffset, m_stringLength - m_stringOffset);
					lengthRemaining -= lengthAvailable;
					while (lengthRemaining > 0) {
						nextReference();
						int partLength = Math.min(lengthRemaining, m_stringLength);
						m_stringBuffer.append(m_string, 0, partLength);
						lengthRemaining -= partLength;
						m_stringOffset = partLength;
					}
					
					// Copied out before clearing so the scratch buffer can serve the next spanning
					// string.
					result = m_stringBuffer.copy(true);
					m_stringBuffer.clear();
				}
			} else {
				result = null;
			}
			return result;
		}
		
		/**
		 * Reads one char as an unsigned value, moving to the next chunk when the current one is
		 * spent. The char 0xFFFF, which writeShort(-1) produces, comes back as -1, as does reading
		 * past the last chunk.
		 */
		private int readShort() {
			if ((m_stringOffset < m_stringLength) || nextReference()) {
				int value = m_string.charAt(m_stringOffset++) & 0xFFFF;
				if (value == 0xFFFF)
					value = -1;
				return value;
			} else {
				return -1;
			}
		}
		
	    /**
	     * Joins two shorts, high half first. The -1 returned for 0xFFFF does not change the
	     * result: -1 << 16 equals 0xFFFF0000, and the low half is masked back to 0xFFFF.
	     */
	    protected final int readInt() {
	        return (((readShort() << 16) | (readShort() & 0xFFFF)));
	    }
		/**
		 * Needs a definition record for this id to have been read first, since readName creates
		 * m_names on first use.
		 */
		public final QName getName(int id) {
			return (QName) m_names.get(id);
		}
		
	    /**
	     * Decodes a definition record of id, namespace URI and local name, resolving the pair
	     * through the given name table. A later definition for the same id replaces the earlier
	     * one.
	     */
	    protected void readName(QNameTable nameTable) {
			if (m_names == null)
				m_names = new IntObjectMap();

			int id = readShort();
			CharArrayReference uri = readString();
			CharArrayReference localName = readString();

	        m_names.put(id, nameTable.get(uri, localName));
	        release(uri);
	        release(localName);
	    }
	}

	
	public boolean mayRenderMultipleItems() {
		return true;
	}

	/**
	 * A fresh StreamingState per call lets render run more than once over the same chunks.
	 */
	public void render(QueryRuntime runtime, OutputSequence outputSequence) throws TLException {
		QNameTable nameTable = runtime.getNameTable();
		StreamingState state = new StreamingState();
		while (state.hasMoreData()) {
			// A spent chunk, including the empty starting state: load the next one and recheck
			// hasMoreData instead of reading a kind past the end.
			if (state.m_stringOffset >= state.m_stringLength) {
				state.nextReference();
				continue;
			}
			
			int nodeKind = state.readShort();
			// The high bit of the kind short is a flag, with clear meaning following; the low 15
			// bits pick the record type.
			boolean isFollowing = ((nodeKind & 0x8000) == 0);
			
			switch(nodeKind & ~0x8000) {
				case 16	: readAtomicValue(state, runtime, outputSequence, isFollowing); break;
				case 2	: readAttribute(state, runtime, outputSequence, isFollowing); break;
				case 8	: readComment(state, outputSequence, isFollowing); break;
				case 4	: readCData(state, outputSequence, isFollowing); break;
				case 19	: readWhiteSpace(state, outputSequence, isFollowing); break;
				case 9	: readDocument(state, runtime, outputSequence); break;
				case 10	: readDocumentType(state, outputSequence, isFollowing); break;
				// Elements receive the inverse of the flag as their passPosition argument.
				case 1	: readElement(state, runtime, outputSequence, !isFollowing); break;
				case 13	: readNamespace(state, outputSequence, isFollowing); break;
				case 7	: readProcessingInstruction(state, outputSequence, isFollowing); break;
				case 3	: readText(state, outputSequence, isFollowing); break;
				case 0	: readXMLDeclaration(state, outputSequence, isFollowing); break;
				
				// name definition written by writeName
				case 32765	: state.readName(nameTable); break;
				
				default:
					// With assertions off, only the kind short is consumed and decoding resumes at
					// the next short.
					assert(false) : "OutputUnmarshaller::unmarshal(): unrecognized node type: "+nodeKind;
					break;
			}
		}
	}

	/**
	 * After the parent marks completion, the write buffer is sealed as the last chunk, even when
	 * it is empty.
	 */
	@Override
	public void setComplete() throws TLException {
		super.setComplete();
		bumpReference();
	}
	
	protected final void writeHeader(CharArrayReference referenceOrNull) {
	}
	protected final void doMark() {
	}

	/**
	 * Stores the low 16 bits as one char, so -1 becomes 0xFFFF. A full buffer is sealed first, so
	 * a single short never straddles two chunks.
	 */
	protected final void writeShort(int value) {
		if (MAX_SPAN_SIZE - m_writeBuffer.length() == 0)
			bumpReference();
		
		m_writeBuffer.append((char)(value & 0xFFFF));
	}

	/**
	 * Null is encoded as length -1, which readString turns back into null.
	 */
	protected final void writeString(CharArrayReference string) {
	    if (string == null) {
	    	writeShort(-1);
		} else {
			writeString(string.getArray(), string.getOffset(), string.getLength());
		}
	}

	/**
	 * Writes the length, then splits the chars across as many chunks as needed. Example: buffer at
	 * 21840 chars and length 10: remaining is 5, so 5 chars fill it, bumpReference seals it, and
	 * the other 5 start the next chunk.
	 */
	protected final void writeString(char[] string, int offset, int length) {
		writeShort(length);
		
		int remaining = MAX_SPAN_SIZE - m_writeBuffer.length();
		while (remaining < length) {
			m_writeBuffer.append(string, offset, remaining);
			length -= remaining;
			offset += remaining;
			bumpReference();
			remaining = MAX_SPAN_SIZE - m_writeBuffer.length();
		}

		m_writeBuffer.append(string, offset, length);
	}

	/**
	 * Returns the name's unique id, or 0 for null. The first use of an id since the last reset or
	 * clear writes a definition record ahead of it; later uses write none.
	 */
	protected int writeName(QName name) {
		int id = 0;
		
	    if (name != null) {
	        id = name.getUniqueId();
	        if (!m_names.test(id)) {
				// name definition: id, namespace URI, local name
				writeShort(32765);
				writeShort(id);
				writeString(name.getNamespaceURI());
				writeString(name.getLocalName());
	        	
	            m_names.set(id);
	        }
            id = name.getUniqueId();
	    }

	    return id;
	}

	protected void writeBinary(byte[] value, int offset, int length) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Adapts this marshaller to the SAX DocumentHandler interface.
	 */
	public final DocumentHandler asDocumentHandler() {
		return new OutputSequenceDocumentHandler(this);
	}

	/**
	 * Drops the recorded data but keeps the chunk array, whose old entries are overwritten as new
	 * chunks are sealed.
	 */
	public final void reset() {
		m_count = 0;
		m_writeBuffer.clear();
		m_names.clear();
	}
	
	/**
	 * Unlike reset, allocates a fresh chunk array, so an array already handed out by translate is
	 * not written to again.
	 */
	public final void clear() {
		m_marshalled = new CharArrayReference[BLOCK_ALLOCATION_SIZE];
		m_writeBuffer.clear();
		m_names.clear();
		m_count = 0;
	}
	
	/**
	 * Seals the pending buffer, then passes the chunk array and count to a new StoreStaticContent.
	 * The finally block clears this object even if construction throws, so the recorded data is
	 * gone either way.
	 */
	public final StoreStaticContent translate(StoreStaticContent context, int initialCapacity, int growIncrement, int memorySize, boolean useMemory, boolean useFile) {
		try {
			bumpReference();
		    return new StoreStaticContent(context, m_marshalled, m_count, useFile, initialCapacity, growIncrement, memorySize, useMemory);
		} finally {
			clear();
		}
	}
	
	/**
	 * Appends a copy of the write buffer as a chunk and empties the buffer. A full array grows by
	 * BLOCK_ALLOCATION_SIZE, to 16, then 24 entries and so on.
	 */
	private void bumpReference() {
		if (m_count == m_marshalled.length) {
			CharArrayReference[] newArray = new CharArrayReference[m_count + BLOCK_ALLOCATION_SIZE];
			System.arraycopy(m_marshalled, 0, newArray, 0, m_count);
			m_marshalled = newArray;
		}
		
		m_marshalled[m_count] = m_writeBuffer.copy(true);
		m_writeBuffer.clear();
		m_count++;
	}

    /**
     * Reads version, encoding, schema location and namespace in that order; each string read is
     * released in finally, even if a later read or the store call throws.
     */
    protected void readXMLDeclaration(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
        assert(outputSequence != null) : "OutputUnmarshaller::readXMLDeclaration(): outputSequence is null.";
        
		int itemId = state.readInt();
		CharArrayReference version = null;
		CharArrayReference encoding = null;
		CharArrayReference schemaLocation = null;
		CharArrayReference namespace = null;
		
        try {
        	version = state.readString();
        	encoding = state.readString();
        	schemaLocation = state.readString();
        	namespace = state.readString();
        	
			outputSequence.storeXMLDeclaration(itemId, version, encoding, schemaLocation, namespace);
		} finally {
	        if (version != null)
	        	release(version);
	        if (encoding != null)
	        	release(encoding);
	        if (schemaLocation != null)
	        	release(schemaLocation);
	        if (namespace != null)
	        	release(namespace);
		}
    }

    // Reads: item id, kind, name id, type id (0 when untyped), base URI
    protected void readElement(StreamingState state, QueryRuntime runtime, OutputSequence outputSequence, boolean passPosition) throws TLException {
		int itemId = state.readInt();
		int kind = state.readShort();
		int refId = state.readShort();
		int typeId = state.readShort();
		ElementAnnotation elementAnnotation = null;
		// A positive type id attaches the in-scope schema type; 0, or -1 from a 0xFFFF short,
		// leaves the element unannotated.
		if (typeId > 0) {
			elementAnnotation = new ElementAnnotation();
			elementAnnotation.setSchemaType(runtime.getInScopeSchemas().get(typeId));
		}
		CharArrayReference baseURI = null;
		
		try {
			baseURI = state.readString();
			
			outputSequence.storeElement(itemId, baseURI, state.getName(refId), kind, elementAnnotation, passPosition);
		} finally {
			if (baseURI != null)
				release(baseURI);
		}
    }

    // Reads: item id, prefix, namespace URI, kind, one skipped short
    protected void readNamespace(StreamingState state, OutputSequence outputSequence, boolean passPosition) throws TLException {
		int itemId = state.readInt();
		CharArrayReference prefix = null;
		CharArrayReference uri = null;
		
		try {
			prefix = state.readString();
			uri = state.readString();
			int kind = state.readShort();
			// Consumed to keep the cursor in step with the record layout; its value is not used.
			state.readShort();			

			outputSequence.storeNamespace(itemId, prefix, uri, kind, null, passPosition);
		} finally {
	        if (prefix != null)
	        	release(prefix);
	        if (uri != null)
	        	release(uri);
		}
    }

    // Reads: item id, kind, name id, type id (0 when untyped), base URI, value, one skipped short
    protected void readAttribute(StreamingState state, QueryRuntime runtime, OutputSequence outputSequence, boolean passPosition) throws TLException {
    	int itemId = state.readInt();
		CharArrayReference baseURI = null;
		CharArrayReference attributeName = null;
		
		try {
    		int nodeType = state.readShort();
    		int refId = state.readShort();
    		int typeId = state.readShort();
    		baseURI = state.readString();
    		attributeName = state.readString();
    		TypeAnnotation typeAnnotation = null;
    		if (typeId > 0) {
    			typeAnnotation = new TypeAnnotation();
    			typeAnnotation.setSchemaType(runtime.getInScopeSchemas().get(typeId));
    		}
    		// Trailing short consumed and ignored, as in readNamespace.
    		state.readShort();			

    		outputSequence.storeAttribute(itemId, baseURI, state.getName(refId), attributeName, nodeType, typeAnnotation, null, passPosition);
		} finally {
	        if (baseURI != null)
	        	release(baseURI);
	        if (attributeName != null)
	        	release(attributeName);
		}
    }

    // Reads: item id, kind, text value
    protected void readText(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
		int itemId = state.readInt();
		int type = state.readShort();
		CharArrayReference p = null;
		
		try {
    		p = state.readString();
        	
			outputSequence.storeText(itemId, p, type, following);
		} finally {
	        if (p != null)
	        	release(p);
		}
    }

    // Reads: item id, kind, text value
    private void readCData(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
		int itemId = state.readInt();
		int type = state.readShort();
		CharArrayReference p = null;
		
		try {
    		p = state.readString();
        	
			outputSequence.storeCData(itemId, p, type, following);
		} finally {
	        if (p != null)
	        	release(p);
		}
    }

    // Reads: item id, kind, text value
    protected void readWhiteSpace(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
		int itemId = state.readInt();
		int type = state.readShort();
		CharArrayReference p = null;

		try {
    		p = state.readString();
        	
			outputSequence.storeWhiteSpace(itemId, p, type, following);
		} finally {
	        if (p != null)
	        	release(p);
		}
    }

    // Reads: item id, kind, comment text
    protected void readComment(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
    	int itemId = state.readInt();
		int type = state.readShort();
		CharArrayReference p = null;

		try {
    		p = state.readString();
        	
			outputSequence.storeComment(itemId, p, type, following);
		} finally {
	        if (p != null)
	        	release(p);
		}
    }

    // Reads: item id, kind, target, base URI, data
    protected void readProcessingInstruction(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
    	int itemId = state.readInt();
		int type = state.readShort();
		CharArrayReference target = null;
		CharArrayReference baseURI = null;
		CharArrayReference piNotation = null;

		try {
			target = state.readString();
        	baseURI = state.readString();
        	piNotation = state.readString();
        	
			// The store call takes the data before the kind, though the record holds it last.
			outputSequence.storePI(itemId, target, piNotation, type, baseURI, following);
		} finally {
	        if (target != null)
	        	release(target);
	        if (baseURI != null)
	        	release(baseURI);
	        if (piNotation != null)
	        	release(piNotation);
		}
    }

    // Reads: base URI
    protected void readDocument(StreamingState state, QueryRuntime runtime, OutputSequence outputSequence) throws TLException {
		CharArrayReference baseURI = null;
		
		try {
    		baseURI = state.readString();
    		
			// The document record carries no item id, and the following flag is not used here.
			outputSequence.storeDocument(baseURI);
		} finally {
	        if (baseURI != null)
	        	release(baseURI);
		}
    }

    // Reads: type id, lexical value
    protected void readAtomicValue(StreamingState state, QueryRuntime runtime, OutputSequence outputSequence, boolean following) throws TLException {
        assert(outputSequence != null) : "OutputUnmarshaller::readAtomicValue(): outputSequence is null.";
		CharArrayReference p = null;

		try {
    		int typeId = state.readShort();
    		p = state.readString();
    		// The value is built from the lexical string using the record's type id.
    		TypedValue value = TypedValueFactory.typedValueFor(typeId, p);
    		
    		SchemaComponent type = runtime.getInScopeSchemas().get(typeId);
    		// When the in-scope type's basic type differs from the id, the value is also annotated
    		// with that full type.
    		if (type.getBasicType() != typeId) {
    			value.annotate(type);
    		}
    		outputSequence.storeTypedValue(value);
		} finally {
	        if (p != null)
	        	release(p);
		}
    }

    // Reads: item id, name, public id, system id, one skipped short
    protected void readDocumentType(StreamingState state, OutputSequence outputSequence, boolean following) throws TLException {
		int itemId = state.readInt();
    	CharArrayReference localName = null;
    	CharArrayReference publicId = null;
    	CharArrayReference systemId = null;

    	try {
			localName = state.readString();
			publicId = state.readString();
			systemId = state.readString();
			// Trailing short consumed and ignored so the next record starts in the right place.
			state.readShort();			

			outputSequence.storeDocTypeDeclaration(itemId, localName, publicId, systemId, null, following);
    	} finally {
	        if (localName != null)
	    		release(localName);
	        if (publicId != null)
	        	release(publicId);
	        if (systemId != null)
	        	release(systemId);
	        	
    	}
    }

    
    /**
     * Calls release on a string returned by readString; null is ignored.
     */
    private void release(CharArrayReference ref) {
    	if (ref != null)
    		ref.release();
    }
}
