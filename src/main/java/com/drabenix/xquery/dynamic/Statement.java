package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.XQueryVersion;
import com.drabenix.xquery.common.AccessControlContext;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.compile.Module;
import com.drabenix.xquery.compile.Compiler;
import com.drabenix.xquery.framework.stored.StoredProcedure;
import com.drabenix.xquery.io.InputSequence;

/**
 * A query of the engine: its text, and once prepared its compiled form, which every execution
 * shares. Transient statements are made and dropped by their user; prepared ones stay in the
 * engine's cache under their id until closed; stored ones come from the procedure manager with
 * the access control context they were stored with.
 */
public class Statement implements XQueryStatement, StoredProcedure {

	/** The permission a stored procedure's access control context must grant to run it. */
	private static final String EXECUTE_PERMISSION = "Execute_Procedure";

	private final XQueryEngine m_engine;
	private final String m_text;
	private final CharArrayReference m_id;
	private final boolean m_cached;
	private final String m_procedureName;
	private AccessControlContext m_accessControl;
	private volatile Module m_query;
	private long m_versionMask = -1;

	/**
	 * @param id the unique id of a prepared statement, or null
	 * @param procedureName the name of a stored procedure, or null
	 */
	public Statement(XQueryEngine engine, String text, CharArrayReference id, String procedureName) {
		m_engine = engine;
		m_text = text;
		m_id = id;
		m_cached = id != null;
		m_procedureName = procedureName;
	}

	public String getText() {
		return m_text;
	}

	public void prepare(QueryContext context) throws TLException {
		prepare(context, 0);
	}

	/** Compiles the query (once per version) and sets the options its prolog declares on the context. */
	public synchronized void prepare(QueryContext context, long versionMask) throws TLException {
		if (m_query == null || m_versionMask != versionMask) {
			XQueryVersion version = versionMask == 0 ? m_engine.getDefaultVersion() : XQueryVersion.forMask(versionMask);
			m_query = Compiler.compile(m_text, version, m_engine);
			m_versionMask = versionMask;
		}
		applyOptions(context);
	}

	/** Sets the options the prolog declares on the context; nothing before the query is compiled. */
	public void applyOptions(QueryContext context) {
		Module query = m_query;
		if (query != null)
			query.applyOptions(context);
	}

	public boolean execute(QueryContext context, OutputSequence output) throws TLException {
		return execute(context, output, 0);
	}

	public boolean execute(QueryContext context, OutputSequence output, long versionMask) throws TLException {
		if (m_query == null || versionMask != m_versionMask && !m_cached)
			prepare(context, versionMask);
		Module query = m_query;
		Execution execution = new Execution(m_engine, context);
		execution.enter();
		try {
			if (m_accessControl != null)
				m_accessControl.verify(execution, EXECUTE_PERMISSION, m_procedureName);
			query.run(execution, new OutputWriter(output));
			output.setComplete();
			return !execution.hasFailed();
		} finally {
			try {
				execution.close();
			} finally {
				execution.leave();
			}
		}
	}

	public boolean isPrepared() {
		return m_query != null;
	}

	public CharArrayReference getUniqueId() {
		return m_id;
	}

	public void close() throws TLException {
		if (m_cached)
			m_engine.dropPreparedQuery(m_id);
	}

	public AccessControlContext getAccessControlContext() {
		return m_accessControl;
	}

	public void setAccessControlContext(AccessControlContext context) {
		m_accessControl = context;
	}

	/**
	 * The stored procedure of a document written by {@link #store}: its query, and the access
	 * control context (made by the execution context) loaded from its tig:access-control.
	 */
	public static Statement readStored(XQueryEngine engine, QueryRuntime runtime, String name, InputSequence document)
		throws TLException {
		String text = null;
		NodeItem access = null;
		for (Object item : Values.toItems(document, null)) {
			NodeItem root = item instanceof NodeItem ? (NodeItem) item : null;
			if (root != null && root.getKind() == NodeTypes.DOCUMENT && !root.getChildren().isEmpty())
				root = root.getChildren().get(0);
			for (NodeItem child : root == null ? java.util.Collections.<NodeItem>emptyList() : root.getChildren()) {
				String local = child.getName() == null ? "" : child.getName().getLocalName().toString();
				if (local.equals("query"))
					text = child.getStringValue();
				else if (local.equals("access-control"))
					access = child;
			}
		}
		if (text == null)
			throw QueryException.storedProcedureDoesNotExist(name);
		Statement statement = new Statement(engine, text, null, name);
		if (access != null) {
			AccessControlContext context = engine.getExecutionContext().newAccessControlContext(null);
			OutputWriter loader = new OutputWriter(context.load(runtime));
			for (NodeItem child : access.getChildren())
				loader.item(child);
			loader.getOutput().setComplete();
			statement.setAccessControlContext(context);
		}
		return statement;
	}

	/**
	 * Writes the stored procedure document (as documents are stored: document start, content,
	 * document end): tig:stored-procedure with the query text in tig:query and the access control
	 * context in tig:access-control.
	 */
	public void store(OutputSequence output) throws TLException {
		QName procedure = new QName(Namespaces.TIG_URI, "stored-procedure");
		QName query = new QName(Namespaces.TIG_URI, "query");
		QName access = new QName(Namespaces.TIG_URI, "access-control");
		int id = 0;
		output.storeDocument(null);
		output.storeElement(++id, Namespaces.TIG_PREFIX, procedure, 0, null, false);
		output.storeNamespace(++id, Namespaces.TIG_PREFIX, Namespaces.TIG_URI, 1, null, true);
		output.storeElement(++id, Namespaces.TIG_PREFIX, query, 1, null, false);
		output.storeText(++id, new CharString(m_text), 2, true);
		if (m_accessControl != null) {
			output.storeElement(++id, Namespaces.TIG_PREFIX, access, 1, null, false);
			m_accessControl.save(m_engine.getRuntime(), output, 2);
		}
		output.endDocument();
	}
}
