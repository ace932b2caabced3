package com.drabenix.server.replication.redo.io;

import com.drabenix.error.TLException;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.DocumentRedoHeader;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.jni.NativeShort;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractNodeOutputSequence;
import com.drabenix.xml.io.Marshalling;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.NullPropertyAccessor;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.nodes.AttributeMetaNode;
import com.drabenix.xml.parser.nodes.BinaryMetaNode;
import com.drabenix.xml.parser.nodes.CDataMetaNode;
import com.drabenix.xml.parser.nodes.CommentMetaNode;
import com.drabenix.xml.parser.nodes.DocTypeDeclarationMetaNode;
import com.drabenix.xml.parser.nodes.ElementMetaNode;
import com.drabenix.xml.parser.nodes.ProcessingInstructionMetaNode;
import com.drabenix.xml.parser.nodes.TextMetaNode;
import com.drabenix.xml.parser.nodes.WhiteSpaceMetaNode;
import com.drabenix.xml.parser.nodes.XMLDeclarationMetaNode;
import com.drabenix.xml.types.TypedValue;

import java.io.IOException;

/**
 * A NodeOutputSequence that interposes so we can write to the doc redo log.
 */
public class DocumentRedoLogWriterOutputSequence
	extends AbstractNodeOutputSequence
{
	/**
	 * Set the first time any callback or setComplete runs, so the protocol header goes into the
	 * log exactly once and ahead of every node record.
	 */
	private boolean m_isHeaderWritten;
	private boolean m_isDefiniteMark;
	private final DocumentRedoHeader m_documentEntryHeader;
	private NodeOutputSequence m_delegatedSequence;
	private TransactionalRedoLogEntry m_redoLogEntry;

	/**
	 * Largest length a short can carry with its top bit clear (32767). Longer values are split
	 * into chunks whose type short has the 0x8000 bit set. For example, a 70000 char text is
	 * written as 32767 + 32767 + 4466.
	 */
	protected static final int MAX_ADDRESSABLE_SIZE = 0x7FFF;    //0111 1111 1111 1111

	private static final byte[] zeroBytes = {0, 0};
	/**
	 * A 0xFFFF length short marks a null string.
	 */
	private static final byte[] negativeOneBytes = {(byte)0xFF, (byte)0xFF};
	/**
	 * Reused for two-byte UTF-8 sequences in writeString; writeShort replaces it with a new array
	 * on every call.
	 */
	private byte[] tempTwoBytes = new byte[NativeShort.LENGTH_IN_BYTES];
	private byte[] tempThreeBytes = new byte[3];

	/**
	 * Accumulates short values so that they can be written to the log
	 * in a single call.
	 */
	private byte[] tempElementShortByteArray = new byte[8];
	/**
	 * Number of bytes filled in tempElementShortByteArray. It must go back to 0 after every flush,
	 * because the array holds only four shorts and a fifth accumulated short would overrun it.
	 */
	private int tempByteArrayCounter = 0;


	/**
	 * Hook up ourselves to the passed in node output sequence (delegated) such
	 * that we receive callbacks and write them to the redo log.
	 *
	 * @param delegatedSequence the sequence responsible for writing xml contents
	 * @param file the file whose internal entry id is recorded in the entry header
	 */
	public DocumentRedoLogWriterOutputSequence(NodeOutputSequence delegatedSequence, DataSourceFile file, byte flag) throws TLException
	{
		m_delegatedSequence = delegatedSequence;
		m_isDefiniteMark = false;

		RedoLogManager.getInstance();
		m_redoLogEntry = RedoLogManager.getTransactionalRedoLogEntry();
		// The entry header is registered before any bytes are written; every later write adds its
		// byte count to it through addLength.
		m_documentEntryHeader = new DocumentRedoHeader(RedoConstants.DOCUMENT_LEVEL, flag);
		m_documentEntryHeader.setInternalEntryId(file.getInternalEntryId().toBytes());
		m_redoLogEntry.addEntryHeader(m_documentEntryHeader);
	}


	/**
	 * Forwards the notification to the delegated sequence.
	 *
	 * @see com.drabenix.xml.io.NodeOutputSequence#notify(com.drabenix.util.log.Priority, com.drabenix.error.TLException)
	 */
	public void notify(Priority priority, TLException e) throws TLException
	{
		m_delegatedSequence.notify(priority, e);
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#getNameTable()
	 */
	public final QNameTable getNameTable()
	{
		return m_delegatedSequence.getNameTable();
	}

	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocument(CharArrayReference)
	 */
	public void storeDocument(CharArrayReference name) throws TLException
	{
		storeDocument(name, NullPropertyAccessor.getInstance());
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocument(CharArrayReference, PropertyAccessor)
	 */
	public void storeDocument(CharArrayReference name, PropertyAccessor propertyAccessor) throws TLException
	{
		// The delegate stores the node first, so a node it rejects with an exception is never
		// logged.
		m_delegatedSequence.storeDocument(name, propertyAccessor);

		try
		{
			// writeHeader() writes the same bytes as writeHeader(null): a 0xFFFF short where the
			// encoding would go.
			if (!m_isHeaderWritten) writeHeader();
			// Only a document start sets a definite mark. Root-level binary, comment, element and
			// PI nodes leave it in place, while other root-level nodes clear it.
			mark(true);
			writeShort(9);
			writeString(name);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeNamespace(AttributeMetaNode)
	 */
	public void storeNamespace(AttributeMetaNode namespace) throws TLException
	{
		m_delegatedSequence.storeNamespace(namespace);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			if (namespace.getDepth() == 0)
			{
				mark(false);
			}

			// Type 0xd, with 0x8000 flagging an incomplete node; the node types below use the same
			// pattern with their own type values.
			writeShort(0xd |
				(namespace.isComplete() ? 0 : 32768));
			// The local name is logged only for a prefixed declaration; an unprefixed one logs a
			// null string.
			writeString((namespace.getPrefix() != null) ?
				namespace.getQName().getLocalName() : null);
			writeString(namespace.getValue());
			writeShort(namespace.getDepth());
			writeBytes(zeroBytes, 0, NativeShort.LENGTH_IN_BYTES);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeAttribute(AttributeMetaNode)
	 */
	public void storeAttribute(AttributeMetaNode attribute) throws TLException
	{
		m_delegatedSequence.storeAttribute(attribute);

		try
		{
			QName qName = attribute.getQName();

			if (!m_isHeaderWritten)
			{
				writeHeader();
			}

			if (attribute.getDepth() == 0)
			{
				mark(false);
			}

			char[] arr = attribute.getValue().getArray();
			int offset = attribute.getValue().getOffset();
			int remL = attribute.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// Each full chunk uses type 32770 (2 | 0x8000) and repeats the name, prefix and
				// id, so every chunk carries the same identifying fields.
				writeName(qName);
				writeShort(32770);
				writeString(attribute.getPrefix());
				writeShort(qName != null ? qName.getUniqueId() : 0 );
				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				writeShort(attribute.getDepth());

				//two reserved zero shorts
				writeAccumulatedZeroByteShort();
				writeAccumulatedZeroByteShort();

				//write the accumulated shorts in one block
				m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
				tempByteArrayCounter = 0;  //reset

				//Add the number of bytes the block above added to m_documentEntryHeader
				m_documentEntryHeader.addLength(4);

				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeName(qName);
			writeShort(2 |
				(attribute.isComplete() ? 0 : 32768));
			writeString(attribute.getPrefix());
			writeShort(qName != null ? qName.getUniqueId() : 0 );
			writeString(arr, offset, remL);

			// Depth plus two zero shorts fill six bytes of the accumulator, flushed in one write
			// below.
			writeAccumulatedShort(attribute.getDepth());

			writeAccumulatedZeroByteShort();
			writeAccumulatedZeroByteShort();

			m_redoLogEntry.write(tempElementShortByteArray, 0, 6);
			tempByteArrayCounter = 0;

			m_documentEntryHeader.addLength(6);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeBinary(BinaryMetaNode)
	 */
	public void storeBinary(BinaryMetaNode node) throws TLException
	{
		m_delegatedSequence.storeBinary(node);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			if (node.getDepth() == 0 &&
			    !m_isDefiniteMark)
			{
				mark(false);
			}

			int offset = node.getOffset();
			int remL = node.getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 32786 is 0x12 | 0x8000. Binary content is written as raw bytes, not as a UTF-8
				// string.
				writeShort(32786);
				writeString(node.getContentType());

				writeAccumulatedShort(node.getDepth());
				// The chunk length is its own short after the depth, and the bytes follow with no
				// length prefix of their own.
				writeAccumulatedShort(MAX_ADDRESSABLE_SIZE);

				m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
				//Add the number of bytes the block above added to m_documentEntryHeader
				m_documentEntryHeader.addLength(4);
				tempByteArrayCounter = 0;

				writeBytes(node.getValue(), offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeShort(0x12 |
				       (node.isComplete() ? 0 : 32768));
			writeString(node.getContentType());

			writeAccumulatedShort(node.getDepth());
			writeAccumulatedShort(remL);

			m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
			//Add the number of bytes the block above added to m_documentEntryHeader
			m_documentEntryHeader.addLength(4);

			tempByteArrayCounter = 0;
			writeBytes(node.getValue(), offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeCData(CDataMetaNode)
	 */
	public void storeCData(CDataMetaNode cdata) throws TLException
	{
		m_delegatedSequence.storeCData(cdata);
		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			if (cdata.getDepth() == 0)
			{
				mark(false);
			}

			char[] arr = cdata.getValue().getArray();
			int offset = cdata.getValue().getOffset();
			int remL = cdata.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
 				// 32772 is 4 | 0x8000, a non-final chunk.
 				writeShort(32772);
				writeShort(cdata.getDepth());
				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeShort(4 |
				(cdata.isComplete() ? 0 : 32768));

			writeShort(cdata.getDepth());
			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeComment(CommentMetaNode)
	 */
	public void storeComment(CommentMetaNode comment) throws TLException
	{
		m_delegatedSequence.storeComment(comment);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			if (comment.getDepth() == 0 &&
			    !m_isDefiniteMark)
			{
				mark(false);
			}

			char[] arr = comment.getValue().getArray();
			int offset = comment.getValue().getOffset();
			int remL = comment.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 32776 is 8 | 0x8000, a non-final chunk.
				writeShort(32776);
				writeShort(comment.getDepth());
				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeShort(8 |
			           (comment.isComplete() ? 0 : 32768));

			writeShort(comment.getDepth());
			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeElement(ElementMetaNode)
	 */
	public void storeElement(ElementMetaNode element) throws TLException
	{
		m_delegatedSequence.storeElement(element);
		try
		{
			QName qname = element.getQName();

			if (!m_isHeaderWritten)
			{
				writeHeader();
			}

			if (element.getDepth() == 0 &&
			    !m_isDefiniteMark)
			{
				mark(false);
			}
			writeName(qname);
			// For elements the 0x8000 bit flags a nil element, not an incomplete one.
			writeAccumulatedShort(1 |
				(element.isNill() ? 32768 : 0));

			writeAccumulatedShort(element.getDepth());
			writeAccumulatedShort(qname != null ? qname.getUniqueId() : 0 );
			// Four shorts fill the eight-byte accumulator exactly. It is flushed before the
			// prefix, because writeString writes straight to the entry and the shorts must precede
			// it.
			writeAccumulatedShort(0);

			m_redoLogEntry.write(tempElementShortByteArray, 0, 8);
			tempByteArrayCounter = 0;

			m_documentEntryHeader.addLength(8);
			writeString(element.getPrefix());

		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storePI(ProcessingInstructionMetaNode)
	 */
	public void storePI(ProcessingInstructionMetaNode pi) throws TLException
	{
		m_delegatedSequence.storePI(pi);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			if (pi.getDepth() == 0 &&
			    !m_isDefiniteMark)
			{
				mark(false);
			}

			char[] arr = pi.getValue().getArray();
			int offset = pi.getValue().getOffset();
			int remL = pi.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 32775 is 7 | 0x8000; target and whitespace are repeated in every chunk.
				writeShort(32775);

				writeShort(pi.getDepth());
				writeString(pi.getTarget());
				writeString(pi.getWhiteSpace());

				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeShort(7 | (pi.isComplete() ? 0 : 32768));

			writeShort(pi.getDepth());
			writeString(pi.getTarget());
			writeString(pi.getWhiteSpace());

			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeText(TextMetaNode)
	 */
	public void storeText(TextMetaNode text) throws TLException
	{
		m_delegatedSequence.storeText(text);

		try
		{
			if (!m_isHeaderWritten)
			{
				writeHeader(null);
			}

			if (text.getDepth() == 0)
			{
				mark(false);
			}

			char[] arr = text.getValue().getArray();
			int offset = text.getValue().getOffset();
			int remL = text.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 32771 is 3 | 0x8000. The shorts are flushed before writeString, which writes
				// straight to the entry; flushing later would put them after the characters.
				writeAccumulatedShort(32771);

				writeAccumulatedShort(text.getDepth());

				m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
				//Add the number of bytes the write above
				m_documentEntryHeader.addLength(4);

				tempByteArrayCounter = 0;
				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);

				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeAccumulatedShort(3 |
				(text.isComplete() ? 0 : 32768));

			writeAccumulatedShort(text.getDepth());

			m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
			//Add the number of bytes the write above
			m_documentEntryHeader.addLength(4);
			tempByteArrayCounter = 0;
			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeWhiteSpace(WhiteSpaceMetaNode)
	 */
	public void storeWhiteSpace(WhiteSpaceMetaNode whiteSpace) throws TLException
	{
		m_delegatedSequence.storeWhiteSpace(whiteSpace);

		try
		{
			// Whitespace never changes the mark, even at depth 0.
			if (!m_isHeaderWritten) writeHeader(null);

			char[] arr = whiteSpace.getValue().getArray();
			int offset = whiteSpace.getValue().getOffset();
			int remL = whiteSpace.getValue().getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 65532 is 0x7ffc | 0x8000.
				writeShort(65532);

				writeShort(whiteSpace.getDepth());

				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			writeShort(0x7ffc |
				(whiteSpace.isComplete() ? 0 : 32768));

			writeShort(whiteSpace.getDepth());
			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeXMLDeclaration(XMLDeclarationMetaNode)
	 */
	public void storeXMLDeclaration(XMLDeclarationMetaNode declaration) throws TLException
	{
		m_delegatedSequence.storeXMLDeclaration(declaration);

		try
		{
			// When the declaration is the first node, its encoding goes into the header and is
			// logged again inside the declaration record.
			if (!m_isHeaderWritten) writeHeader(declaration.getEncodingData());

			writeShort(0);

			writeString(declaration.getVersionData());
			writeString(declaration.getEncodingData());
			writeString(declaration.getStandAloneData());
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeDocTypeDeclaration(DocTypeDeclarationMetaNode)
	 */
	public void storeDocTypeDeclaration(DocTypeDeclarationMetaNode docType) throws TLException
	{
		m_delegatedSequence.storeDocTypeDeclaration(docType);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			writeShort(0xa |
				(docType.isComplete() ? 0 : 32768));

			writeString(docType.getName());
			writeString(docType.getExternalId());
			writeString(docType.getMarkup());
			writeBytes(zeroBytes, 0, NativeShort.LENGTH_IN_BYTES);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#storeTypedValue(TypedValue)
	 */
	public void storeTypedValue(TypedValue value) throws TLException
	{
		m_delegatedSequence.storeTypedValue(value);

		try
		{
			if (!m_isHeaderWritten) writeHeader(null);

			/*this case is different from the others, because the typed value will always
			  be added at the record root*/
			mark(false);

			char[] arr = value.getArray();
			int offset = value.getOffset();
			int remL = value.getLength();

			while (remL > MAX_ADDRESSABLE_SIZE)
			{
				// 32784 is 16 | 0x8000, a non-final chunk.
				writeShort(32784);

				writeShort(value.getTypeId());

				writeString(arr, offset, MAX_ADDRESSABLE_SIZE);
				offset += MAX_ADDRESSABLE_SIZE;
				remL -= MAX_ADDRESSABLE_SIZE;
			}

			// The final type 16 never carries the 0x8000 bit.
			writeShort(16);

			writeShort(value.getTypeId());
			writeString(arr, offset, remL);
		}
		catch (IOException e)
		{
			throw new ApplicationException(e.getMessage(), e);
		}
	}


	/**
	 * @see com.drabenix.xml.io.NodeOutputSequence#setComplete()
	 */
	public void setComplete() throws TLException
	{
		try
		{
			m_delegatedSequence.setComplete();
		}
		finally
		{
			// Runs even if the delegate throws, so the entry always gets a header and is
			// completed. An IOException here replaces any exception from the delegate and skips
			// m_redoLogEntry.setComplete.
			if (!m_isHeaderWritten)
			{
				try
				{
					writeHeader(null);
				}
				catch (IOException e)
				{
					throw new ApplicationException(e.getMessage(), e);
				}
			}

			m_redoLogEntry.setComplete();
		}
	}


	// ### Protected Methods ##################################################
	/**
	 * Records whether the current mark is definite.
	 */
	protected final void mark(boolean definite)
	{
		m_isDefiniteMark = definite;
	}


	/**
	 * Write the specified qname to the log; nothing is written for a null
	 * qname.
	 *
	 * @param qname the qname instance to write to the log
	 * @throws IOException when a problem occurs writing
	 */
	protected void writeName(QName qname) throws IOException
	{
		if (qname != null)
		{
			// 32765 (0x7FFD) introduces a name definition. A null qname writes nothing here, and
			// callers then log unique id 0.
			writeAccumulatedShort(32765);

			writeAccumulatedShort(qname.getUniqueId());
			m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
			tempByteArrayCounter = 0;
			m_documentEntryHeader.addLength(4);

			writeString(qname.getNamespaceURI());
			writeString(qname.getLocalName());
		}
	}


	/**
	 * Appends the short passed as two bytes to tempElementShortByteArray.
	 */
	protected final void writeAccumulatedShort(int value)
	{
		// Big-endian, low 16 bits only: 32765 becomes 0x7F 0xFD, and 32768 becomes 0x80 0x00.
		tempElementShortByteArray[tempByteArrayCounter++] = (byte)((value & 0xFFFF) >> 8);
		tempElementShortByteArray[tempByteArrayCounter++] = (byte)(value & 0xFF);
	}

	/**
	 * Writes a two byte Zero array (which equates to a short value)
	 */
	protected final void writeAccumulatedZeroByteShort()
	{
		tempElementShortByteArray[tempByteArrayCounter++] = 0;
		tempElementShortByteArray[tempByteArrayCounter++] = 0;
	}


	/**
	 * Writes the short passed to the log as two bytes.
	 */
	protected final void writeShort(int value) throws IOException
	{
		tempTwoBytes = new byte[NativeShort.LENGTH_IN_BYTES];
		tempTwoBytes[0] = (byte)((value & 0xFFFF) >> 8);
		tempTwoBytes[1] = (byte)(value & 0xFF);
		m_redoLogEntry.write(tempTwoBytes, 0, NativeShort.LENGTH_IN_BYTES);
		m_documentEntryHeader.addLength(NativeShort.LENGTH_IN_BYTES);
	}


	/**
	 * Write the specified string to the log, storing a negative one short
	 * if the specified string is null
	 *
	 * @param value the string to be written to the log
	 * @throws IOException when a problem occurs writing
	 */
	protected final void writeString(CharArrayReference value) throws IOException
	{
		if (value != null)
		{
			writeString(value.getArray(), value.getOffset(), value.getLength());
		}
		else
		{
			writeBytes(negativeOneBytes, 0, NativeShort.LENGTH_IN_BYTES);
		}
	}


	/**
	 * Write the specified char array region to the log as a short (number of
	 * characters) followed by the UTF8 encoded characters.
	 *
	 * @param value the char[] to write
	 * @param offset the offset into the char[] to start writing
	 * @param length the number of characters in the char[] to write
	 * @throws IOException when a problem occurs writing
	 */
	protected final void writeString(char[] value, int offset, int length) throws IOException
	{
		// The length short counts chars, not bytes. Callers split longer regions into chunks of at
		// most MAX_ADDRESSABLE_SIZE; the assert runs only with assertions enabled.
		assert length <= MAX_ADDRESSABLE_SIZE : "DocumentRedoLogWriterOutputSequence::writeString(): length too large.";
		writeShort(length);

		for (int c = 0; c < length; c++)
		{
			char charAt = value[c + offset];

			// Each char is encoded on its own into 1 to 3 bytes: 'é' (0xE9) gives C3 A9, '€'
			// (0x20AC) gives E2 82 AC, and a surrogate pair becomes two three-byte sequences.
			if ((charAt & 0xFF80) == 0)
			{
				m_redoLogEntry.write((byte)charAt);
				m_documentEntryHeader.addLength(1);
			}
			else if ((charAt & 0xF800) == 0)
			{
				tempTwoBytes[0] = (byte)(0xc0 | (charAt >> 6));
				tempTwoBytes[1] = (byte)(0x80 | (charAt & 0x3f));

				m_redoLogEntry.write(tempTwoBytes, 0, tempTwoBytes.length);
				m_documentEntryHeader.addLength(tempTwoBytes.length);
			}
			else
			{
				tempThreeBytes[0] = (byte)(0xe0 | (charAt >> 12));
				tempThreeBytes[1] = (byte)(0x80 | (charAt >> 6 & 0x3f));
				tempThreeBytes[2] = (byte)(0x80 | (charAt & 0x3f));

				m_redoLogEntry.write(tempThreeBytes, 0, tempThreeBytes.length);
				m_documentEntryHeader.addLength(tempThreeBytes.length);
			}
		}
	}


	/**
	 *  Write the array region out to the redo log entry
	 */
	protected void writeBytes(byte[] bytes, int offset, int length) throws IOException
	{
		assert length <= MAX_ADDRESSABLE_SIZE : "DocumentRedoLogWriterOutputSequence::writeString(): length too large.";
		m_redoLogEntry.write(bytes, offset, length);
		m_documentEntryHeader.addLength(length);
	}


	/**
	 * Writes the file header; protocol header, version, a zero short,
	 * followed by a negative one short.
	 */
	protected void writeHeader() throws IOException
	{
		// Set first, so a write that fails partway is not retried by later callbacks.
		m_isHeaderWritten = true;
		writeBytes(Marshalling.PROTOCOL_HEADER, 0, Marshalling.PROTOCOL_HEADER.length);
		// Version short 1 and a zero short, flushed as one four-byte write.
		writeAccumulatedShort(1);
		writeAccumulatedZeroByteShort();
		m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
		tempByteArrayCounter = 0;
		//added the number of bytes the block above added to m_documentEntryHeader
		m_documentEntryHeader.addLength(4);
		writeBytes(negativeOneBytes, 0, NativeShort.LENGTH_IN_BYTES);
	}

	/**
	 * Writes the file header; protocol header, version, a zero short,
	 * followed by the optional encoding (negative one short when null).
	 */
	protected void writeHeader(CharArrayReference encoding) throws IOException
	{
		m_isHeaderWritten = true;
		writeBytes(Marshalling.PROTOCOL_HEADER, 0, Marshalling.PROTOCOL_HEADER.length);
		writeAccumulatedShort(1);
		writeAccumulatedZeroByteShort();
		m_redoLogEntry.write(tempElementShortByteArray, 0, 4);
		tempByteArrayCounter = 0;
		//added the number of bytes the block above added to m_documentEntryHeader
		m_documentEntryHeader.addLength(4);
		writeString(encoding);
	}
}
