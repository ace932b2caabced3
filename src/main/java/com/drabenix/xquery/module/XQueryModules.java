package com.drabenix.xquery.module;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.XQueryModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The function modules known to every engine of the process, by namespace URI. A query imports a
 * module ("import module namespace p = 'uri'") to call its functions.
 */
public final class XQueryModules {
	private static final List<XQueryModule> m_modules = new CopyOnWriteArrayList<XQueryModule>();

	private XQueryModules() {}

	/** Registers a module; a module already registered under the same URI is replaced. */
	public static synchronized void register(XQueryModule module) {
		final XQueryModule old = getModule(module.getNamespaceURI());
		if (old != null)
			m_modules.remove(old);
		m_modules.add(module);
	}

	public static void deregister(XQueryModule module) {
		m_modules.remove(module);
	}

	/** The module of that namespace URI, or null. */
	public static XQueryModule getModule(CharSequence namespaceURI) {
		if (namespaceURI == null)
			return null;
		final String uri = namespaceURI.toString();
		for (XQueryModule module : m_modules) {
			final CharArrayReference ns = module.getNamespaceURI();
			if (ns != null && ns.toString().equals(uri))
				return module;
		}
		return null;
	}

	public static List<XQueryModule> getModules() {
		return m_modules;
	}
}
