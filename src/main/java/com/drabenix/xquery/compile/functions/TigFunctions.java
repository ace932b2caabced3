package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.compile.Expression;
import com.drabenix.xquery.compile.Sequence;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.StaticScope;
import com.drabenix.xquery.compile.expr.ExternalCall;
import com.drabenix.xquery.compile.expr.FunctionCall;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.NodeItem;
import com.drabenix.xquery.dynamic.QNameValue;
import com.drabenix.xquery.error.TypeException;
import com.drabenix.xquery.functions.Decorator;
import com.drabenix.xquery.functions.FunctionDescriptor;
import com.drabenix.xquery.functions.Simplifier;
import com.drabenix.xquery.parser.NamespaceContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The tig: functions of the engine: tig:get-property, and the administrative functions. Each of
 * the latter has a class in the server's admin functions package (found by name, so the engine
 * does not depend on the server) with its QName as NAME and compile-time hooks: a Decorator's
 * base is the admin:// collection the call reads, a Simplifier may replace the call (e.g. by
 * fn:collection), and getImplementor/getImplementation name the Java method carrying the call
 * out. Without them the method is the AdminFacade method of the camel-cased local name, in any
 * case (create-collection-based-on-xml is createCollectionBasedOnXML).
 */
final class TigFunctions {

	private static final String PACKAGE = "com.drabenix.server.admin.functions.";
	private static final String FACADE = "com.drabenix.server.admin.AdminFacade";
	private static final String[] CLASSES = { "TIGAddGroupsToUser", "TIGAlterCollection", "TIGAlterDatabase",
		"TIGAlterPathAlias", "TIGAlterServerProperty", "TIGAlterUser", "TIGCollectionInfo", "TIGCopyCollection",
		"TIGCreateCollection", "TIGCreateDatabase", "TIGCreateDataSource", "TIGCreateGroup", "TIGCreatePathAlias",
		"TIGCreateUser", "TIGDropCollection", "TIGDropDatabase", "TIGDropGroup", "TIGDropPathAlias", "TIGDropUser",
		"TIGGetServerConfiguration", "TIGKillAllSessions", "TIGKillSession", "TIGListActiveSessions",
		"TIGListAdapters", "TIGListCollections", "TIGListDataSources", "TIGListDatabases", "TIGListGroups",
		"TIGListPathAliases", "TIGListTransactions", "TIGListUsers", "TIGRemoveGroupsFromUser" };

	/** Local names whose AdminFacade method is not the camel-cased name: (local name, method). */
	private static final String[][] METHODS = { { "collection-info", "describeCollection" } };

	private static Map<QName, Object> m_hooks;

	private TigFunctions() {
	}

	static void register() {
		Library.define(Namespaces.TIG_URI, "get-property", 1, 2, (env, a) -> {
			Atomic name = a[0].evaluateAtomic(env);
			Object node = a.length > 1 ? a[1].evaluateItem(env) : env.contextItem("tig:get-property");
			if (name == null || node == null)
				return Iter.EMPTY;
			if (!(node instanceof NodeItem))
				throw TypeException.mismatch("an atomic value", "a node for tig:get-property");
			QName property = name.getValue() instanceof QNameValue ? ((QNameValue) name.getValue()).getName()
				: propertyName(name.stringValue(), env.getExecution().getValue(NamespaceContext.class));
			NodeItem root = ((NodeItem) node).getRoot();
			PropertyAccessor properties = root.getTree() == null ? null : root.getTree().getProperties();
			if (properties == null)
				return Iter.EMPTY;
			XSString value = new XSString();
			value.makeEmpty();
			properties.getProperty(value, property);
			return value.isEmpty() ? Iter.EMPTY : Iter.of(Atomic.of(value.toString()));
		});
	}

	/** The property a lexical name ("tig:document-unique-id") names; the tig prefix is predeclared. */
	private static QName propertyName(String lexical, Object namespaces) {
		String s = lexical.trim();
		int colon = s.indexOf(':');
		if (colon < 0)
			return new QName(Namespaces.TIG_URI, s);
		String prefix = s.substring(0, colon);
		String uri = namespaces instanceof NamespaceContext ? ((NamespaceContext) namespaces).lookup(prefix) : null;
		if (uri == null)
			uri = prefix.equals(Namespaces.TIG_PREFIX.toString()) ? Namespaces.TIG_URI.toString() : prefix;
		return new QName(uri, s.substring(colon + 1));
	}

	/** The hook objects of the administrative functions by name (loaded once). */
	private static synchronized Map<QName, Object> hooks() {
		if (m_hooks == null) {
			m_hooks = new HashMap<QName, Object>();
			for (String name : CLASSES) {
				try {
					Class<?> type = Class.forName(PACKAGE + name);
					QName qname = (QName) type.getField("NAME").get(null);
					if (!m_hooks.containsKey(qname))
						m_hooks.put(qname, type.getMethod("getInstance").invoke(null));
				} catch (ReflectiveOperationException | LinkageError e) {
					// a function whose class is not there is not offered
				}
			}
		}
		return m_hooks;
	}

	/**
	 * The expression of a call of an administrative function: what its simplifier gives, or the call
	 * of its implementing method; null when the name is no administrative function.
	 */
	static Expression resolveAdministrative(FunctionCall call, StaticScope scope) throws TLException {
		Object hook = hooks().get(call.getName());
		String local = call.getName().getLocalName().toString();
		if (hook instanceof Decorator)
			call.setBase(((Decorator) hook).getBase(call));
		Sequence simplified = null;
		if (hook instanceof Simplifier)
			simplified = ((Simplifier) hook).simplify(call);
		else if (hook != null && method(hook.getClass(), "simplify") != null)
			simplified = (Sequence) invoke(hook, "simplify", call);
		if (simplified != null)
			return ((Expression) simplified).analyze(scope);
		Class<?> implementor;
		String method;
		try {
			implementor = hook != null && method(hook.getClass(), "getImplementor") != null
				? (Class<?>) invoke(hook, "getImplementor", null) : Class.forName(FACADE);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
		method = hook != null && method(hook.getClass(), "getImplementation") != null
			? (String) invoke(hook, "getImplementation", null) : facadeMethod(local);
		boolean exists = false;
		for (Method m : implementor.getMethods())
			if (m.getName().equalsIgnoreCase(method) && Modifier.isStatic(m.getModifiers())
				&& FunctionDescriptor.xqueryArity(m) == call.getCount()) {
				exists = true;
				method = m.getName(); // set-validation-dtd names setValidationDTD
			}
		if (!exists) {
			if (hook == null)
				return null;
			throw StaticException.unknownFunction(call.getName().toString(), call.getCount());
		}
		FunctionDescriptor descriptor = new FunctionDescriptor();
		descriptor.setName(Namespaces.TIG_PREFIX, call.getName());
		descriptor.setImplementor(implementor);
		descriptor.setImplementation(method);
		return new ExternalCall(descriptor, call.getArguments());
	}

	private static Method method(Class<?> type, String name) {
		for (Method m : type.getMethods())
			if (m.getName().equals(name))
				return m;
		return null;
	}

	private static Object invoke(Object hook, String name, FunctionCall call) throws TLException {
		try {
			Method m = method(hook.getClass(), name);
			return m.getParameterTypes().length == 0 ? m.invoke(hook) : m.invoke(hook, call);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof TLException)
				throw (TLException) e.getCause();
			throw new TLException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new TLException(e);
		}
	}

	/** The AdminFacade method of a local name: the camel-cased name, unless METHODS names another. */
	private static String facadeMethod(String local) {
		for (String[] pair : METHODS)
			if (pair[0].equals(local))
				return pair[1];
		return camelCase(local);
	}

	/** "create-user" gives "createUser". */
	static String camelCase(String name) {
		StringBuilder s = new StringBuilder();
		boolean upper = false;
		for (char c : name.toCharArray()) {
			if (c == '-')
				upper = true;
			else {
				s.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return s.toString();
	}
}
