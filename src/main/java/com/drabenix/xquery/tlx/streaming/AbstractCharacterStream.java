package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.buffer.Buffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;
import com.drabenix.xquery.tlx.TLXUtils;
import com.drabenix.xquery.tlx.canonical.CanonicalData;

/**
 * This is the abstract base class of character sequence streams.
 *
 */
public abstract class AbstractCharacterStream extends AbstractNativeStream
{
	/**
	 * Associated canonical data interpreter.
	 */
	protected CanonicalData m_canonicalData;

	/**
	 * Buffer addressing.
	 */
	protected Buffer m_buffer;
	/**
	 * m_array and m_offset cache the buffer's backing array and start offset. They must be
	 * reloaded whenever m_buffer is replaced, as checkBuffer() does.
	 */
	protected char[] m_array;
	protected int m_offset;

	/**
	 * Protected members.
	 */
	protected int m_streamed;
	/**
	 * Characters of a chunked node's value that are still to come from later stream fills.
	 */
	protected int m_remaining;
	/**
	 * Result token deleted in close(); close() asserts that it is nonzero.
	 */
	protected long m_token;
	protected int m_depth;
	/**
	 * Oldest restart point: nextNodeImpl() skips nodes whose index is before the mark.
	 * advanceStream() clears it after every refill.
	 */
	protected final NodeIndex m_mark = new NodeIndex(-1);
	/**
	 * Together with m_isComplete, this describes the last node read. isLastNodeComplete() needs
	 * complete and not chunked.
	 */
	protected boolean m_isChunked;
	protected boolean m_isComplete;
	/**
	 * Set by buffer() once the last node's value sits in m_stringBuffer. The next nextNodeImpl()
	 * either consumes it or invalidates it.
	 */
	protected boolean m_isBuffered;
	protected UnsyncStringBuffer m_stringBuffer;
	protected final NodeIndex m_localIndex = new NodeIndex();
	/**
	 * Scratch node used by reset() and to record the indexes of the last header read.
	 */
	protected final Node m_node;

	/**
	 * Header-optimization block flag.
	 */
	private boolean m_isHeaderBlocked;

	/** 
	 * Initializes this object
	 */
	protected AbstractCharacterStream(SequenceProfile profile)
	{
		super(profile);

		m_canonicalData = null;
		m_node = new Node(m_tlxQueryState);

		// allocate the I/O buffer and extract buffer addressing information
		m_buffer = m_tlxQueryEnvironment.allocateBuffer();
		m_array = m_buffer.getArray();
		m_offset = m_buffer.getOffset();
		// Starts with no streamed data and the last node counted complete, so the first read
		// fetches a header rather than a chunk.
		clearStreamInfo();
	}

	/** 
	 * Initializes this object
	 */
	protected AbstractCharacterStream(TLXQueryEnvironment tlxQueryEnvironment)
	{
		super(tlxQueryEnvironment);

		m_canonicalData = null;
		m_node = new Node(tlxQueryEnvironment);

		// allocate the I/O buffer and extract buffer addressing information
		m_buffer = m_tlxQueryEnvironment.allocateBuffer();
		m_array = m_buffer.getArray();
		m_offset = m_buffer.getOffset();
		clearStreamInfo();
	}

	////////////////////////////////////////////////////////////////////////////
	// the following methods extend the 'NativeStream' interface
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Associates canonical data.
	 */
	public void associate(CanonicalData canonicalData)
	{
		assert canonicalData != null : "AbstractCharacterStream::associate(): canonicalData is null.";

		m_canonicalData = canonicalData;
	}

	/**
	 * Sets the oldest restart point to the given index.
	 */
	public void mark(NodeIndex nodeIndex) throws TLException
	{
		m_mark.assume(nodeIndex);
	}

	/**
	 * Reads the next context node header.
	 */
	public boolean peekContext(Node node) throws TLException
	{
		// A partly read node must be copied aside first. Otherwise its remaining chunks would be
		// read as the next header.
		if (!isLastNodeComplete())
		{
			// buffer the last node
			buffer();
		}

		// After a refill, adding m_offset turns m_streamed into the end position that m_offset is
		// compared against.
		if (m_offset >= m_streamed)
		{
			if (!advanceStream())
			{
				return false;
			}
		
			// set offset
			m_streamed += m_offset;
		}

		// The header is read with bump false. The offset stays on it, so the next nextNode() or
		// nextContext() reads the same header again.
		if (m_isHeaderBlocked)
		{
			headerLocal(node, false);
		}
		else
		{
			// read next node header
			header(node, false);
		}

		return true;
	}

	/**
	 * Reads a node header and makes sure that it does not conflict
	 * with the last context node.
	 */
	public boolean nextContext(Node node) throws TLException
	{
		// Loops because skipNode() may consume only one fill of a chunked value per call.
		while (!isLastNodeComplete())
		{
			// skip the rest of the last node
			skipNode(node);
		}

		// read next node header
		return nextNodeImpl(node, true);
	}

	/**
	 * Reads a node header. If the last node was not completed
	 * (i.e., it was encoded as a multi-chunk) the next data
	 * chunk is encoded instead.
	 */
	public boolean nextNode(Node node) throws TLException
	{
		// read the next possibly chunked node
		return nextNodeImpl(node, false);
	}

	/**
	 * Disassociates resources from this object.
	 */
	public void close()
	{
		// Calling close() twice fails this assertion, because m_buffer is cleared below.
		assert m_buffer != null : "AbstractCharacterStream::close(): no outstanding buffer.";
		assert m_token != 0 : "AbstractCharacterStream::close(): m_token was already released.";

		// delete internal result
		try
		{
			m_result.delete(m_token);
		}
		catch (TLException e)
		{
			// this cannot happen
			assert false : e.getMessage();
		}

		// release the buffer
		m_buffer.release();
		m_buffer = null;
	}

	/**
	 * Closes current increment (if any) and accesses the first
	 * node on the next increment. The evaluation baseline now 
	 * maybe an updated sequence.
	 */
	public void refresh() throws TLException
	{
		// set new baseline
		m_mark.assume(m_dataModel.getFirstNodeIndex());

		// Rewinds only when no other user shares the buffer; a shared buffer keeps its position.
		if (m_buffer.getNumberOfUsers() == 1)
		{
			// reset offset
			m_offset = 0;
		}

		clearStreamInfo();
	}

	/**
	 * Permits out-of-order access to a given node.
	 * @param	node			A reference node.
	 */
	public void reset(Node node) throws TLException
	{
		NodeIndex nodeIndex = node.getNodeIndex();
		NodeIndex predecessor;

		// Nodes at or before the root restart from the data model's first node.
		if (nodeIndex.isBeforeOrEqual(m_rootNodeIndex))
		{
			predecessor = m_localIndex.assume(m_dataModel.getFirstNodeIndex());
		}
		else
		{
			predecessor = m_localIndex.assume(nodeIndex);
		}

		// check
		if (!m_streamProfile.isEmpty() && m_streamProfile.inRange(predecessor))
		{
			// set the predecessor offset
			m_offset = m_streamProfile.getOffset();

			// Walks headers forward from the profile offset. It stops at the first node at or
			// after the predecessor, or when the next header would start at or past the profile's
			// end offset. m_offset is left on the last header examined.
			if (!predecessor.isBefore(m_streamProfile.getFirstIndex()))
			{
				do
				{
					// read one node	
					readNodeIds(m_node.m_index, m_node.m_nextIndex);

					if (m_node.m_index.isAfterOrEqual(predecessor))
					{
						// adapt input buffer
						break;
					}

					// read aux node fields
					char auxIndex = m_array[m_offset + 12];
					m_node.m_dataType = NativeReader.readByteLow(auxIndex);
					m_node.m_nodeType = NativeReader.readByteHigh(auxIndex);
					// The next header starts after 16 header characters, the canonical data and
					// the UTF data length.
					m_node.m_binaryLength = NativeReader.readUnsignedShort(m_array, m_offset + 15);

					// calculate canonical size
					int canonicalSize = getCanonicalSize(m_node);

					// bump offset at the beginning of the next header
					int offset = m_offset + 16 + canonicalSize + TLXUtils.getUTFDataLength(m_node.m_binaryLength);

					if (offset >= m_streamProfile.getEndOffset())
					{
						// adapt input buffer
						break;
					}
					else
					{
						// adapt input buffer and try next node
						m_offset = offset;
					}
				}
				while (true);
			}
			else
			{
				// read one node	
				readNodeIds(m_node.m_index, m_node.m_nextIndex);
			}

			// return the predecessor node indexes
			node.setNodeIndex(m_node.m_index);
			node.setNextNodeIndex(m_node.m_nextIndex);
		}
		else
		{
			// close the previous increment and start a new one
			refresh();

			// restart the stream at the given position
			mark(predecessor);

			// return node identification
			node.setNodeIndex(predecessor);
		}
	}

	/**
	 * Sets the header-optimization block flag
	 */
	public void blockHeaderOptimizations()
	{
		m_isHeaderBlocked = true;
	}

	////////////////////////////////////////////////////////////////////////////
	// the following methods are internal to this class
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Allocates a new buffer when a shared buffer runs out of space.
	 */
	protected final void checkBuffer()
	{
		// With other users on the buffer, a fresh buffer is allocated once fewer than 16
		// characters (one header) remain beyond the streamed data.
		if (m_buffer.getNumberOfUsers() > 1)
		{
			// check space before the next 'stream()'
			if ((getUnusedBufferSize() - m_streamed) < (16))
			{
				// release the type buffer
				m_buffer.release();

				// allocate a new buffer
				m_buffer = m_tlxQueryEnvironment.allocateBuffer();
				m_array = m_buffer.getArray();
				m_offset = m_buffer.getOffset();
			}
		}
		else if (m_buffer.getNumberOfUsers() == 1)
		{
			// get buffer addressing info
			m_array = m_buffer.getArray();
			m_offset = m_buffer.getOffset();
		}
	}

	/**
	 * Usable size is the part of the buffer after m_offset, or the whole buffer at offset 0. For
	 * example, length 8192 and offset 100 give 8092.
	 */
	private int getUnusedBufferSize()
	{
		if (m_offset > 0)
		{
			// the input buffer usuable size is rest
			return (m_buffer.getLength() - m_offset);
		}
		else
		{
			// the input buffer usuable size is full
			return (m_buffer.getLength());
		}
	}

	/**
	 * Streams the requested amount of data into the buffer.
	 */
	protected abstract boolean stream(int requestedSize) throws TLException;

	/**
	 * Invokes 'stream()' and sets up the stream buffer.
	 */
	protected boolean streamWrap(int requestedSize) throws TLException
	{
		boolean available = stream(requestedSize);

		// m_streamed is 0 when nothing was streamed, so a later m_offset >= m_streamed check asks
		// for another refill.
		m_streamed = available ? m_streamProfile.getStreamed() : 0;

		return available;
	}

	/** 
	 * Clears stream info
	 */
	public void clearStreamInfo()
	{
		m_isChunked = false;
		m_isComplete = true;
		m_streamed = 0;

		m_streamProfile.clear();
	}

	/**
	 * Fills multiple node IDs into the given nodes.
	 */
	protected void readNodeIds(NodeIndex index, NodeIndex nextIndex) throws TLException
	{
		// read the node index
		index.setField(NativeReader.readInt(m_array, m_offset));

		// read the node index
		index.read(m_array, m_offset + 2);

		// read the next node-index
		nextIndex.setField(NativeReader.readInt(m_array, m_offset + 6));

		// read the next node-index
		nextIndex.read(m_array, m_offset + 8);
	}

	/**
	 * Reads a single node header from the underlying backing store.
	 */
	protected void header(Node node, boolean bump) throws TLException
	{
		// read the node IDs
		readNodeIds(node.m_index, node.m_nextIndex);

		// read the node fields
		char auxIndex = m_array[m_offset + 12];
		node.m_dataType = NativeReader.readByteLow(auxIndex);
		node.m_nodeType = NativeReader.readByteHigh(auxIndex);
		node.m_prefixIndex = NativeReader.readUnsignedShort(m_array, m_offset + 13);
		node.m_depth = NativeReader.readUnsignedShort(m_array, m_offset + 14);
		// Header layout in chars: the index fields start at 0 and 6 (read by readNodeIds()), then
		// data type (low byte) and node type (high byte) at 12, prefix at 13, depth at 14 and
		// binary length at 15. A header is 16 chars in all. A binary length of 65535 marks a
		// chunked value, whose length is then set to 32766.
		node.m_binaryLength = NativeReader.readUnsignedShort(m_array, m_offset + 15);

		// maximum size
		node.m_length = node.m_binaryLength != 65535 ? TLXUtils.getUTFDataLength(node.m_binaryLength) : 32766;

		// get the node name
		node.m_name = m_tlxQueryEnvironment.getFieldName(node.getFieldNumber());

		// check
		if (bump)
		{
			// bump offset
			m_offset += 16;
		}
	}

	/**
	 * Reads a single node header from the underlying backing store.
	 */
	private void headerLocal(Node node, boolean bump) throws TLException
	{
		// read the node IDs
		readNodeIds(node.m_index, node.m_nextIndex);

		// read the node fields
		char auxIndex = m_array[m_offset + 12];
		// Same layout as header(); used instead of it once blockHeaderOptimizations() has been
		// called.
		node.m_dataType = NativeReader.readByteLow(auxIndex);
		node.m_nodeType = NativeReader.readByteHigh(auxIndex);
		node.m_prefixIndex = NativeReader.readUnsignedShort(m_array, m_offset + 13);
		node.m_depth = NativeReader.readUnsignedShort(m_array, m_offset + 14);
		node.m_binaryLength = NativeReader.readUnsignedShort(m_array, m_offset + 15);

		// maximum size
		node.m_length = node.m_binaryLength != 65535 ? TLXUtils.getUTFDataLength(node.m_binaryLength) : 32766;

		// get the node name
		node.m_name = m_tlxQueryEnvironment.getFieldName(node.getFieldNumber());

		// check
		if (bump)
		{
			// bump offset
			m_offset += 16;
		}
	}

	/**
	 * Returns the size of the canonical data associated with the given node.
	 */
	final int getCanonicalSize(Node node)
	{
		// Requires associate() to have been called first.
		assert m_canonicalData != null : "AbstractCharacterStream::getCanonicalSize(): m_canonicalData is null.";
		assert node != null : "AbstractCharacterStream::getCanonicalSize(): node is null.";

		// calculate canonical size
		int canonicalSize = 0;

		// check
		if ((node.m_nodeType == NodeTypes.TEXT) || (node.m_nodeType == NodeTypes.ATTRIBUTE))
		{
			// calculate canonical data size
			canonicalSize = m_canonicalData.getSize(node.m_dataType);
		}

		// Zero for every node type other than 2 and 3.
		return canonicalSize;
	}

	/**
	 * Reads the canonical data of the current node header.
	 */
	protected void canonical(Node node) throws TLException
	{
		assert m_canonicalData != null : "AbstractCharacterStream::canonical(): m_canonicalData is null.";
		assert node != null : "AbstractCharacterStream::canonical(): node is null.";

		// check
		if ((node.m_nodeType == NodeTypes.TEXT) || (node.m_nodeType == NodeTypes.ATTRIBUTE))
		{
			int canonicalSize = getCanonicalSize(node);

			if (canonicalSize > 0)
			{
				// data check
				int available = m_streamed - m_offset;

				// When the canonical value straddles the end of the fill, the available part goes
				// to the interpreter's temp buffer. The stream is then refilled, and only the
				// remainder is taken from the new data.
				if (available < canonicalSize)
				{
					// copy the data into the temp buffer
					m_canonicalData.buffer(m_array, m_offset, available);

					// auto-advance
					boolean advance = advanceStream();

					assert advance : "AbstractCharacterStream::canonical(): insufficient data on stream.";

					// compute remaining size
					canonicalSize -= available;
				}

				// read canonical data
				m_canonicalData.interpret(node.m_dataType, m_array, m_offset);

				// set offset
				m_offset += canonicalSize;
			}
		}
	}

	/**
	 * Reads the lexical data in the current context.
	 */
	protected boolean lexical(Node node) throws TLException
	{
		assert node != null : "AbstractCharacterStream::lexical(): node is null.";

		// data check
		int available = m_streamed - m_offset;

		if (m_isChunked)
		{
			// Chunk continuation returns up to m_remaining characters. The node becomes complete
			// only with its last chunk, and only if its header length was not 65535.
			if (available < m_remaining)
			{
				// return the available data
				node.attach(m_buffer, m_offset, m_streamed);

				// compute remaining size
				m_remaining -= available;

				// set offset
				m_offset = m_streamed;
			}
			else
			{
				// return non-chunk data
				node.attach(m_buffer, m_offset, m_offset + m_remaining);

				// set offset
				m_offset += m_remaining;

				// set size and completeness
				m_remaining = 0;

				// complete
				node.m_isChunked = false;

				// check chunk flag
				if (node.m_binaryLength != 65535)
				{
					// complete
					node.m_isComplete = true;
				}
			}
		}
		else
		{
			int size = node.m_length;

			if (available < size)
			{
				// get missing data size
				int missing = size - available;

				// Up to 4096 missing characters are joined with the available ones in a scratch
				// buffer, so the node is returned whole. Larger values are returned in chunks.
				if (missing <= 4096)
				{
					// get a scratch buffer
					UnsyncStringBuffer scratchBuffer = new UnsyncStringBuffer(4096);

					// copy the data into the temp buffer
					scratchBuffer.append(m_array, m_offset, available);

					// set offset
					m_offset = 0;

					// check
					checkBuffer();

					// auto-advance
					if (!streamWrap(missing))
					{
						// rollback
						return false;
					}

					// copy the data into the temp buffer
					scratchBuffer.append(m_array, 0, m_streamed);

					// return the buffered data
					node.attach(scratchBuffer, scratchBuffer.getOffset(), scratchBuffer.getLength());

					// complete the value, and enable continuation on getValue()
					node.m_isComplete = true;
					node.m_isChunked = false;

					// check
					checkBuffer();
					// The stream state is cleared after the scratch copy, so the next read refills
					// the buffer.
					m_streamed = 0;
					clearStreamInfo();
				}
				else
				{
					// return the available data
					node.attach(m_buffer, m_offset, m_offset + available);

					// incomplete
					node.m_isComplete = false;

					// compute remaining size
					m_remaining = missing;

					// chunk enabled
					node.m_isChunked = true;

					// set offset
					m_offset += available;

					// node broken
				}
			}
			else
			{
				// return plain, contiguous data
				node.attach(m_buffer, m_offset, node.m_length + m_offset);

				// enable continuation on getValue()
				node.m_isComplete = node.isPotentiallyComplete();

				// chunk disabled
				node.m_isChunked = false;

				// set offset
				m_offset += size;
			}
		}

		// set chunk/complete semantics
		m_isComplete = node.m_binaryLength != 65535;
		// Records the last node's state for isLastNodeComplete() and nextNodeImpl().
		m_isChunked = node.m_isChunked;

		return true;
	}

	/**
	 * Indiscrete stream access.
	 */
	protected boolean skipTo(NodeIndex nodeIndex) throws TLException
	{
		// mark position
		mark(nodeIndex);

		// When the fill is exhausted, the refill's result is returned without examining the new
		// nodes.
		if (m_offset >= m_streamed)
		{
			// advance the stream
			return advanceStream();
		}

		// read the node index
		m_localIndex.setField(NativeReader.readInt(m_array, m_offset));

		// read the node index
		m_localIndex.read(m_array, m_offset + 2);

		// Each step skips a 16-character header plus its canonical data and UTF data.
		while (m_localIndex.isBefore(nodeIndex))
		{
			// read aux node fields
			char auxIndex = m_array[m_offset + 12];
			m_node.m_dataType = NativeReader.readByteLow(auxIndex);
			m_node.m_nodeType = NativeReader.readByteHigh(auxIndex);

			// set offset
			m_offset += (16 + getCanonicalSize(m_node) + TLXUtils.getUTFDataLength(NativeReader.readUnsignedShort(m_array,
					m_offset + 15)));

			if (m_offset >= m_streamed)
			{
				// advance the stream
				return advanceStream();
			}

			// read the node index
			m_localIndex.setField(NativeReader.readInt(m_array, m_offset));

			// read the node index
			m_localIndex.read(m_array, m_offset + 2);
		}

		return true;
	}

	/**
	 * Invokes 'streamWrap()' in order to cover for the remaining unprocessed 
	 * text in the input buffer.
	 */
	private boolean advanceStream() throws TLException
	{
		// check the spare room in the buffer
		int roomInBuffer = getUnusedBufferSize();

		boolean available;

		// With more than 16 characters free beyond the streamed data, the refill is appended.
		// Otherwise the buffer is rewound to offset 0 and filled from the start.
		if ((roomInBuffer - m_streamed) > (16))
		{
			int available_data;

			if (m_streamed <= 0)
			{
				// check
				checkBuffer();

				// zero available data
				available_data = 0;
			}
			else
			{
				// data already available
				available_data = m_streamed;
			}

			// amend the buffer
			available = streamWrap(roomInBuffer);

			// A failed append keeps the data already in the buffer counted.
			if (!available)
			{
				// restore 'm_streamed'
				m_streamed = available_data;
			}
		}
		else
		{
			// enforce check
			checkBuffer();

			// set offset
			m_offset = 0;

			// amend the buffer
			available = streamWrap(m_buffer.getLength() - m_offset);
		}

		// reset the mark
		m_mark.clear();

		return available;
	}

	/**
	 * Reads a node header. If the last node was not completed (i.e., it
	 * was encoded as a multi-chunk) the next data chunk is encoded instead.
	 */
	protected boolean nextNodeImpl(Node node, boolean bump) throws TLException
	{
		// A value buffered by peekContext() is dropped when bump is set. Otherwise, if the node is
		// after the mark, it is returned from m_stringBuffer, with canonical data first and text
		// after it.
		if (m_isBuffered)
		{
			if (bump)
			{
				// invalidate the last buffer
				invalidateBuffer();
			}
			else
			{
				// consume last buffer
				m_isBuffered = false;

				if (m_mark.isBefore(node.m_index.bump()))
				{
					// get value size
					int dataType = node.m_dataType;
					int size = m_canonicalData.getSize(dataType);

					// interpret the canonical binary data
					m_canonicalData.interpret(dataType, m_stringBuffer.getArray(), m_stringBuffer.getOffset());

					// return the value and next index
					node.m_value = m_stringBuffer.getSubSequence(size, m_stringBuffer.length());
					node.m_length = m_stringBuffer.length() - size;
					// Binary length is twice the char length, e.g. 10 chars give 20.
					node.m_binaryLength = node.m_length << 1;

					return true;
				}
			}
		}

		// When continuing a chunked node, the next chunk is returned in place if bump is not set.
		// With bump, the rest of the chunk is skipped.
		if (m_isChunked && node.m_index.isAfterOrEqual(m_mark))
		{
			// data check
			if (m_offset >= m_streamed)
			{
				// refill the buffer
				if (!advanceStream())
				{
					// rollback
					return false;
				}

				// set offset
				m_streamed += m_offset;
			}

			if (!bump)
			{
				// read next chunk --- DO NOT BUMP OFFSET
				node.m_isChunked = true;
				lexical(node);

				// prolog
				return true;
			}
			else
			{
				// set bump flag and index
				node.m_isChunked = false;

				// patch chunked state
				m_isChunked = false;

				// bump length
				m_offset += m_remaining;
			}
		}

		// Reads headers and skips whole nodes until one is at or after the mark.
		for (;;)
		{
			// data check
			if (m_offset >= m_streamed)
			{
				// refill the buffer
				if (!advanceStream())
				{
					// rollback
					return false;
				}

				// set offset
				m_streamed += m_offset;
			}

			if (m_isHeaderBlocked)
			{
				// read next node header
				headerLocal(node, true);
			}
			else
			{
				// read next node header
				header(node, true);
			}

			// assign the extracted node idenification key
			m_node.m_index.assume(node.m_index);
			m_node.m_nextIndex.assume(node.m_nextIndex);

			// read canonical data
			canonical(node);

			if (!m_mark.isAfter(m_node.m_index))
			{
				// set flag
				break;
			}

			// set offset
			m_offset += node.m_length;

			// try next node
		}

		// check
		if (node.m_length > 0)
		{
			// read lexical data
			lexical(node);
		}
		else
		{
			// set flag
			node.m_isComplete = true;

			// assign the null referance
			node.m_value = CharArrayReference.NULL_REFERENCE;
		}

		// success
		return true;
	}

	/**
	 * Buffers the lexical data of the last node.
	 */
	protected void buffer() throws TLException
	{
		// Must only be called while the last node is incomplete.
		assert !m_isComplete : "AbstractBinaryStream::buffer(): prior node was complete.";

		if (m_stringBuffer == null)
		{
			// create the lazy temp buffer
			m_stringBuffer = new UnsyncStringBuffer(4096);
		}

		// reset the buffer
		m_stringBuffer.clear();

		if (m_isChunked)
		{
			// copy the rest data
			bufferChunk();

			// reset the chunk flag
			m_isChunked = false;
		}

		// Follows the continuation pieces of a multi-chunk value until one is complete, appending
		// each to m_stringBuffer.
		while (!m_isComplete)
		{
			if (m_isChunked)
			{
				// copy the next data
				bufferChunk();
			}

			// buffer next data on demand
			if (m_offset >= m_streamed)
			{
				if (!advanceStream())
				{
					// fail
					return;
				}
			}

			// read node size
			int size = NativeReader.readUnsignedShort(m_array, m_offset + 15);

			// set next offset
			m_offset += 16;

			int available = m_streamed - m_offset;

			if (available < size)
			{
				// chunked data
				m_isChunked = true;

				// append available data to the buffer
				m_stringBuffer.append(m_array, m_offset, available);

				// chunked data
				m_isComplete = size != 65535;

				// compute the missing data size
				m_remaining = size - m_streamed + m_offset;

				// set offset
				m_offset = m_streamed;

				continue;
			}

			// node not broken
			m_isComplete = true;

			// append all data to the buffer
			m_stringBuffer.append(m_array, m_offset, size);

			// set offset
			m_offset += size + (size & 1);
		}

		// set buffer state
		m_isBuffered = true;
	}

	/**
	 * Copies the remainder of the chunk into the buffer.
	 */
	private void bufferChunk() throws TLException
	{
		// copy data
		while (m_remaining > 0)
		{
			// advance stream
			advanceStream();

			// copy data
			if (m_remaining < m_streamed)
			{
				// copy the tail of the text into the temp buffer
				m_stringBuffer.append(m_array, 0, m_remaining);

				// reset offset
				m_offset = m_remaining + (m_remaining & 1);
			}
			else
			{
				// copy the data into the temp buffer
				m_stringBuffer.append(m_array, 0, m_streamed);
			}

			// update the data remaining figure
			m_remaining -= m_streamed;
		}

		m_isChunked = false;
	}

	protected final boolean isLastNodeComplete()
	{
		return (m_isComplete && !m_isChunked);
	}

	/**
	 * Skips the remainder of the last node.
	 */
	public void skipNode(Node node) throws TLException
	{
		// Skips one fill of a chunked value, or one header plus its data, per call. nextContext()
		// repeats it until the last node is complete.
		if (m_isChunked)
		{
			// enforce data scan of non-optional data chunks
			if (!advanceStream())
			{
				// unexpected state -- padding failed
				m_isComplete = true;
				m_isChunked = false;
				node.m_isComplete = true;
				node.m_isChunked = false;
				return;
			}

			if (m_streamed > m_remaining && node.m_binaryLength == 65535)
			{
				// discard stream, read next node header
				m_offset = m_remaining;

				if (m_isHeaderBlocked)
				{
					// read next node header
					headerLocal(node, true);
				}
				else
				{
					// read next node header
					header(node, true);
				}

				// check fill status
				int available = m_streamed - m_offset;

				if (node.m_length > available)
				{
					// update remaining
					m_remaining = node.m_length - available;

					// node broken -- DON'T BUMP OFFSET
				}
				else
				{
					// bump offset
					m_offset += node.m_length;

					// node not broken
					m_remaining = 0;
				}
			}
			else if (m_streamed >= m_remaining)
			{
				// move offset
				m_offset = m_remaining;

				// clear chunk flag
				m_remaining = 0;
			}
			else
			{
				// still cheking chunks
				m_remaining -= m_streamed;
				m_offset = m_streamed;
			}

			// check
			if (m_remaining == 0)
			{
				m_isChunked = false;
				m_isComplete = true;
			}
		}
		else
		{
			// read next node header
			header(node, true);

			// assign the extracted node idenification key
			m_node.m_index.assume(node.m_index);
			m_node.m_nextIndex.assume(node.m_nextIndex);

			// check fill status: the canonical data and the characters of the value
			int size = getCanonicalSize(node) + node.m_length;

			// The node is whole in this fill only when its data ends before m_streamed.
			if ((m_offset + size) < m_streamed)
			{
				// bump offset
				m_offset += size;

				// enable continuation on getValue()
				m_isComplete = node.m_binaryLength != 65535;
			}
			else
			{
				// mark the node as broken and compute remaining size
				m_isChunked = true;

				// estimage extra length fo future reads
				m_remaining = size - m_streamed + m_offset;
				m_offset = m_streamed;
			}
		}
	}

	protected final boolean isBuffered()
	{
		return m_isBuffered;
	}

	protected final void invalidateBuffer()
	{
		m_isBuffered = false;
		// Requires buffer() to have created m_stringBuffer.
		m_stringBuffer.clear();
	}

	public final String toString()
	{
		return m_streamProfile.toString();
	}
}
