package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.module.InternalModule;
import com.drabenix.xquery.module.XQueryModules;
import com.drabenix.xquery.parser.NamespaceContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A main module: the prolog's declarations (namespaces, options, module imports, variables and
 * functions) and the query body. The parser fills it; {@link #analyze} resolves it; it then runs
 * any number of times, concurrently.
 */
public final class Module {

	private String m_version;
	private String m_baseURI;
	private boolean m_emptyGreatest;
	private boolean m_boundarySpacePreserve;
	private NamespaceContext m_namespaces;
	private final List<Object[]> m_options = new ArrayList<Object[]>();
	private final List<String> m_imports = new ArrayList<String>();
	private final Map<QName, GlobalVariable> m_variables = new LinkedHashMap<QName, GlobalVariable>();
	private final Map<String, UserFunction> m_functions = new LinkedHashMap<String, UserFunction>();
	private Expression m_body;
	private int m_frameSize;

	// ----------------------------------------------------------------- filled by the parser

	public void setVersion(String version) {
		m_version = version;
	}

	public String getVersion() {
		return m_version;
	}

	public void setBaseURI(String uri) {
		m_baseURI = uri;
	}

	public void setCollation(String collation) throws TLException {
		if (!collation.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint"))
			throw new StaticException(10038, "XQST0038", "unknown collation " + collation);
	}

	public void setEmptyGreatest(boolean emptyGreatest) {
		m_emptyGreatest = emptyGreatest;
	}

	public boolean isEmptyGreatest() {
		return m_emptyGreatest;
	}

	public void setBoundarySpacePreserve(boolean preserve) {
		m_boundarySpacePreserve = preserve;
	}

	public boolean isBoundarySpacePreserve() {
		return m_boundarySpacePreserve;
	}

	public void setNamespaces(NamespaceContext namespaces) {
		m_namespaces = namespaces;
	}

	public NamespaceContext getNamespaces() {
		return m_namespaces;
	}

	public void addOption(QName name, String value) {
		m_options.add(new Object[] { name, value });
	}

	public void addImport(String uri) {
		m_imports.add(uri);
	}

	public void addVariable(QName name, SequenceType type, Expression value) throws TLException {
		if (m_variables.containsKey(name))
			throw StaticException.duplicate("variable", "$" + name);
		m_variables.put(name, new GlobalVariable(name, type, value));
	}

	public void addFunction(QName name, List<QName> parameters, List<SequenceType> types, SequenceType result,
		Expression body) throws TLException {
		String key = name + "#" + parameters.size();
		if (m_functions.containsKey(key))
			throw StaticException.duplicate("function", key);
		for (int i = 0; i < parameters.size(); i++)
			if (parameters.indexOf(parameters.get(i)) != i)
				throw StaticException.duplicate("parameter", "$" + parameters.get(i) + " of " + key);
		m_functions.put(key, new UserFunction(name, parameters, types, result, body));
	}

	public void setBody(Expression body) {
		m_body = body;
	}

	// ----------------------------------------------------------------- analysis

	/** The prolog variable of the name, or null. */
	public GlobalVariable getVariable(QName name) {
		return m_variables.get(name);
	}

	/** The declared function of the name and arity, or null. */
	public UserFunction getFunction(QName name, int arity) {
		return m_functions.get(name + "#" + arity);
	}

	/** Resolves the module: imports, variables, functions and body; fails with the first static error. */
	public void analyze(XQueryEngine engine) throws TLException {
		List<TLException> errors = new ArrayList<TLException>();
		for (String uri : m_imports) {
			boolean found = false;
			for (XQueryModule module : XQueryModules.getModules())
				found |= module.getNamespaceURI() != null && module.getNamespaceURI().toString().equals(uri)
					&& (!(module instanceof InternalModule) || isDiagnosticMode());
			if (!found)
				errors.add(StaticException.unknownModule(uri));
		}
		StaticScope scope = new StaticScope(this, engine, errors);
		for (GlobalVariable variable : m_variables.values())
			variable.analyze(scope.newFrame());
		for (UserFunction function : m_functions.values())
			function.analyze(scope.newFrame());
		m_body = m_body.analyze(scope);
		m_frameSize = scope.getFrameSize();
		if (!errors.isEmpty())
			throw errors.get(0);
	}

	/** Whether the prolog declares the option that importing an internal module needs. */
	private boolean isDiagnosticMode() {
		for (Object[] option : m_options)
			if (((QName) option[0]).equals(null, InternalModule.DIAGNOSTIC_MODE))
				return true;
		return false;
	}

	// ----------------------------------------------------------------- execution

	/**
	 * Sets the options the prolog declares on the query context (under the registered QName when
	 * the option is registered; a value a registered option does not accept is left out).
	 */
	public void applyOptions(QueryContext context) {
		if (context == null)
			return;
		for (Object[] option : m_options) {
			QName name = (QName) option[0];
			QName registered = XQueryOptions.getOption(name.getNamespaceURI() == null ? null
				: name.getNamespaceURI().toString(), name.getLocalName().toString());
			if (registered == null || XQueryOptions.isValid(registered, (String) option[1]))
				context.setOption(registered != null ? registered : name, new CharString((String) option[1]));
		}
	}

	/**
	 * Runs the query: binds the external variables from the query context, pushes the body's items
	 * into the sink and applies the updates it requested.
	 */
	public void run(Execution execution, Sink sink) throws TLException {
		QueryContext context = execution.getQueryContext();
		applyOptions(context);
		execution.setValue(NamespaceContext.class, m_namespaces);
		if (m_baseURI != null)
			execution.setBaseURI(m_baseURI);
		for (GlobalVariable variable : m_variables.values())
			if (variable.isExternal() && context != null) {
				String key = boundKey(context, variable.getName());
				if (key != null)
					variable.bind(execution, ExternalValues.toItems(execution, context.getVariable(key), variable.getType(),
						context.getVariableType(key)));
			}
		m_body.push(new Env(execution, new Object[m_frameSize], null, 0, 0), sink);
		execution.applyUpdates();
	}

	private static String[] keys(QName name) {
		String local = name.getLocalName().toString();
		return name.getNamespaceURI() == null ? new String[] { local }
			: new String[] { "{" + name.getNamespaceURI() + "}" + local, local };
	}

	/** The name the context binds the variable under (Clark form or local name), or null. */
	private static String boundKey(QueryContext context, QName name) {
		for (String key : keys(name))
			for (java.util.Iterator<String> i = context.getVariableNames(); i != null && i.hasNext();)
				if (key.equals(i.next()))
					return key;
		return null;
	}
}
