package com.drabenix.xquery.generic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.AbstractQueriable;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.NodeBuffer;
import com.drabenix.xquery.io.OutputSequenceProvider;
import com.drabenix.xquery.io.ProxiedIOSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * A Queriable over virtual content an OutputSequenceProvider writes (admin lists, sessions,
 * procedure results). As a document everything the provider writes is one document node; as a
 * collection each document (or top-level node) it writes is one document. Without a provider it is
 * empty.
 */
public class GenericQueriable extends AbstractQueriable {
	private final CharArrayReference m_uri;
	private final GenericSchemaDefinition m_schemaDefinition;
	private final OutputSequenceProvider m_provider;

	public GenericQueriable(CharArrayReference uri) {
		this(uri, new GenericSchemaDefinition(), null);
	}

	public GenericQueriable(CharArrayReference uri, OutputSequenceProvider provider) {
		this(uri, new GenericSchemaDefinition(), provider);
	}

	public GenericQueriable(CharArrayReference uri, GenericSchemaDefinition schemaDefinition, OutputSequenceProvider provider) {
		m_uri = uri;
		m_schemaDefinition = schemaDefinition == null ? new GenericSchemaDefinition() : schemaDefinition;
		m_provider = provider;
	}

	public CharArrayReference getURI() {
		return m_uri;
	}

	public SchemaDefinition getSchemaDefinition() {
		return m_schemaDefinition;
	}

	/** A virtual source can be read either way. */
	@Override
	public boolean isDocument(QueryRuntime runtime) {
		return true;
	}

	@Override
	public boolean isCollection(QueryRuntime runtime) {
		return true;
	}

	public InputSequence loadDocument(QueryRuntime runtime, LoadOptions options) throws TLException {
		return m_provider == null ? EmptySequence.getInstance()
			: new ProxiedIOSequence(runtime, m_provider, m_schemaDefinition, NodeBuffer.ONE_DOCUMENT);
	}

	public InputSequence loadCollection(QueryRuntime runtime, LoadOptions options) throws TLException {
		return m_provider == null ? EmptySequence.getInstance()
			: new ProxiedIOSequence(runtime, m_provider, m_schemaDefinition, NodeBuffer.DOCUMENTS);
	}
}
