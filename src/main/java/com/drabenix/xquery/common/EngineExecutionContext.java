/*
 * Joins the file support of the base context with a host context given at construction. Reads of
 * URIs that pass the file check go through the base class. Every other read, every write, the base
 * URI, implicit context, log, options, managers, page service, access control and event processor
 * come from the host. Writes are not split by protocol, so a file URI is written by the host and
 * not by the base class's file writer.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;

/**
 * The context the engine runs queries in: documents at "file:" URIs are read by the engine's own
 * file protocol (as the VolumeResolver the host associates with it expects), everything else is the
 * host's context, which knows only its own URIs.
 */
public class EngineExecutionContext extends AbstractExecutionContext {
	/**
	 * Set once. Most overrides dereference it without a check, so a null host fails on the first
	 * such call.
	 */
	private final ExecutionContext m_host;

	public EngineExecutionContext(ExecutionContext host) {
		m_host = host;
	}

	@Override
	public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		// A URI the file check accepts goes to the base class, whose own check then passes again.
		// Any other URI is left to the host to resolve or reject.
		return FileProtocolHandler.isFileURI(uri) ? super.getQueriable(runtime, uri)
			: m_host.getQueriable(runtime, uri);
	}

	@Override
	public Writeable getWriteable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		// Every write goes to the host, file URIs included, unlike reads.
		return m_host.getWriteable(runtime, uri);
	}

	@Override
	public CharArrayReference getBaseURI() {
		return m_host.getBaseURI();
	}

	@Override
	public Queriable getImplicitContext() {
		return m_host.getImplicitContext();
	}

	/**
	 * Supplies the log the abstract base does not define, taken from the host;
	 * AbstractQueryRuntime.getSystemLog reaches it through here.
	 */
	public Log getLog() {
		return m_host.getLog();
	}

	@Override
	public CharArrayReference getOption(QName name) {
		return m_host.getOption(name);
	}

	@Override
	public JavaFunctionManager getJavaFunctionManager() throws TLException {
		return m_host.getJavaFunctionManager();
	}

	@Override
	public ProcedureManager getProcedureManager() throws TLException {
		return m_host.getProcedureManager();
	}

	@Override
	public PageService getPageService() {
		return m_host.getPageService();
	}

	@Override
	public AccessControlContext newAccessControlContext(String[] values) {
		return m_host.newAccessControlContext(values);
	}

	@Override
	public Processor getEventProcessor() {
		return m_host.getEventProcessor();
	}
}
