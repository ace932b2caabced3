package com.drabenix.server.xquery;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.util.log.Log;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.TLLogger;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.framework.QueryRuntimeProxy;
import com.drabenix.xquery.generic.GenericQueriable;
import com.drabenix.xquery.streaming.ParserFactory;

/**
 * Implements the runtime types and services needed by a Queriable implementation. 
 */

public class ServerRuntime extends AbstractQueryRuntime {

	private XQueryEngine m_xqueryEngine;
	private TLLogger m_TLLogger;
	
	private final GenericQueriable m_generic = new GenericQueriable(CharArrayReference.NULL_REFERENCE);
	/**
	 * Single shared runtime. initialize must run before any method that reaches m_xqueryEngine, or
	 * those calls throw a NullPointerException.
	 */
	private static final ServerRuntime INSTANCE = new ServerRuntime();

	private ServerRuntime() { }
	
	/**
	 * Returns a new name table
	 * @return the name table for mapping between URI & local name and integer representation
	 */
	public QNameTable getNameTable() {
		// Nothing is cached, so each call yields a separate table.
		return new QNameTable();
	}

	public PrefixMapping getPrefixMapping() {
		return new PrefixMapping();
	}

	public BufferAllocator getBufferAllocator() {
		return m_xqueryEngine.getBufferAllocator();
	}
	
	public CharArrayReference getOption(QName optionId) {
		return m_xqueryEngine.getExecutionContext().getOption(optionId);
	}
	
	public XQueryEngine getXQueryEngine() {
		return m_xqueryEngine;
	}
	
	// Levels: 1 fatal, 2 error, 4 warning, 8 info, 16 debug
	public void log(int level, TLMessageEnabled exception) throws TLException {
		Log systemLog = getSystemLog();
		// Any other level, including combined flags, is silently ignored. A message is written
		// only when its level is enabled, with the exception attached when it is throwable.
		switch(level) {
			case 1:
				if (systemLog.isLoggingEnabledForFatal())
					if (exception.isThrowable())
						systemLog.fatal(exception.getMessage(), exception.getTLException());
					else
						systemLog.fatal(exception.getMessage());
				break;
				
			case 16:
				if (systemLog.isLoggingEnabledForDebug())
					if (exception.isThrowable())
						systemLog.debug(exception.getMessage(), exception.getTLException());
					else
						systemLog.debug(exception.getMessage());
				break;
				
			case 2:
				if (systemLog.isLoggingEnabledForError())
					if (exception.isThrowable())
						systemLog.error(exception.getMessage(), exception.getTLException());
					else
						systemLog.error(exception.getMessage());
				break;
	
			case 8:
				if (systemLog.isLoggingEnabledForInfo())
					if (exception.isThrowable())
						systemLog.info(exception.getMessage(), exception.getTLException());
					else
						systemLog.info(exception.getMessage());
				break;
	
			case 4:
				if (systemLog.isLoggingEnabledForWarning())
					if (exception.isThrowable())
						systemLog.warn(exception.getMessage(), exception.getTLException());
					else
						systemLog.warn(exception.getMessage());
				break;
		}
	}

	/**
	 * Returns the Queriable for the location.
	 * @return the Queriable for the location.
	 */
	public Queriable getQueriable(CharArrayReference location) throws TLException {
		return m_xqueryEngine.getExecutionContext().getQueriable(this, location);
	}
	
	public Writeable getWriteable(CharArrayReference location) throws TLException {
		return m_xqueryEngine.getExecutionContext().getWriteable(this, location);
	}
	
	public ParserFactory getParserFactory(CharArrayReference contentType) {
		return m_xqueryEngine.getParserFactory(contentType);
	}
	
	public void fatal(TLException exception) throws TLException {
		log(1, exception);
	}

	public void error(TLException exception) throws TLException {
		log(2, exception);
	}

	public void warning(TLException exception) throws TLException {
		log(4, exception);
	}

	public void info(TLException exception) throws TLException {
		log(8, exception);
	}

	public void debug(TLException exception) throws TLException {
		log(16, exception);
	}

	public Log getSystemLog() {
		return m_xqueryEngine.getExecutionContext().getLog();
	}
	
	/**
	 *  Returns a queriable for accessing non specified locations
	 */
	public Queriable getVirtualQueriable() {
		// On the shared instance every caller gets this one queriable; newInstance gives each
		// query its own.
		return m_generic;
	}
	
	/**
	 * Returns a shared instance of the server query runtime context
	 * @return the shared query runtime context
	 */
	public static ServerRuntime getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a new instance of the server query runtime context
	 * with its own virtual queriable.
	 * @return the query runtime context to be used by a single query execution
	 */
	public static QueryRuntime newInstance() {
		return new QueryRuntimeProxy(getInstance())
					.isolateVirtualQueriable();
	}
	
	public final void initialize(XQueryEngine xqueryEngine) {
		// Meant to run once. A second call trips the assertion when assertions are enabled, and
		// otherwise replaces the engine.
		assert(m_xqueryEngine == null);
		m_xqueryEngine = xqueryEngine;
	}
	
	public final void setTLLogger(TLLogger TLLogger) {
		m_TLLogger = TLLogger;
	}
	
	/**
	 * Null until setTLLogger is called; initialize does not set it.
	 */
	public TLLogger getTLLogger() {
		return m_TLLogger;
	}
}
