package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryFeatureSupport;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.filter.DefaultPropertyModel;
import com.drabenix.xquery.streaming.filter.AbstractStreamFilter;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;

import java.io.File;

/**
 * A Queriable over the documents of a stream (a file, a directory of files, a log, a resource),
 * parsed by the engine's streaming XML parser each time they are loaded.
 */
public class StreamingQueriable extends AbstractQueriable {
	protected final StreamDescriptor m_streamDescriptor;
	protected final AbstractStreamFilter m_streamFilter;
	protected final GenericSchemaDefinition m_genericSchemaDefinition;

	public StreamingQueriable(QueryRuntime runtime, StreamDescriptor descriptor) {
		this(runtime, descriptor, null);
	}

	public StreamingQueriable(QueryRuntime runtime, StreamDescriptor descriptor, AbstractStreamFilter filter) {
		m_streamDescriptor = descriptor;
		m_streamFilter = filter;
		m_genericSchemaDefinition = newGenericSchemaDefinition(runtime);
	}

	/** The schema definition the sequences record their structure in. */
	protected GenericSchemaDefinition newGenericSchemaDefinition(QueryRuntime runtime) {
		return new GenericSchemaDefinition();
	}

	/** A new sequence over the stream; factory parses non-XML content (null: XML). */
	protected InputSequence newInputSequence(QueryRuntime runtime, ParserFactory factory, CharArrayReference contentType,
		boolean useProlog) throws TLException {
		final StreamDescriptor descriptor = m_streamDescriptor.newInstance(runtime, useProlog);
		final StreamProvider provider = factory == null ? new XMLParserProvider(descriptor)
			: new ParserProvider(contentType, descriptor, factory);
		final XMLInputSequence sequence = new XMLInputSequence(runtime, m_genericSchemaDefinition, provider, descriptor, contentType);
		if (m_streamFilter != null)
			sequence.applyFilter(m_streamFilter);
		sequence.associate(new DefaultPropertyModel());
		return sequence;
	}

	public CharArrayReference getURI() {
		return m_streamDescriptor.getOriginatingURI();
	}

	public SchemaDefinition getSchemaDefinition() {
		return m_genericSchemaDefinition;
	}

	/** One stream is a document; a directory of files is a collection. */
	@Override
	public boolean isDocument(QueryRuntime runtime) {
		return !(m_streamDescriptor instanceof FileDescriptor) || !((FileDescriptor)m_streamDescriptor).isDirectory();
	}

	/** A sequence positioned before the named document, parsing only that document. */
	@Override
	public InputSequence targetDocument(QueryRuntime runtime, InputSequence sequence, CharArrayReference documentId,
		QueryTargetOptions options) throws TLException {
		final CharArrayReference type = options == null ? null : options.getContentType();
		final InputSequence result = ContentType.isXML(type) ? newInputSequence(runtime, null, ContentType.AUTO, true)
			: newInputSequence(runtime, runtime.getParserFactory(type), type, true);
		if (documentId != null)
			result.targetDocument(documentId);
		return result;
	}

	/** A document exists when it is one of the stream's files (or, with no name, when any is). */
	@Override
	public DocumentStatus documentExists(QueryRuntime runtime, CharArrayReference documentId) throws TLException {
		if (!(m_streamDescriptor instanceof FileDescriptor))
			return super.documentExists(runtime, documentId);
		final FileDescriptor files = new FileDescriptor(new File(m_streamDescriptor.getOriginatingURI().toString()));
		for (int i = 0; i < files.getFileCount(); i++, files.nextFile())
			if (files.getFile().exists() && (documentId == null || URI.names(files.getFile().getPath(), documentId)))
				return DocumentStatus.AVAILABLE;
		return DocumentStatus.DOES_NOT_EXIST;
	}

	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException {
		return newInputSequence(runtime, null, ContentType.AUTO, true);
	}

	/** The stream's document is the collection's only document. */
	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		return loadDocument(runtime, options);
	}

	/** The stream's properties; BASIS_URI and URI as for any queriable. */
	@Override
	public void getProperty(QueryRuntime runtime, TypedValue value, QName property) throws TLException {
		m_streamDescriptor.getProperty(value, property);
		if (value.isEmpty())
			super.getProperty(runtime, value, property);
	}

	@Override
	public XQueryFeatureSupport isFeatureSupported(QName feature, QName subFeature, Object context) {
		return feature == XQueryFeatures.STREAMING_CONTENT_TYPE ? XQueryFeatureSupport.FULL_SUPPORT : XQueryFeatureSupport.NO_SUPPORT;
	}
}
