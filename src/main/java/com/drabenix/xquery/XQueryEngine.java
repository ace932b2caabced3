package com.drabenix.xquery;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.buffer.BufferAllocator;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.common.EngineExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Statement;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.ProcedureManager;
import com.drabenix.xquery.framework.deployment.ObjectDeploymentListener;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The XQuery engine: the service the server binds under its class name. It makes statements from
 * query text (transient, prepared and cached under a unique id, or stored in the procedure
 * manager), runs one-shot queries, and gives the environment queries run in: the execution
 * context that resolves URIs and the registry of extension functions.
 */
public class XQueryEngine {

	/** Resource listing deployed objects: property key = class name of an object to instantiate. */
	private static final String DEPLOYMENT_RESOURCE = "META-INF/xquery-deployment.properties";

	private ExecutionContext m_executionContext;
	private FunctionRegistry m_functionRegistry;
	private final BufferAllocator m_bufferAllocator = new BufferAllocator();
	private final Map<String, Statement> m_prepared = new ConcurrentHashMap<String, Statement>();
	private final AtomicLong m_nextId = new AtomicLong();
	private volatile boolean m_started;
	private static volatile XQueryEngine m_instance;

	/** Sets the environment the engine's queries run in: the host's context, behind the engine's protocols. */
	public void initialize(ExecutionContext executionContext, FunctionRegistry registry) {
		m_executionContext = executionContext == null ? null : new EngineExecutionContext(executionContext);
		m_functionRegistry = registry;
		m_instance = this;
		DefaultSystemContext.setXQueryEngine(this);
	}

	/** The engine initialized last (the server's), or null. */
	public static XQueryEngine getInstance() {
		return m_instance;
	}

	/** Starts serving queries. */
	public void startup() {
		m_started = true;
	}

	/** Drops the prepared statements and stops. */
	public void shutdown() {
		m_prepared.clear();
		m_started = false;
	}

	public boolean isStarted() {
		return m_started;
	}

	public ExecutionContext getExecutionContext() {
		return m_executionContext;
	}

	public FunctionRegistry getFunctionRegistry() {
		return m_functionRegistry;
	}

	public BufferAllocator getBufferAllocator() {
		return m_bufferAllocator;
	}

	/** The parser factory of a content type (see {@link ParserFactory#getInstance(CharArrayReference)}). */
	public ParserFactory getParserFactory(CharArrayReference contentType) {
		return ParserFactory.getInstance(contentType);
	}

	/** The version queries are compiled in when their statement gives none (the host's option). */
	public XQueryVersion getDefaultVersion() {
		CharArrayReference name = m_executionContext == null ? null
			: m_executionContext.getOption(XQueryOptions.DEFAULT_XQUERY_VERSION);
		XQueryVersion version = name == null ? null : XQueryVersion.getVersion(name.toString());
		return version == null ? XQueryVersion.XQUERY_1_0_JAN2007 : version;
	}

	/** The runtime of the current execution, or one for work outside any (storing procedures). */
	public QueryRuntime getRuntime() {
		Execution current = Execution.current();
		return current != null && current.getXQueryEngine() == this ? current : new Execution(this, null);
	}

	/** A statement to run once and close. */
	public XQueryStatement createTransientQuery(CharSequence text) {
		return new Statement(this, text.toString(), null, null);
	}

	/** A statement kept in the engine until closed; its unique id retrieves it. */
	public XQueryStatement createPreparedQuery(CharSequence text) {
		CharString id = new CharString("xq-" + Long.toString(System.currentTimeMillis(), 36) + "-" + m_nextId.incrementAndGet());
		Statement statement = new Statement(this, text.toString(), id, null);
		m_prepared.put(id.toString(), statement);
		return statement;
	}

	/** The prepared statement of the id, or null when it was closed or never made. */
	public XQueryStatement retrievePreparedQuery(CharSequence id) {
		return m_prepared.get(id.toString());
	}

	/** Forgets a prepared statement (its close). */
	public void dropPreparedQuery(CharSequence id) {
		m_prepared.remove(id.toString());
	}

	/**
	 * The stored procedure of the name, read from the procedure manager: its query text and the
	 * access control context stored with it.
	 */
	public XQueryStatement retrieveStoredQuery(CharSequence name) throws TLException {
		ProcedureManager manager = m_executionContext.getProcedureManager();
		QueryRuntime runtime = getRuntime();
		CharString id = new CharString(name.toString());
		if (!manager.storedProcedureExists(runtime, id))
			throw com.drabenix.xquery.common.QueryException.storedProcedureDoesNotExist(name.toString());
		return Statement.readStored(this, runtime, name.toString(),
			InputUtility.setupForRead(manager.getStoredProcedure(runtime, id), true));
	}

	/** Runs a query for its effects. */
	public void xquery(String text) throws TLException {
		createTransientQuery(text).execute(new StandaloneQueryContext(), new EventReader(new TreeBuilder()));
	}

	/** Runs a query into the output. */
	public void xquery(OutputSequence output, String text) throws TLException {
		createTransientQuery(text).execute(new StandaloneQueryContext(), output);
	}

	/**
	 * Runs a query with the document of the queriable as context item and gives the string values
	 * of its result items, concatenated.
	 */
	public CharArrayReference xquery(String text, StreamingQueriable context) throws TLException {
		TreeBuilder builder = new TreeBuilder();
		createTransientQuery(text).execute(new StandaloneQueryContext(context), new EventReader(builder));
		StringBuilder result = new StringBuilder();
		for (Object item : builder.getItems()) {
			Atomic value = Atomizer.toAtomic(item);
			result.append(value.stringValue());
		}
		return new CharString(result.toString());
	}

	/**
	 * Hands each deployed object whose key starts with the listener's prefix to the listener. The
	 * deployment is read from every {@value #DEPLOYMENT_RESOURCE} on the class path and from the
	 * system properties; each value names a class, instantiated with its default constructor.
	 */
	public static void getDeploymentProperties(ObjectDeploymentListener listener) {
		Properties deployment = new Properties();
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> resources = (loader != null ? loader : XQueryEngine.class.getClassLoader())
				.getResources(DEPLOYMENT_RESOURCE);
			while (resources.hasMoreElements()) {
				try (InputStream in = resources.nextElement().openStream()) {
					deployment.load(in);
				}
			}
		} catch (IOException e) {
			// an unreadable resource deploys nothing
		}
		deployment.putAll(System.getProperties());
		String prefix = listener.getPrefix();
		for (String key : deployment.stringPropertyNames()) {
			if (!key.startsWith(prefix))
				continue;
			try {
				listener.deploy(key, Class.forName(deployment.getProperty(key).trim()).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | RuntimeException e) {
				// a class that cannot be instantiated is skipped
			}
		}
	}
}
