package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceWrapper;
import com.drabenix.xquery.io.NodeBuffer;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.streaming.filter.AbstractStreamFilter;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

import java.io.InputStream;
import java.util.Iterator;

/**
 * The documents of a stream as an InputSequence. The stream is parsed when the sequence is first
 * read: the provider writes the parse events into this sequence (subclasses may change them by
 * overriding the store methods), which records them. A FileDescriptor over several files gives one
 * document per file. A stream filter can exclude documents; targetDocument before the first read
 * parses only the named document.
 */
public class XMLInputSequence extends InputSequenceWrapper implements OutputSequence, PropertyAccessor {
	private final QueryRuntime m_runtime;
	private final GenericSchemaDefinition m_schemaDefinition;
	private final StreamProvider m_provider;
	private final StreamDescriptor m_descriptor;
	private final CharArrayReference m_contentType;
	private AbstractStreamFilter m_filter;
	private DefaultPropertyModel m_propertyModel;
	private NodeBuffer m_buffer;
	/** The only document to parse (targetDocument before parsing), or null. */
	private CharArrayReference m_target;
	/** True while a recorded document's properties are read from the descriptor. */
	private boolean m_describing;

	public XMLInputSequence(QueryRuntime runtime, GenericSchemaDefinition schemaDefinition, StreamProvider provider,
		StreamDescriptor descriptor, CharArrayReference contentType) {
		m_runtime = runtime;
		m_schemaDefinition = schemaDefinition;
		m_provider = provider;
		m_descriptor = descriptor;
		m_contentType = contentType == null ? ContentType.AUTO : contentType;
	}

	/** The XML document read from the stream. */
	public XMLInputSequence(QueryRuntime runtime, InputStream stream) {
		this(runtime, new GenericSchemaDefinition(), null, new InputStreamDescriptor(stream), ContentType.AUTO);
	}

	public GenericSchemaDefinition getSchemaDefinition() { return m_schemaDefinition; }

	public CharArrayReference getContentType() { return m_contentType; }

	/** Only documents the filter accepts are read. */
	public void applyFilter(AbstractStreamFilter filter) { m_filter = filter; }

	/** Properties are answered by the model first, then by the stream's descriptor. */
	public void associate(DefaultPropertyModel model) { m_propertyModel = model; }

	@Override
	public InputSequence getInputSequence() {
		if (m_inputSequence == null) {
			try {
				m_inputSequence = parse();
			}
			catch (TLException e) {
				throw new IllegalStateException(e);
			}
		}
		return m_inputSequence;
	}

	private InputSequence parse() throws TLException {
		m_buffer = new NodeBuffer();
		final FileDescriptor files = m_descriptor instanceof FileDescriptor ? (FileDescriptor)m_descriptor : null;
		if (files != null)
			files.setPosition(0);
		final int count = files == null ? 1 : files.getFileCount();
		for (int i = 0; i < count; i++) {
			final CharArrayReference uri = m_descriptor.getDocumentURI();
			if ((m_target == null || URI.names(uri, m_target)) && (m_filter == null || m_filter.accepts(uri, this)))
				(m_provider != null ? m_provider : new XMLParserProvider(m_descriptor)).provide(m_runtime, this, this);
			if (files != null)
				files.nextFile();
		}
		m_buffer.setComplete();
		return m_buffer.newSequence();
	}

	/** Positions before the named document; before the first read only that document is parsed. */
	@Override
	public void targetDocument(CharArrayReference documentId) throws TLException {
		if (m_inputSequence == null)
			m_target = documentId;
		load();
		m_inputSequence.targetDocument(documentId);
	}

	/** Parses now, giving parse errors as TLException. */
	public void load() throws TLException {
		if (m_inputSequence == null)
			m_inputSequence = parse();
	}

	@Override
	public boolean hasNext() throws TLException { load(); return super.hasNext(); }

	@Override
	public boolean next() throws TLException { load(); return super.next(); }

	@Override
	public boolean isEmpty() throws TLException { load(); return super.isEmpty(); }

	@Override
	public void storeAll(OutputSequence output, int depth) throws TLException { load(); super.storeAll(output, depth); }

	@Override
	public void start() throws TLException { load(); }

	/** Parses first (setupForRead), so parse errors come as TLException. */
	@Override
	public void useIteration(boolean iterated) throws TLException { load(); super.useIteration(iterated); }

	@Override
	public void end() throws TLException {
		m_inputSequence = null;
		m_target = null;
		m_buffer = null;
	}

	@Override
	public void reset() throws TLException {
		if (m_inputSequence != null)
			m_inputSequence.reset();
	}

	/**
	 * Once read, the properties of the document the sequence is on (as recorded while parsing it);
	 * before, and while a recorded document asks, the model's and then the stream descriptor's.
	 */
	public void getProperty(TypedValue result, QName name) throws TLException {
		if (m_inputSequence != null && !m_describing)
			m_inputSequence.getProperty(result, name);
		else if (m_propertyModel == null || !m_propertyModel.getProperty(m_descriptor, result, name))
			m_descriptor.getProperty(result, name);
	}

	/**
	 * The properties of the document being parsed: this sequence's as the descriptor gives them,
	 * with a FileDescriptor put back on that document's file whenever they are read.
	 */
	private PropertyAccessor documentProperties(final PropertyAccessor properties) {
		if (properties != this)
			return properties;
		final FileDescriptor files = m_descriptor instanceof FileDescriptor ? (FileDescriptor)m_descriptor : null;
		final int position = files == null ? 0 : files.getPosition();
		return new PropertyAccessor() {
			public Iterator<PropertyDefinition> getProperties() {
				return XMLInputSequence.this.getProperties();
			}

			public void getProperty(TypedValue result, QName name) throws TLException {
				final int current = files == null ? 0 : files.getPosition();
				final boolean describing = m_describing;
				if (files != null)
					files.setPosition(position);
				m_describing = true;
				try {
					XMLInputSequence.this.getProperty(result, name);
				}
				finally {
					m_describing = describing;
					if (files != null)
						files.setPosition(current);
				}
			}
		};
	}

	public Iterator<PropertyDefinition> getProperties() {
		return m_descriptor.getProperties();
	}

	// OutputSequence: the parse events, recorded

	public QNameTable getNameTable() { return m_runtime == null ? null : m_runtime.getNameTable(); }
	public void notify(Priority priority, TLException exception) throws TLException { m_buffer.notify(priority, exception); }
	public void storeDocument(CharArrayReference uri) throws TLException { storeDocument(uri, this); }
	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		m_buffer.storeDocument(uri, documentProperties(properties));
	}
	public void endDocument() throws TLException { m_buffer.endDocument(); }
	public void identifyNode(UniqueId id) throws TLException { m_buffer.identifyNode(id); }

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		m_buffer.storeXMLDeclaration(nodeId, version, encoding, standalone, encodingName);
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, DocTypeMarkup markup, boolean isComplete) throws TLException {
		m_buffer.storeDocTypeDeclaration(nodeId, name, publicId, systemId, markup, isComplete);
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
		boolean isNill) throws TLException {
		m_buffer.storeElement(nodeId, prefix, name, depth, annotation, isNill);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		m_buffer.storeNamespace(nodeId, prefix, uri, depth, markup, isComplete);
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		m_buffer.storeAttribute(nodeId, prefix, name, value, depth, annotation, markup, isComplete);
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_buffer.storeText(nodeId, value, depth, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_buffer.storeCData(nodeId, value, depth, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_buffer.storeComment(nodeId, value, depth, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		m_buffer.storeWhiteSpace(nodeId, value, depth, isComplete);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		m_buffer.storePI(nodeId, target, value, depth, whiteSpace, isComplete);
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
		boolean isComplete) throws TLException {
		m_buffer.storeBinary(nodeId, contentType, value, offset, length, depth, isComplete);
	}

	public void storeTypedValue(TypedValue value) throws TLException { m_buffer.storeTypedValue(value); }

	public void setComplete() throws TLException {}
}
