package com.drabenix.xquery.module;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.functions.FunctionDescriptor;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A module of extension functions implemented by the Java methods of its class. The functions'
 * XQuery names and signatures come from a descriptor XML the module names:
 * <pre>
 * &lt;module prefix="tig"&gt;
 *   &lt;function name="create-collection" method="createCollection"
 *             signature="(xs:string, xs:string) as node()*" description="..."/&gt;
 * &lt;/module&gt;
 * </pre>
 * One element per signature; elements with the same name are overloads of one function. The
 * method defaults to the name in camel case ("list-users" gives listUsers) and must have an
 * overload taking that many XQuery arguments (see FunctionDescriptor.invoke). Each call is
 * bracketed by begin/end; begin gives the context object the methods' leading Object parameter
 * receives.
 */
public abstract class BuiltInModule implements XQueryModule {

	/** Creates the context of one call. */
	public interface ContextFactory {
		/** expression is the called function as "prefix:local-name". */
		Object create(QueryRuntime runtime, String expression) throws TLException;
	}

	/** Gives the runtime itself as the call context. */
	public static final ContextFactory QUERY_RUNTIME_FACTORY = new ContextFactory() {
		public Object create(QueryRuntime runtime, String expression) {
			return runtime;
		}
	};

	private final CharArrayReference m_namespace;
	private final Map<QName, FunctionDescriptor> m_functions = new LinkedHashMap<QName, FunctionDescriptor>();
	private final Map<String, ContextFactory> m_factories = new HashMap<String, ContextFactory>();

	protected BuiltInModule(String namespace, InputStream descriptor) {
		this(new CharString(namespace), descriptor);
	}

	protected BuiltInModule(CharArrayReference namespace, InputStream descriptor) {
		m_namespace = namespace;
		if (descriptor == null)
			throw new IllegalArgumentException("module " + namespace + ": descriptor not found");
		load(descriptor);
	}

	private void load(InputStream descriptor) {
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
			final CharString prefix = root.hasAttribute("prefix") ? new CharString(root.getAttribute("prefix")) : null;
			final NodeList list = root.getElementsByTagName("function");
			for (int i = 0; i < list.getLength(); i++) {
				final Element e = (Element)list.item(i);
				final String name = e.getAttribute("name");
				final String method = e.hasAttribute("method") ? e.getAttribute("method") : camelCase(name);
				final QName qname = new QName(m_namespace.toString(), name);
				FunctionDescriptor function = m_functions.get(qname);
				if (function == null) {
					function = new FunctionDescriptor();
					function.setName(prefix, qname);
					function.setImplementor(getClass());
					function.setImplementation(method);
					function.setModule(this);
					if (e.hasAttribute("description"))
						function.setDescription(new CharString(e.getAttribute("description")));
					m_functions.put(qname, function);
				}
				function.addSignature(e.getAttribute("signature"));
				final int arity = function.getSignatures().get(function.getSignatures().size() - 1).getArity();
				if (!hasMethod(method, arity))
					throw new IllegalArgumentException(getClass().getName() + " has no method " + method + " for " + name + "#" + arity);
			}
		}
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			throw new IllegalArgumentException("module " + m_namespace + ": unreadable descriptor", e);
		}
		finally {
			try {
				descriptor.close();
			}
			catch (java.io.IOException e) {
				// nothing more to read
			}
		}
	}

	private boolean hasMethod(String name, int arity) {
		for (Method method : getClass().getMethods())
			if (method.getName().equals(name) && FunctionDescriptor.xqueryArity(method) == arity)
				return true;
		return false;
	}

	/** "list-users" gives "listUsers". */
	static String camelCase(String name) {
		final StringBuilder result = new StringBuilder(name.length());
		boolean upper = false;
		for (char c : name.toCharArray()) {
			if (c == '-')
				upper = true;
			else {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return result.toString();
	}

	public CharArrayReference getNamespaceURI() {
		return m_namespace;
	}

	public Collection<FunctionDescriptor> getFunctions() {
		return m_functions.values();
	}

	/** The function of that local name, or null. */
	public FunctionDescriptor getFunction(String localName) {
		return m_functions.get(new QName(m_namespace.toString(), localName));
	}

	public boolean isVisible() {
		return true;
	}

	/** Gives calls of the named function (local name) their context from the factory. */
	protected void register(String localName, ContextFactory factory) {
		m_factories.put(localName, factory);
	}

	/**
	 * Starts a call of the function: the context object its methods receive. By default the
	 * factory registered for the function, else none.
	 */
	public Object begin(QueryRuntime runtime, String prefix, QName function) throws TLException {
		final ContextFactory factory = m_factories.get(function.getLocalName().toString());
		return factory == null ? null : factory.create(runtime, (prefix == null ? "" : prefix + ":") + function.getLocalName());
	}

	/** Ends a call started by begin. */
	public void end(Object context) throws TLException {
	}
}
