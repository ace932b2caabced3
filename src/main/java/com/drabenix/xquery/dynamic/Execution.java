package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharString;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.ExecutionUnit;
import com.drabenix.util.StackTraceElement;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractQueryRuntime;
import com.drabenix.xquery.generic.GenericSchemaDefinition;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.parser.NamespaceContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One execution of a query: its runtime (what extension functions and data sources see as the
 * QueryRuntime, and DynamicContext.getInstance() on the executing thread), the documents it has
 * loaded, the contexts of the modules it called, the values of its global variables and the
 * updates it has requested but not yet applied. While it runs it is a unit of the request's
 * execution stack: a cancellation unwinds it at its next step.
 */
public class Execution extends AbstractQueryRuntime implements DynamicContext, ExecutionUnit {

	private static final String DESCRIPTION = "XQuery execution";
	private static final ThreadLocal<Execution> m_current = new ThreadLocal<Execution>();

	private final XQueryEngine m_engine;
	private final QueryContext m_context;
	private final Map<String, List<Object>> m_documents = new HashMap<String, List<Object>>();
	/** The contexts modules gave, by module and prefix. */
	private final Map<List<Object>, Object> m_modules = new LinkedHashMap<List<Object>, Object>();
	private final Map<Object, Object> m_values = new HashMap<Object, Object>();
	private Updates m_updates = new Updates(this);
	private CharArrayReference m_baseURI;
	private boolean m_contextLoaded;
	private Object m_contextItem;
	private Execution m_previous;
	private ExecutionStack m_stack;
	private volatile CancellationRequest m_cancellation;
	private boolean m_aborted;
	private boolean m_failed;

	public Execution(XQueryEngine engine, QueryContext context) {
		m_engine = engine;
		m_context = context;
	}

	/**
	 * The execution of the current thread; outside any query, a runtime of the engine for work done
	 * on the server's own account (null before an engine is initialized).
	 */
	public static Execution current() {
		Execution current = m_current.get();
		if (current == null && XQueryEngine.getInstance() != null)
			current = new Execution(XQueryEngine.getInstance(), null);
		return current;
	}

	/**
	 * Makes this the current thread's execution (until {@link #leave()}) and a unit of the
	 * thread's execution stack, so that cancelling the request cancels the query.
	 */
	public void enter() {
		m_previous = m_current.get();
		m_current.set(this);
		m_stack = getExecutionStack();
		if (m_stack != null)
			m_stack.push(this);
	}

	/** Restores the execution that was current before {@link #enter()}. */
	public void leave() {
		if (m_stack != null)
			m_stack.pop(this);
		if (m_previous == null)
			m_current.remove();
		else
			m_current.set(m_previous);
	}

	/** The query stops at its next step (see {@link #checkCancelled()}). */
	public void cancel(CancellationRequest request) {
		m_cancellation = request;
	}

	public CancellationRequest getCancellationRequest() {
		return m_cancellation;
	}

	/** Unwinds the query with an AbortException once it is cancelled; called at each step. */
	public void checkCancelled() {
		CancellationRequest request = m_cancellation;
		if (request != null && !m_aborted) {
			m_aborted = true;
			request.doCancelRequest();
		}
	}

	public void describe(Writer writer) throws IOException {
		writer.write(DESCRIPTION);
	}

	public boolean isInteractive() {
		return false;
	}

	public StackTraceElement getStackTraceElement() {
		return new StackTraceElement(DESCRIPTION);
	}

	public XQueryEngine getXQueryEngine() {
		return m_engine;
	}

	public QueryContext getQueryContext() {
		return m_context;
	}

	/**
	 * Messages go to the query context first, then to the system log. An error or fatal error
	 * reported this way lets the query go on, but its work is not to be committed.
	 */
	public void log(int level, TLMessageEnabled message) throws TLException {
		if (level == FATAL || level == ERROR)
			m_failed = true;
		if (m_context == null || !m_context.log(level, message))
			super.log(level, message);
	}

	/** Whether an error or fatal error was reported during the execution. */
	public boolean hasFailed() {
		return m_failed;
	}

	public CharArrayReference getBaseURI() throws TLException {
		return m_baseURI != null ? m_baseURI : super.getBaseURI();
	}

	/** Sets the base URI the prolog declares. */
	public void setBaseURI(String uri) {
		m_baseURI = uri == null ? null : new CharString(uri);
	}

	/** An option of the query context, else of the engine. */
	public CharArrayReference getOption(QName name) {
		CharArrayReference value = m_context == null ? null : m_context.getOption(name);
		return value != null ? value : super.getOption(name);
	}

	public GenericSchemaDefinition getVirtualDefinition() {
		return (GenericSchemaDefinition) getVirtualQueriable().getSchemaDefinition();
	}

	/**
	 * The initial context item: the first document of the implicit context the query context (else
	 * the execution context) gives, loaded on first use; null when there is none.
	 */
	public Object getInitialContextItem() throws TLException {
		if (!m_contextLoaded) {
			m_contextLoaded = true;
			Queriable implicit = m_context != null ? m_context.getImplicitContext() : null;
			if (implicit == null && m_engine.getExecutionContext() != null)
				implicit = m_engine.getExecutionContext().getImplicitContext();
			if (implicit != null) {
				List<Object> items = Values.toItems(implicit.isCollection(this) ? implicit.loadCollection(this, LoadOptions.DEFAULT)
					: implicit.loadDocument(this, LoadOptions.DEFAULT), null);
				m_contextItem = items.isEmpty() ? null : items.get(0);
			}
		}
		return m_contextItem;
	}

	/** The documents already loaded from a URI (so that fn:doc gives the same nodes again), or null. */
	public List<Object> getLoaded(String uri) {
		return m_documents.get(uri);
	}

	public void setLoaded(String uri, List<Object> documents) {
		m_documents.put(uri, documents);
	}

	/** A value kept for the whole execution (global variables, per-query caches), by key. */
	public Object getValue(Object key) {
		return m_values.get(key);
	}

	public void setValue(Object key, Object value) {
		m_values.put(key, value);
	}

	/** The namespaces the query being run declares (index patterns name nodes with their prefixes). */
	public PrefixMapping getPrefixMapping() {
		Object namespaces = getValue(NamespaceContext.class);
		return namespaces instanceof NamespaceContext ? ((NamespaceContext) namespaces).toPrefixMapping() : super.getPrefixMapping();
	}

	/**
	 * The context a module gives this execution for a prefix (begun on first use, ended when the
	 * execution ends).
	 */
	public Object getModuleContext(BuiltInModule module, String prefix, QName function) throws TLException {
		List<Object> key = java.util.Arrays.<Object>asList(module, prefix);
		if (!m_modules.containsKey(key))
			m_modules.put(key, module.begin(this, prefix, function));
		return m_modules.get(key);
	}

	public Updates getUpdates() {
		return m_updates;
	}

	/** Makes another list collect the updates requested from now on; returns the former one. */
	public Updates setUpdates(Updates updates) {
		Updates former = m_updates;
		m_updates = updates;
		return former;
	}

	/** Applies the updates requested so far. */
	public void applyUpdates() throws TLException {
		m_updates.apply();
	}

	/** Forgets the updates requested so far. */
	public void discardUpdates() {
		m_updates.clear();
	}

	/** Ends the contexts of the modules the execution used. */
	public void close() throws TLException {
		TLException first = null;
		for (Map.Entry<List<Object>, Object> module : new ArrayList<Map.Entry<List<Object>, Object>>(m_modules.entrySet())) {
			try {
				((BuiltInModule) module.getKey().get(0)).end(module.getValue());
			} catch (TLException e) {
				if (first == null)
					first = e;
			}
		}
		m_modules.clear();
		if (first != null)
			throw first;
	}
}
