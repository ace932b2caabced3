package com.drabenix.xquery.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.common.QueryException;
import com.drabenix.xquery.module.XQueryModules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extension functions an engine can call, by name: custom functions, deployed Java functions
 * and module functions registered directly. Functions of the modules in XQueryModules are found
 * too, after the registry's own.
 */
public class FunctionRegistry {
	private final Map<QName, FunctionDescriptor> m_functions = new LinkedHashMap<QName, FunctionDescriptor>();

	/** Registers a function; a name already registered is an error. */
	public void register(FunctionDescriptor function) throws TLException {
		register(function, false);
	}

	/** Registers a function, replacing one of the same name when replace is true. */
	public synchronized void register(FunctionDescriptor function, boolean replace) throws TLException {
		final FunctionDescriptor old = m_functions.get(function.getName());
		if (old != null && old != function && !replace)
			throw QueryException.functionExists(String.valueOf(function.getName()));
		m_functions.put(function.getName(), function);
	}

	public synchronized void deregister(QName name) {
		m_functions.remove(name);
	}

	/**
	 * The function of that name, or null. With registeredOnly, only functions registered here are
	 * found, not those of modules.
	 */
	public synchronized FunctionDescriptor getFunction(QName name, boolean registeredOnly) {
		final FunctionDescriptor function = m_functions.get(name);
		if (function != null || registeredOnly)
			return function;
		for (XQueryModule module : XQueryModules.getModules())
			for (Object candidate : module.getFunctions())
				if (((FunctionDescriptor)candidate).getName().equals(name))
					return (FunctionDescriptor)candidate;
		return null;
	}

	/** The function of that name having a signature of that arity, or null. */
	public FunctionDescriptor getFunction(QName name, int arity) {
		final FunctionDescriptor function = getFunction(name, false);
		return function != null && function.getSignature(arity) != null ? function : null;
	}

	/** The registered functions; remove() deregisters. */
	public synchronized Iterator<FunctionDescriptor> iterator() {
		final List<FunctionDescriptor> snapshot = new ArrayList<FunctionDescriptor>(m_functions.values());
		final Iterator<FunctionDescriptor> it = snapshot.iterator();
		return new Iterator<FunctionDescriptor>() {
			private FunctionDescriptor m_current;
			public boolean hasNext() { return it.hasNext(); }
			public FunctionDescriptor next() { return m_current = it.next(); }
			public void remove() { deregister(m_current.getName()); }
		};
	}
}
