package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Log;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.java.JavaFunctionManager;
import com.drabenix.xquery.paging.PageService;

/**
 * The environment the engine runs in, supplied by its host: it resolves URIs to data sources and
 * write targets and gives options, the log and the stores of procedures and Java functions.
 */
public interface ExecutionContext {
	/** The default base URI of queries, or null. */
	CharArrayReference getBaseURI();

	/** The context item a query starts with when its QueryContext gives none, or null. */
	Queriable getImplicitContext();

	Log getLog();

	/** The value of a host option (XQueryOptions names), or null. */
	CharArrayReference getOption(QName name);

	Queriable getQueriable(QueryRuntime runtime, CharArrayReference uri) throws TLException;

	Writeable getWriteable(QueryRuntime runtime, CharArrayReference uri) throws TLException;

	JavaFunctionManager getJavaFunctionManager() throws TLException;

	ProcedureManager getProcedureManager() throws TLException;

	/** The result paging service, or null when results are not paged. */
	PageService getPageService();

	AccessControlContext newAccessControlContext(String[] values);

	/** The processor that runs asynchronous events, or null. */
	Processor getEventProcessor();
}
