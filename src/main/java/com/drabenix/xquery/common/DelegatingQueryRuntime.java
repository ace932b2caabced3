/*
 * Forwards each QueryRuntime call to the runtime fixed at construction and returns its answer
 * unchanged, adding no state of its own. A subclass overrides single methods to change one answer
 * while every other call still reaches the wrapped runtime; getQueryRuntime exposes that runtime.
 * The name table, execution stack, in-scope schema list and virtual queriable are whatever the
 * wrapped runtime returns. Changes made through the delegate therefore show through the original,
 * and the other way round.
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
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.streaming.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A QueryRuntime forwarding every call to another one; subclasses change some answers (the
 * session's base URI, a query's own virtual queriable).
 */
public class DelegatingQueryRuntime implements QueryRuntime {
	/**
	 * Final, so a delegate wraps one runtime for its whole life and wrappers can be nested by
	 * passing one delegate to another.
	 */
	private final QueryRuntime m_runtime;

	public DelegatingQueryRuntime(QueryRuntime runtime) {
		m_runtime = runtime;
	}

	/** The runtime calls are forwarded to. */
	public QueryRuntime getQueryRuntime() {
		return m_runtime;
	}

	public QNameTable getNameTable() { return m_runtime.getNameTable(); }
	public PrefixMapping getPrefixMapping() { return m_runtime.getPrefixMapping(); }
	public BufferAllocator getBufferAllocator() { return m_runtime.getBufferAllocator(); }
	public CharArrayReference getOption(QName name) { return m_runtime.getOption(name); }
	public XQueryEngine getXQueryEngine() { return m_runtime.getXQueryEngine(); }
	public void log(int level, TLMessageEnabled message) throws TLException { m_runtime.log(level, message); }
	public void fatal(TLException exception) throws TLException { m_runtime.fatal(exception); }
	public void error(TLException exception) throws TLException { m_runtime.error(exception); }
	public void warning(TLException exception) throws TLException { m_runtime.warning(exception); }
	public void info(TLException exception) throws TLException { m_runtime.info(exception); }
	public void debug(TLException exception) throws TLException { m_runtime.debug(exception); }
	public Log getSystemLog() { return m_runtime.getSystemLog(); }
	/**
	 * The URI reaches the wrapped runtime exactly as given. That runtime holds no reference to
	 * this delegate, so a subclass's overridden getBaseURI is not consulted by it unless this
	 * method is overridden too.
	 */
	public Queriable getQueriable(CharArrayReference uri) throws TLException { return m_runtime.getQueriable(uri); }
	public Writeable getWriteable(CharArrayReference uri) throws TLException { return m_runtime.getWriteable(uri); }
	public ParserFactory getParserFactory(CharArrayReference contentType) { return m_runtime.getParserFactory(contentType); }
	/**
	 * Whatever the wrapped runtime gives is returned, so delegates over one runtime get its
	 * virtual queriable unless a subclass overrides this.
	 */
	public Queriable getVirtualQueriable() { return m_runtime.getVirtualQueriable(); }
	/**
	 * On an AbstractQueryRuntime this is the stack bound to the calling thread, not one held by
	 * the delegate.
	 */
	public ExecutionStack getExecutionStack() { return m_runtime.getExecutionStack(); }
	public CharArrayReference getBaseURI() throws TLException { return m_runtime.getBaseURI(); }
	public List<SchemaComponent> getInScopeSchemas() { return m_runtime.getInScopeSchemas(); }
	public InputStream read(CharArrayReference uri) throws IOException, TLException { return m_runtime.read(uri); }

	public void read(CharArrayReference collectionUri, OutputSequence results) throws IOException, TLException {
		m_runtime.read(collectionUri, results);
	}

	/**
	 * The wrapped runtime consumes the iterator, so the caller cannot reuse it afterwards.
	 */
	public void read(CharArrayReference collectionUri, Iterator<CharArrayReference> documentNames, OutputSequence results)
		throws IOException, TLException {
		m_runtime.read(collectionUri, documentNames, results);
	}
}
