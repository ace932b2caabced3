/*
 * Implements a query runtime whose options, log, base URI and resources all come from the
 * execution context of the engine that getXQueryEngine returns. A relative URI is first resolved
 * against this runtime and only then handed on. Each runtime keeps its own name table, a
 * copy-on-write list of in-scope schemas and a lazily built virtual queriable. The execution stack
 * is held per thread in one static ThreadLocal that all runtimes share, so a thread must bind it
 * with setExecutionStack before work and clear it with null afterwards. The read methods turn a
 * URI or collection into a stream or an output sequence through queriables obtained the same way.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.io.InputSequenceStream;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base QueryRuntime: everything is answered through the engine's ExecutionContext. The execution
 * stack is the one of the current thread (setExecutionStack).
 */
public abstract class AbstractQueryRuntime implements QueryRuntime {
	/**
	 * Because this is static, every runtime used on one thread sees the same stack.
	 * getExecutionStack returns null until that thread binds one.
	 */
	private static final ThreadLocal<ExecutionStack> m_executionStack = new ThreadLocal<ExecutionStack>();

	private final QNameTable m_nameTable = new QNameTable();
	/**
	 * Copy-on-write lets readers iterate while another thread adds schemas, without locking.
	 * getInScopeSchemas hands out this list itself, so callers change it directly.
	 */
	private final List<SchemaComponent> m_inScopeSchemas = new CopyOnWriteArrayList<SchemaComponent>();
	private Queriable m_virtualQueriable;

	protected AbstractQueryRuntime() {}

	/** Binds the execution stack of the request the current thread runs (null to unbind). */
	public static void setExecutionStack(ExecutionStack stack) {
		// Removing the entry, rather than storing null, drops it from the thread's map so a reused
		// thread keeps no stale stack.
		if (stack == null)
			m_executionStack.remove();
		else
			m_executionStack.set(stack);
	}

	public ExecutionStack getExecutionStack() {
		return m_executionStack.get();
	}

	/**
	 * The context is looked up on each call, not cached, so every forwarding method sees the
	 * context the engine holds at that moment.
	 */
	private ExecutionContext context() {
		return getXQueryEngine().getExecutionContext();
	}

	public QNameTable getNameTable() {
		return m_nameTable;
	}

	public PrefixMapping getPrefixMapping() {
		// A new mapping is returned on every call, so changes a caller makes to it are not seen by
		// later callers.
		return new PrefixMapping();
	}

	public BufferAllocator getBufferAllocator() {
		return getXQueryEngine().getBufferAllocator();
	}

	public CharArrayReference getOption(QName name) {
		return context().getOption(name);
	}

	public Log getSystemLog() {
		return context().getLog();
	}

	public CharArrayReference getBaseURI() throws TLException {
		return context().getBaseURI();
	}

	/** Writes the message to the system log at its level, with the exception when it is one. */
	public void log(int level, TLMessageEnabled message) throws TLException {
		final Log log = getSystemLog();
		final String text = message.getMessage();
		// The exception is fetched only when the message reports itself throwable. Otherwise each
		// log call below receives the text alone.
		final TLException e = message.isThrowable() ? message.getTLException() : null;
		switch (level) {
			case FATAL: if (e == null) log.fatal(text); else log.fatal(text, e); break;
			case ERROR: if (e == null) log.error(text); else log.error(text, e); break;
			case WARNING: if (e == null) log.warn(text); else log.warn(text, e); break;
			case INFO: if (e == null) log.info(text); else log.info(text, e); break;
			// Any level other than FATAL, ERROR, WARNING and INFO, DEBUG included, is logged at
			// debug.
			default: if (e == null) log.debug(text); else log.debug(text, e); break;
		}
	}

	public void fatal(TLException exception) throws TLException { log(FATAL, exception); }
	public void error(TLException exception) throws TLException { log(ERROR, exception); }
	public void warning(TLException exception) throws TLException { log(WARNING, exception); }
	public void info(TLException exception) throws TLException { log(INFO, exception); }
	public void debug(TLException exception) throws TLException { log(DEBUG, exception); }

	private CharArrayReference resolve(CharArrayReference uri) throws TLException {
		// Only relative URIs are rebuilt, through URI with this runtime; an absolute URI is
		// returned as the same reference.
		return URI.isRelative(uri) ? new URI(this, uri).getURI() : uri;
	}

	public Queriable getQueriable(CharArrayReference uri) throws TLException {
		return context().getQueriable(this, resolve(uri));
	}

	public Writeable getWriteable(CharArrayReference uri) throws TLException {
		return context().getWriteable(this, resolve(uri));
	}

	public ParserFactory getParserFactory(CharArrayReference contentType) {
		return getXQueryEngine().getParserFactory(contentType);
	}

	/** This runtime's own queriable of constructed and virtual content. */
	public synchronized Queriable getVirtualQueriable() {
		// Creation is synchronized so concurrent first callers share one instance. The null
		// reference passed as its URI leaves this queriable without a real location.
		if (m_virtualQueriable == null)
			m_virtualQueriable = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
		return m_virtualQueriable;
	}

	public List<SchemaComponent> getInScopeSchemas() {
		return m_inScopeSchemas;
	}

	/**
	 * Opens a resource: URLs Java reads itself (file, http, jar...) as they are, anything else as
	 * the XML text of the document its Queriable gives.
	 */
	public InputStream read(CharArrayReference uri) throws IOException, TLException {
		final CharArrayReference resolved = resolve(uri);
		try {
			// java.net.URL throws MalformedURLException for a protocol it has no handler for. That
			// exception selects the queriable route below, while a URL that parses but fails to
			// open raises IOException to the caller.
			return new URL(resolved.toString()).openStream();
		}
		catch (java.net.MalformedURLException e) {
			final InputSequenceStream stream = new InputSequenceStream();
			// The resolved URI is reused here, so getQueriable's own resolution finds it already
			// absolute. The loaded document is set up for reading and serialized into the stream,
			// which the caller reads as XML text.
			stream.serialize(InputUtility.setupForRead(getQueriable(resolved).loadDocument(this, LoadOptions.DEFAULT)));
			return stream;
		}
	}

	public void read(CharArrayReference collectionUri, OutputSequence results) throws IOException, TLException {
		// The collection URI is passed unresolved because getQueriable resolves it.
		InputUtility.read(getQueriable(collectionUri).loadCollection(this, LoadOptions.DEFAULT), results, false);
	}

	public void read(CharArrayReference collectionUri, Iterator<CharArrayReference> documentNames, OutputSequence results)
		throws IOException, TLException {
		// Without a collection URI each name is a document's own URI.
		final String base = collectionUri == null ? null : resolve(collectionUri).toString();
		while (documentNames.hasNext()) {
			final String name = documentNames.next().toString();
			// Example: base "db:/books" and name "a.xml" give "db:/books/a.xml". A base of
			// "db:/books/" gets the name appended directly, so no double slash appears.
			final String uri = base == null ? name : base.endsWith("/") ? base + name : base + '/' + name;
			// Each document is appended to the same results sequence, in the order the iterator
			// gives the names.
			InputUtility.read(getQueriable(new com.drabenix.util.CharString(uri)).loadDocument(this, LoadOptions.DEFAULT), results, false);
		}
	}
}
