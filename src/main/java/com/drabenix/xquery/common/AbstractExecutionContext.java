/*
 * Gives an execution context default answers that subclasses override as needed. Reads and writes
 * are accepted only for URIs that pass the file check, and checkFileURI runs before any resource
 * object is built. The base URI, implicit context, option, page service, access control context
 * and event processor getters return null. The Java function and procedure managers throw a
 * not-supported error.
 */
package com.drabenix.xquery.common;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;
import com.drabenix.xquery.streaming.StreamingQueriable;
import com.drabenix.xquery.streaming.protocol.file.FileDescriptor;
import com.drabenix.xquery.streaming.protocol.file.FileProtocolHandler;
import com.drabenix.xquery.streaming.protocol.file.FileWriteable;

/**
 * Base ExecutionContext: resolves "file:" URIs to documents on disk (read through the streaming
 * parser, written through FileWriteable); no base URI, options, paging, procedures or Java
 * functions. Hosts override what they provide.
 */
public abstract class AbstractExecutionContext implements ExecutionContext {

	protected AbstractExecutionContext() {}

	public CharArrayReference getBaseURI() {
		return null;
	}

	public Queriable getImplicitContext() {
		return null;
	}

	public CharArrayReference getOption(QName name) {
		return null;
	}

	public Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		// The URI is checked before the FileDescriptor is built, so a non-file URI raises the
		// unsupported-protocol error and no file is touched.
		return new StreamingQueriable(runtime, new FileDescriptor(checkFileURI(uri)));
	}

	public Writeable getWriteable(QueryRuntime runtime, CharArrayReference uri) throws TLException {
		return new FileWriteable(runtime, checkFileURI(uri));
	}

	/** The URI when it is a file: URI; any other protocol is unsupported. */
	private static CharArrayReference checkFileURI(CharArrayReference uri) throws TLException {
		// String.valueOf gives "null" for a null reference rather than throwing at this line.
		final String s = String.valueOf(uri);
		if (!FileProtocolHandler.isFileURI(s)) {
			// Example: for "mem:doc1" the colon is at index 3, so "mem" is reported as the
			// protocol. With no colon, or one at index 0, the whole string is reported.
			final int colon = s.indexOf(':');
			throw QueryIOException.unsupportedProtocol(colon > 0 ? s.substring(0, colon) : s, s);
		}
		return uri;
	}

	public JavaFunctionManager getJavaFunctionManager() throws TLException {
		// This throws instead of returning null, unlike the page service and event processor
		// getters, so a caller of an unextended context gets an error rather than a null manager.
		throw QueryException.notSupported("Java function deployment");
	}

	public ProcedureManager getProcedureManager() throws TLException {
		throw QueryException.notSupported("stored procedures");
	}

	public PageService getPageService() {
		return null;
	}

	/**
	 * The values are not read here; null means this context builds no access control context.
	 */
	public AccessControlContext newAccessControlContext(String[] values) {
		return null;
	}

	public Processor getEventProcessor() {
		return null;
	}
}
