/*
 * Copies a processing instruction into the content buffer, target and optional whitespace first
 * and then the value, storing each full buffer to disk as a non-final entry and a last entry once
 * the wrapped node reports itself complete. initialize must run before writeNode; setNextChunk
 * hands over later chunks of the same instruction, so only the first chunk writes the target.
 */
package com.drabenix.server.dsa.tlx.writernodes;

import com.drabenix.server.dsa.tlx.NodeWriteContext;
import com.drabenix.xml.io.StoreException;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;

public class ProcessingInstructionWriterNode extends WriterNode
{
	private ProcessingInstructionMetaNode m_wrappedNode;
	private int m_fieldNumber;
	private boolean m_firstChunk;

	public ProcessingInstructionWriterNode(NodeWriteContext writeContext)
	{
		super(writeContext);
	}

	public void initialize(ProcessingInstructionMetaNode assign, int fieldNumber)
	{
		m_wrappedNode = assign;
		m_fieldNumber = fieldNumber;
		m_firstChunk = true;
		setIsComplete(false);
	}

	public void setNextChunk(ProcessingInstructionMetaNode assign)
	{
		assert (m_wrappedNode.isComplete() == false);

		m_wrappedNode = assign;
		m_firstChunk = false;
	}

	/** write out the target and text to the content buffer */

	@Override
	public void writeNode() throws StoreException
	{
		if (m_firstChunk)
			writeProcessingInstructionTarget();
	
		int offset = m_wrappedNode.getValue().getOffset();
		int length = m_wrappedNode.getValue().getLength();

		int nCharsWritten = writeToContentBuffer(m_wrappedNode.getValue(), offset, length);

		// Each pass stores the full buffer as a non-final entry, empties it and resumes at offset
		// plus the characters already written, so a value longer than the buffer spans several
		// entries.
		while (isContentBufferFull())
		{
			storeEntry(false);
			clearContentBuffer();
			nCharsWritten += writeToContentBuffer(m_wrappedNode.getValue(), offset + nCharsWritten, length
					- nCharsWritten);
		}

		// While the node is incomplete, the tail stays buffered and the next chunk appends after
		// it.
		if (m_wrappedNode.isComplete())
		{
			storeEntry(true);

			clearContentBuffer();
			
			setIsComplete(true);
		}
	}

	private void storeEntry(boolean isLastChunk) throws StoreException
	{
		// field 3 holds junk entries; 7 is the processing instruction value type
		if (m_fieldNumber == 3)
			storeJunkEntryToDisk(7, 0, m_wrappedNode.getDepth(), 
				getDataLength(), 0);				
		else
			storeUserEntryToDisk(m_fieldNumber, 7, 0, m_wrappedNode.getDepth(), 
				getDataLength(), null, 0, isLastChunk);
	}
	
	private void writeProcessingInstructionTarget()
	{
		writeToContentBuffer(m_wrappedNode.getTarget(), m_wrappedNode.getTarget().getOffset(), m_wrappedNode.getTarget().getLength());
		
		// With null whitespace the value follows the target directly.
		if (m_wrappedNode.getWhiteSpace() != null)
			writeToContentBuffer(m_wrappedNode.getWhiteSpace(), m_wrappedNode.getWhiteSpace().getOffset(), m_wrappedNode.getWhiteSpace().getLength());		
	}

}
