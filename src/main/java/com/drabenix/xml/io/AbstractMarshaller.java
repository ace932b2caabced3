package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

import java.io.IOException;

/**
 * Writes the events of an {@link OutputSequence} as the records of the binary event protocol
 * ({@link Marshalling}) through primitives a subclass gives: shorts, strings, names, bytes. A name is
 * defined by its own record ({@link #writeName}) before the first record using its id. Character
 * content longer than {@link Marshalling#MAX_ADDRESSABLE_SIZE} is split over records whose tag has
 * the {@link Marshalling#CONTINUED} bit. {@link #doMark()} is called where a new top-level item starts.
 * <p>
 * Two layouts: the <em>stream</em> layout (the client protocol, also written to the redo log) and the
 * <em>identity</em> layout (the default, kept in memory), which also carries each node's id as two
 * shorts right after the tag and the type of elements and attributes.
 * <pre>
 * kind          stream layout                              identity layout
 * XML decl. 0   version encoding standalone               id version encoding standalone encodingName
 * element   1   depth name 0 prefix                       id depth name type prefix
 * attribute 2   prefix name value depth 0 0               id depth name type prefix value 0
 * text 3, CDATA 4, comment 8: depth value                 id depth value
 * white space   0x7FFC depth value                        19 id depth value
 * PI        7   depth target space data                   id depth target space data
 * document  9   uri                                       uri
 * doctype   10  name externalId subset 0                  id name externalId subset 0
 * namespace 13  prefix uri depth 0                        id prefix uri depth 0
 * value     16  type lexical                              type lexical
 * binary    18  contentType depth length bytes            (not written)
 * name      0x7FFD id uri local
 * </pre>
 */
public abstract class AbstractMarshaller implements OutputSequence {

	private static final int IDENTITY_WHITE_SPACE = 19;

	private final boolean m_identity;
	private boolean m_headerWritten;

	/** A marshaller writing the identity layout. */
	protected AbstractMarshaller() {
		this(true);
	}

	/** @param identity whether node ids and types are written (the identity layout) */
	protected AbstractMarshaller(boolean identity) {
		m_identity = identity;
	}

	/** Writes the stream header naming the encoding of the content (may be null). */
	protected abstract void writeHeader(CharArrayReference encoding) throws IOException;

	/** Called where a new top-level item starts. */
	protected abstract void doMark() throws IOException;

	/** Writes the low 16 bits of {@code value}. */
	protected abstract void writeShort(int value) throws IOException;

	/** Writes a string; null is written as the length -1. */
	protected abstract void writeString(CharArrayReference string) throws IOException;

	/** Writes {@code length} chars (at most {@link Marshalling#MAX_ADDRESSABLE_SIZE}) as a string. */
	protected abstract void writeString(char[] string, int offset, int length) throws IOException;

	/** Returns the id of {@code name} in this stream (0 for null), writing its name record first if needed. */
	protected abstract int writeName(QName name) throws IOException;

	/** Writes raw bytes. */
	protected abstract void writeBinary(byte[] value, int offset, int length) throws IOException;

	/** The fields written before or after the chunk of a record. */
	private interface Fields {
		void write() throws IOException;
	}

	private static final Fields NONE = () -> {
	};

	/** Reports an I/O failure of the underlying stream; subclasses may choose to ignore it. */
	protected void failed(IOException e) throws TLException {
		throw new StoreException(e.getMessage(), e);
	}

	/** Whether events are dropped (the header is still written); false here. */
	protected boolean isIgnored() {
		return false;
	}

	/** Writes the header if not done yet; false when the event is to be dropped. */
	private boolean begin(CharArrayReference encoding, int depth) throws IOException {
		if (!m_headerWritten) {
			m_headerWritten = true;
			writeHeader(encoding);
		}
		if (isIgnored())
			return false;
		if (depth == 0)
			doMark();
		return true;
	}

	private void writeId(int nodeId) throws IOException {
		if (m_identity) {
			writeShort(nodeId >>> 16);
			writeShort(nodeId);
		}
	}

	private void writeChunked(int tag, CharArrayReference value, boolean isComplete, Fields head, Fields tail)
		throws IOException {
		char[] chars = value == null ? new char[0] : value.getArray();
		int offset = value == null ? 0 : value.getOffset(), rest = value == null ? 0 : value.getLength();
		do {
			int n = Math.min(rest, Marshalling.MAX_ADDRESSABLE_SIZE);
			rest -= n;
			writeShort(tag | (rest > 0 || !isComplete ? Marshalling.CONTINUED : 0));
			head.write();
			writeString(chars, offset, n);
			tail.write();
			offset += n;
		} while (rest > 0);
	}

	private static int typeOf(TypeAnnotation annotation) {
		return annotation == null || annotation.getSchemaType() == null ? 0 : annotation.getBasicType();
	}

	public QNameTable getNameTable() {
		return null;
	}

	public void notify(Priority priority, TLException exception) throws TLException {
	}

	public void identifyNode(UniqueId id) throws TLException {
	}

	public void storeDocument(CharArrayReference uri) throws TLException {
		try {
			if (!begin(null, 0))
				return;
			writeShort(Marshalling.DOCUMENT);
			writeString(uri);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		storeDocument(uri);
	}

	/**
	 * In the identity layout (kept in memory) the ended document is completed, so that a reader of
	 * the memory (MemorializedObject's render) sees it; the stream layout writes nothing here.
	 */
	public void endDocument() throws TLException {
		if (m_identity)
			setComplete();
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		try {
			if (!begin(encoding, 1))
				return;
			writeShort(Marshalling.XML_DECLARATION);
			writeId(nodeId);
			writeString(version);
			writeString(encoding);
			writeString(standalone);
			if (m_identity)
				writeString(encodingName);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
		try {
			if (!begin(null, 1))
				return;
			writeShort(Marshalling.DOCUMENT_TYPE | (isComplete ? 0 : Marshalling.CONTINUED));
			writeId(nodeId);
			writeString(name);
			writeString(externalId);
			writeString(subset);
			writeShort(0);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		try {
			if (!begin(null, depth))
				return;
			int nameId = writeName(name);
			writeShort(Marshalling.ELEMENT | (isNill ? Marshalling.CONTINUED : 0));
			writeId(nodeId);
			writeShort(depth);
			writeShort(nameId);
			writeShort(m_identity ? typeOf(annotation) : 0);
			writeString(prefix);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		try {
			if (!begin(null, depth))
				return;
			writeShort(Marshalling.NAMESPACE | (isComplete ? 0 : Marshalling.CONTINUED));
			writeId(nodeId);
			writeString(prefix);
			writeString(uri);
			writeShort(depth);
			writeShort(0);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		try {
			if (!begin(null, depth))
				return;
			int nameId = writeName(name);
			if (m_identity)
				writeChunked(Marshalling.ATTRIBUTE, value, isComplete, () -> {
					writeId(nodeId);
					writeShort(depth);
					writeShort(nameId);
					writeShort(typeOf(annotation));
					writeString(prefix);
				}, () -> writeShort(0));
			else
				writeChunked(Marshalling.ATTRIBUTE, value, isComplete, () -> {
					writeString(prefix);
					writeShort(nameId);
				}, () -> {
					writeShort(depth);
					writeShort(0);
					writeShort(0);
				});
		} catch (IOException e) {
			failed(e);
		}
	}

	private void storeCharacters(int tag, int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		try {
			if (!begin(null, depth))
				return;
			writeChunked(tag, value, isComplete, () -> {
				writeId(nodeId);
				writeShort(depth);
			}, NONE);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		storeCharacters(Marshalling.TEXT, nodeId, value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		storeCharacters(Marshalling.CDATA, nodeId, value, depth, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		storeCharacters(Marshalling.COMMENT, nodeId, value, depth, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		storeCharacters(m_identity ? IDENTITY_WHITE_SPACE : Marshalling.WHITE_SPACE, nodeId, value, depth, isComplete);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		try {
			if (!begin(null, depth))
				return;
			writeChunked(Marshalling.PROCESSING_INSTRUCTION, value, isComplete, () -> {
				writeId(nodeId);
				writeShort(depth);
				writeString(target);
				writeString(whiteSpace == null ? CharArrayReference.NULL_REFERENCE : whiteSpace);
			}, NONE);
		} catch (IOException e) {
			failed(e);
		}
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
		int depth, boolean isComplete) throws TLException {
		try {
			if (m_identity || !begin(null, depth))
				return;
			do {
				int n = Math.min(length, Marshalling.MAX_ADDRESSABLE_SIZE);
				length -= n;
				writeShort(Marshalling.BINARY | (length > 0 || !isComplete ? Marshalling.CONTINUED : 0));
				writeString(contentType);
				writeShort(depth);
				writeShort(n);
				writeBinary(value, offset, n);
				offset += n;
			} while (length > 0);
		} catch (IOException e) {
			failed(e);
		}
	}

	/** An empty value (the empty sequence) writes nothing. */
	public void storeTypedValue(TypedValue value) throws TLException {
		if (value.isEmpty())
			return;
		try {
			if (!begin(null, 0))
				return;
			writeChunked(Marshalling.TYPED_VALUE, value, true, () -> writeShort(value.getTypeId()), NONE);
		} catch (IOException e) {
			failed(e);
		}
	}

	/** Writes the header if nothing was written. */
	public void setComplete() throws TLException {
		try {
			begin(null, 1);
		} catch (IOException e) {
			failed(e);
		}
	}
}
