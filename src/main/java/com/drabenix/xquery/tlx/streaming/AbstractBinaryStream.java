/*
 * Reads binary nodes from a 4096-byte window that the subclass refills through stream(). Each node
 * is a 32-byte header followed by data padded to an even length. Data that runs past the filled
 * part of the window is tracked as chunked, with m_remaining counting the bytes still to come. A
 * length field of 0xFFFF marks data that continues in further records. nextNode hands out the data
 * piece by piece. nextContext first skips what is left of an unfinished node. peekContext copies
 * an unfinished node into a side buffer, so that the following nextNode returns it in one piece.
 */
package com.drabenix.xquery.tlx.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.ByteArraySequence;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.SequenceProfile;
import com.drabenix.xquery.tlx.TLXQueryEnvironment;

public abstract class AbstractBinaryStream extends AbstractNativeStream 
{
	
	/**
	 * Token deleted from m_result in close().
	 */
	protected long m_token;
	
	protected final byte[] m_bytes = new byte[4096];
	/**
	 * Read position in m_bytes. m_streamed is the count of valid bytes in the window, and
	 * m_remaining is the count of data bytes of the current node still beyond it.
	 */
	protected int m_offset;
	protected int m_streamed;
	protected int m_remaining;
	
	/**
	 * Where streaming resumes. advanceStream clears it for each fresh window.
	 */
	protected final NodeIndex m_mark = new NodeIndex(-1);
	
	private boolean m_isChunked;
	/**
	 * Starts true so the first nextNodeImpl call reads a header rather than data.
	 */
	private boolean m_isComplete = true;
	private boolean m_isBuffered;
	private UnsyncByteBuffer m_byteBuffer;
	
	private boolean m_isHeaderBlocked;
	
	/**
	 * Subtracted from the 0xFFFF length marker, giving 65532 data bytes for such a record.
	 */
	private static final int PADDING = 3;
	
	protected AbstractBinaryStream(SequenceProfile streamProfile) 
	{
		super(streamProfile);
	}
	
	protected AbstractBinaryStream(TLXQueryEnvironment tlxQueryEnvironment) 
	{
		super(tlxQueryEnvironment);
	}

	public void initialize(QueryRuntime runtime, Node node) 
	{
		node.m_nodeType = NodeTypes.BINARY;
		node.m_dataType = DataTypes.NONE;
		node.m_value = null;
		node.m_prefixIndex = 65535;
	}

	public final void mark(NodeIndex index) 
	{
		m_mark.assume(index);
	}
	
	public final boolean nextContext(Node node) throws TLException 
	{
		// A new context must begin at a header, so any unfinished node is skipped window by window
		// until the state is complete and unchunked again.
		while (!isLastNodeComplete()) 
		{
			skipNode(node);
		}
		return nextNodeImpl(node, true);
	}

	public final boolean peekContext(Node node) throws TLException 
	{
		if (!isLastNodeComplete()) 
		{
			// Pulls the rest of the unfinished node into m_byteBuffer, so the offset ends on the
			// next header before it is peeked.
			buffer();
		}
		
		if (m_offset >= m_streamed) 
		{
			m_offset = 0;
			if (!stream()) 
			{
				return false;
			}
		}
		
		if (m_isHeaderBlocked) 
		{
			// Reads the header without advancing, so the following nextContext or nextNode reads
			// the same node again.
			headerLocal(node, false);
		} 
		else 
		{
			headerLocal(node, false);
		}
		return true;
	}
	
	public boolean nextNode(Node node) throws TLException 
	{
		return nextNodeImpl(node, false);
	}
	
	public void reset(Node node) 
	{
		m_mark.assume(node.m_index);
	}
	
	public void refresh() 
	{
		// Restarts from the data model's first node. Zeroing offset and streamed forces the next
		// read to stream a new window.
		m_mark.assume(m_dataModel.getFirstNodeIndex());
		m_offset = 0;
		m_streamed = 0;
	}

	public void close() 
	{
		try 
		{
			m_result.delete(m_token);
		} 
		catch (TLException e) 
		{
			assert false : e.getMessage();
		}
	}
	
	public final void blockHeaderOptimizations() 
	{
		m_isHeaderBlocked = true;
	}

	//---------------------------------------------------------------
	
	private boolean advanceStream() throws TLException 
	{
		boolean result = stream();
		m_offset = 0;
		m_mark.clear();
		return result;
	}
	
	protected abstract boolean stream() throws TLException;
	
	/**
	 * Header layout: field number at 0, index at 4, next field at 12, next index at 16, unsigned
	 * depth at 28 and unsigned data length at 30.
	 */
	protected void header(Node node, boolean advance) throws TLException 
	{
		node.m_index.setField(NativeReader.readInt(m_bytes, m_offset));
		node.m_index.read(m_bytes, m_offset + 4);
		node.m_nextIndex.setField(NativeReader.readInt(m_bytes, m_offset + 12));
		node.m_nextIndex.read(m_bytes, m_offset + 16);
		
		node.m_nodeType = NodeTypes.BINARY;
		node.m_depth = NativeReader.readUnsignedShort(m_bytes, m_offset + 28);
		
		node.m_name = m_tlxQueryEnvironment.getFieldName(node.getFieldNumber());
		
		node.m_binaryLength = NativeReader.readUnsignedShort(m_bytes, m_offset + 30);

		if (advance) 
		{
			m_offset += 32;    // Header.
		}
	}
	
	private void headerLocal(Node node, boolean advance) throws TLException 
	{
		node.m_index.setField(NativeReader.readInt(m_bytes, m_offset));
		node.m_index.read(m_bytes, m_offset + 4);
		node.m_nextIndex.setField(NativeReader.readInt(m_bytes, m_offset + 12));
		node.m_nextIndex.read(m_bytes, m_offset + 16);
		
		node.m_nodeType = NodeTypes.BINARY;
		node.m_depth = NativeReader.readUnsignedShort(m_bytes, m_offset + 28);
		
		node.m_name = m_tlxQueryEnvironment.getFieldName(node.getFieldNumber());
		
		node.m_binaryLength = NativeReader.readUnsignedShort(m_bytes, m_offset + 30);
		
		if (advance) 
		{
			m_offset += 32;    // Header.
		}
	}
	
	protected boolean lexical(Node node) throws TLException 
	{
		assert node != null : "AbstractCharacterStream::lexical(): node is null.";
		
		// Bytes of the current window not yet consumed.
		int contiguous = m_streamed - m_offset;
		if (m_isChunked) 
		{
			// Continuation of a split node. For example, remaining 5000 with contiguous 1000
			// returns 1000 bytes, leaves remaining at 4000 and moves the offset to the window's
			// end.
			if (contiguous < m_remaining) 
			{
				node.m_binaryValue = new ByteArraySequence(m_bytes, m_offset, m_streamed - m_offset);
				m_remaining -= m_streamed - m_offset;
				m_offset = m_streamed;
			} 
			else 
			{
				node.m_binaryValue = new ByteArraySequence(m_bytes, m_offset, m_remaining);
				m_offset += m_remaining;
				m_remaining = 0;
				
				/*
				 * If the length was given at header time, set
				 * the node as complete.
				 */
				if (node.m_binaryLength != 0xFFFF) 
				{
					node.m_isComplete = true;
					node.m_isChunked = false;
				}
			}
		} 
		else 
		{
			// With the 0xFFFF marker, this part of the data holds 65532 bytes.
			int length = (node.m_binaryLength == 0xFFFF) ? 
							node.m_binaryLength - PADDING : 
							node.m_binaryLength;
							
			// Data runs past the window. For example, length 100 with 40 contiguous returns 40
			// bytes, marks the node chunked and leaves m_remaining at 60.
			if (contiguous < length) 
			{
				node.m_binaryValue = new ByteArraySequence(m_bytes, m_offset, contiguous);
				node.m_isComplete = false;
				m_remaining = length - contiguous;
				node.m_isChunked = true;
				m_offset += contiguous;
			} 
			else 
			{
				node.m_binaryValue = new ByteArraySequence(m_bytes, m_offset, length);
				
				/*
				 * If binary length is given at header time, set
				 * the node as complete.
				 */
				node.m_isComplete = node.isPotentiallyComplete();
				node.m_isChunked = false;
				m_offset += length;
			}
		}
		
		/*
		 * If binary length is not given at header time, set
		 * global state as incomplete.
		 */
		m_isComplete = node.m_binaryLength != 0xFFFF && node.m_isComplete;

		m_isChunked = node.m_isChunked;
		
		return true;
	}
	
	/**
	 * Collects the rest of the current node, plus any continuation records, into m_byteBuffer
	 * until a record with a known length ends. If the source runs dry first, it returns without
	 * marking the buffer ready.
	 */
	protected void buffer() throws TLException 
	{
		assert !m_isComplete : "AbstractBinaryStream::buffer(): prior node was complete.";
		
		if (m_byteBuffer == null) 
		{
			m_byteBuffer = new UnsyncByteBuffer(m_bytes.length);
		}
		
		m_byteBuffer.clear();
		
		if (m_isChunked) 
		{
			bufferChunk();
			m_isChunked = false;
		}
		
		while (!m_isComplete) 
		{
			if (m_isChunked) 
			{
				bufferChunk();
			}
			
			if (m_offset >= m_streamed) 
			{
				if (!stream()) 
				{
					return;
				}
			}
			
			// Each continuation record starts with its own 32-byte header, of which only the
			// length at offset 30 is used.
			int length = NativeReader.readUnsignedShort(m_bytes, m_offset + 30);
			m_offset += 32;
			
			if (m_streamed - m_offset < length) 
			{
				m_isChunked = true;
				m_byteBuffer.append(m_bytes, m_offset, m_streamed - m_offset);
				// A split record whose length is the 0xFFFF marker keeps the loop going.
				m_isComplete = length != 0xFFFF;
				m_remaining = length - m_streamed + m_offset;
				m_offset = m_streamed;
			} 
			else 
			{
				m_isComplete = true;
				m_byteBuffer.append(m_bytes, m_offset, length);
				// Data is padded to an even length, so length 7 advances the offset by 8.
				m_offset += length + (length & 1);
			}
		}
		
		m_isBuffered = true;
	}
	
	/**
	 * Copies the remaining data bytes from successive windows, each read from position 0. When the
	 * data ends inside a window, the offset moves past it, including the padding byte.
	 */
	private void bufferChunk() throws TLException 
	{
		while (m_remaining > 0) 
		{
			stream();
			if (m_remaining < m_streamed) 
			{
				m_byteBuffer.append(m_bytes, 0, m_remaining);
				m_offset = m_remaining + (m_remaining & 1);
			} 
			else 
			{
				m_byteBuffer.append(m_bytes, 0, m_streamed);
			}
			m_remaining -= m_streamed;
		}
		m_isChunked = false;
	}
	
	protected final boolean isLastNodeComplete() 
	{
		return m_isComplete && !m_isChunked;
	}
	
	public void skipNode(Node node) throws TLException 
	{
		if (m_isChunked) 
		{
			// The rest of a chunked node is dropped by clearing the mark and streaming the next
			// window. When no window follows, the state is forced to complete so the nextContext
			// loop ends.
			mark(NodeIndex.EMPTY);
			if (!stream()) 
			{
				m_isChunked = false;
				m_isComplete = true;
				node.m_isChunked = false;
				node.m_isComplete = true;
			}
		} 
		else 
		{
			if (m_isHeaderBlocked) 
			{
				headerLocal(node, true);
			} 
			else 
			{
				header(node, true);
			}
			
			int length = node.m_binaryLength;
			// The data and its padding lie wholly inside the window. Otherwise the node turns
			// chunked, with the overflow kept in m_remaining.
			if (m_offset + length < m_streamed) 
			{
				m_offset += length + (length & 1);
				m_isComplete = node.m_binaryLength != 0xFFFF;
			} 
			else 
			{
				m_isChunked = true;
				m_remaining = length - m_streamed + m_offset;
				m_offset = m_streamed;
			}
		}
	}
	
	protected final boolean isBuffered() 
	{
		return m_isBuffered;
	}
	
	protected final ByteArrayReference getBuffered() 
	{
		return m_byteBuffer;
	}
	
	protected final void invalidateBuffer() 
	{
		m_isBuffered = false;
		m_byteBuffer.clear();
	}
	
	/*
	 * A non-contextual call returns a previously buffered node;
	 * a contextual call discards the buffer.
	 */
	private boolean nextNodeImpl(Node node, boolean contextual) 
	throws TLException 
	{
		if (m_isBuffered) 
		{
			if (!contextual) 
			{
				// A buffered node is returned whole: it takes its next index from the data model
				// and its length from the buffer.
				m_dataModel.setNextIndex(node, node.m_index);
				node.m_binaryValue = m_byteBuffer;
				node.m_binaryLength = m_byteBuffer.getLength();
				m_isBuffered = false;
				return true;
			} 
			else 
			{
				invalidateBuffer();
			}
		}
		
		if (m_offset >= m_streamed) 
		{
			if (!advanceStream()) 
			{
				return false;
			}
		}
		
		if (m_isChunked) 
		{
			lexical(node);
			// After a split record with the 0xFFFF marker ends, if a full header follows in the
			// window, it is read as the next part of the same node.
			if (m_remaining == 0 && 
					node.m_binaryLength == 0xFFFF && 
					m_streamed - m_offset >= 32) 
			{
				if (m_isHeaderBlocked) 
				{
					headerLocal(node, true);
				} 
				else 
				{
					header(node, true);
				}
				node.m_isChunked = true;
				m_remaining = (node.m_binaryLength == 0xFFFF) ? 
								node.m_binaryLength - PADDING : 
								node.m_binaryLength;
			}
		} 
		else 
		{
			// A header is read only after the previous node finished.
			if (m_isComplete || m_isChunked) 
			{
				if (m_isHeaderBlocked) 
				{
					headerLocal(node, true);
				} 
				else 
				{
					header(node, true);
				}
			}
			lexical(node);
		}
		
		return true;
	}
}
