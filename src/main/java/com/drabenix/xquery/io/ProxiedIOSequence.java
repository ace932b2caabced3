package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.DelegatingOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;

/**
 * An InputSequence over what an OutputSequenceProvider writes. The provider runs when the sequence
 * is first read; its events are recorded (NodeBuffer), so it may complete its output as it likes.
 */
public class ProxiedIOSequence extends InputSequenceWrapper {
	private final QueryRuntime m_runtime;
	private final OutputSequenceProvider m_provider;
	private final GenericSchemaDefinition m_schemaDefinition;
	private final int m_mode;

	public ProxiedIOSequence(QueryRuntime runtime, OutputSequenceProvider provider, GenericSchemaDefinition schemaDefinition) {
		this(runtime, provider, schemaDefinition, NodeBuffer.RAW);
	}

	/** mode is a NodeBuffer mode: RAW, DOCUMENTS or ONE_DOCUMENT. */
	public ProxiedIOSequence(QueryRuntime runtime, OutputSequenceProvider provider, GenericSchemaDefinition schemaDefinition,
		int mode) {
		m_runtime = runtime;
		m_provider = provider;
		m_schemaDefinition = schemaDefinition;
		m_mode = mode;
	}

	public GenericSchemaDefinition getSchemaDefinition() {
		return m_schemaDefinition;
	}

	/** Runs the provider once: aggregated ones in one call, others once per document. */
	@Override
	public InputSequence getInputSequence() {
		if (m_inputSequence == null) {
			try {
				m_inputSequence = run(m_runtime, m_provider, m_mode).newSequence();
			}
			catch (TLException e) {
				throw new ProviderFailure(e);
			}
		}
		return m_inputSequence;
	}

	/** Records a provider's output. */
	public static NodeBuffer run(QueryRuntime runtime, OutputSequenceProvider provider, int mode) throws TLException {
		final NodeBuffer buffer = new NodeBuffer(mode);
		// the provider may complete its output; the buffer is completed once below
		final OutputSequence target = new DelegatingOutputSequence(buffer) {
			@Override
			public void setComplete() {}
		};
		try {
			if (provider.isAggregated())
				provider.provide(runtime, target);
			else {
				while (provider.next(runtime)) {
					final CharArrayReference uri = provider.getDocumentURI();
					if (uri != null)
						buffer.storeDocument(uri);
					provider.provide(runtime, target);
					if (uri != null)
						buffer.endDocument();
				}
			}
		}
		finally {
			provider.release();
		}
		buffer.setComplete();
		return buffer;
	}

	/** Carries a provider's TLException through the unchecked getInputSequence. */
	static final class ProviderFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ProviderFailure(TLException cause) {
			super(cause);
		}
	}

	private InputSequence loaded() throws TLException {
		try {
			return getInputSequence();
		}
		catch (ProviderFailure e) {
			throw (TLException)e.getCause();
		}
	}

	@Override
	public boolean hasNext() throws TLException { return loaded().hasNext(); }

	@Override
	public boolean next() throws TLException { return loaded().next(); }

	/**
	 * Whether the provider gave no item. Asked before anything else (the sequence not opened by
	 * setupForRead), it also moves onto the first item, which a caller outside a query then reads
	 * before next(), as a function reads its argument (BackupRedoHeader.getUris).
	 */
	@Override
	public boolean isEmpty() throws TLException {
		if (m_inputSequence == null)
			loaded().next();
		return loaded().isEmpty();
	}

	@Override
	public void storeAll(OutputSequence output, int depth) throws TLException { loaded().storeAll(output, depth); }

	@Override
	public void start() throws TLException { loaded(); }
}
