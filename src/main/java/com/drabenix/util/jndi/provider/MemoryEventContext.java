/*
 * Every view keeps a flat map key as prefix plus name in one shared Namespace, so views differ
 * only in their prefix and environment. Writes change the map while holding the Namespace monitor,
 * then leave the lock and dispatch events to a copied listener list. A subcontext is itself a
 * bound value whose prefix ends in "/". Listing scans every key that starts with that prefix.
 */
package com.drabenix.util.jndi.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingListener;
import javax.naming.event.ObjectChangeListener;

/**
 * A view, under a name prefix, of an in-memory namespace. Names are flat strings: dotted names such
 * as "ServerConfiguration.Globals.Session" and slashed ones such as "java:comp/UserTransaction" are
 * stored whole; a subcontext is a view whose names get its own name and "/" as prefix. Listeners
 * hear of bindings made through any view: rebinding a bound name fires objectChanged, binding a
 * new one objectAdded and unbinding objectRemoved, synchronously and in registration order.
 */
public final class MemoryEventContext implements EventContext {

	/**
	 * CompositeName treats "/" as its component separator, but the String methods never use this
	 * parser; they store the name whole.
	 */
	private static final NameParser m_parser = new NameParser() {
		public Name parse(String name) throws NamingException {
			return new CompositeName(name);
		}
	};

	private final Namespace m_namespace;
	private final String m_prefix;
	/**
	 * Each view holds its own copy of the environment, filled by putAll. Changes made through one
	 * view do not reach views already created from it.
	 */
	private final Hashtable<Object, Object> m_environment = new Hashtable<Object, Object>();

	MemoryEventContext(Namespace namespace, String prefix, Hashtable<?, ?> environment) {
		m_namespace = namespace;
		m_prefix = prefix;
		if (environment != null) {
			m_environment.putAll(environment);
		}
	}

	/**
	 * Concatenates with no separator added. The root prefix "" keeps "a" as "a", and the prefix
	 * "jdbc/" turns "ds" into "jdbc/ds".
	 */
	private String full(String name) {
		return m_prefix + name;
	}

	public Object lookup(String name) throws NamingException {
		// An empty name yields a fresh view of the same prefix with a copy of the environment, not
		// a bound object.
		if (name.length() == 0) {
			return new MemoryEventContext(m_namespace, m_prefix, m_environment);
		}
		synchronized (m_namespace) {
			String key = full(name);
			// Checks containsKey rather than testing get for null, because LinkedHashMap allows
			// null values, so a name bound to null still looks up as null instead of failing.
			if (!m_namespace.m_bindings.containsKey(key)) {
				throw new NameNotFoundException(key);
			}
			return m_namespace.m_bindings.get(key);
		}
	}

	public void bind(String name, Object obj) throws NamingException {
		String key = full(name);
		synchronized (m_namespace) {
			if (m_namespace.m_bindings.containsKey(key)) {
				throw new NameAlreadyBoundException(key);
			}
			m_namespace.m_bindings.put(key, obj);
		}
		// Listeners run on the caller's thread after the lock is released, so a listener can call
		// back into the namespace.
		fire(NamingEvent.OBJECT_ADDED, key, null, obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		String key = full(name);
		boolean bound;
		Object old;
		synchronized (m_namespace) {
			// Uses containsKey, not old != null, so rebinding a name bound to null still fires
			// OBJECT_CHANGED.
			bound = m_namespace.m_bindings.containsKey(key);
			old = m_namespace.m_bindings.put(key, obj);
		}
		fire(bound ? NamingEvent.OBJECT_CHANGED : NamingEvent.OBJECT_ADDED, key, old, obj);
	}

	public void unbind(String name) throws NamingException {
		String key = full(name);
		boolean bound;
		Object old;
		synchronized (m_namespace) {
			bound = m_namespace.m_bindings.containsKey(key);
			old = m_namespace.m_bindings.remove(key);
		}
		// Unbinding a name that is not bound does nothing and fires no event.
		if (bound) {
			fire(NamingEvent.OBJECT_REMOVED, key, old, null);
		}
	}

	/**
	 * Not atomic. A missing old name fails in lookup, and a taken new name fails in bind, both
	 * before any change. Otherwise listeners see OBJECT_ADDED for the new name, then
	 * OBJECT_REMOVED for the old one.
	 */
	public void rename(String oldName, String newName) throws NamingException {
		Object obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		List<NameClassPair> pairs = new ArrayList<NameClassPair>();
		for (Binding binding : bindingsUnder(name)) {
			pairs.add(new NameClassPair(binding.getName(), binding.getClassName()));
		}
		return new Enumeration<NameClassPair>(pairs);
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return new Enumeration<Binding>(bindingsUnder(name));
	}

	/** The bindings below the named context (this one when the name is empty), relative to it. */
	private List<Binding> bindingsUnder(String name) throws NamingException {
		// Example: listing "jdbc" from the root takes base "jdbc/" from the subcontext view, so
		// the key "jdbc/ds" is reported as "ds". If the name is bound to anything other than a
		// view, lookupContext throws.
		String base = name.length() == 0 ? m_prefix : ((MemoryEventContext) lookupContext(name)).m_prefix;
		List<Binding> result = new ArrayList<Binding>();
		synchronized (m_namespace) {
			for (Map.Entry<String, Object> entry : m_namespace.m_bindings.entrySet()) {
				// This is a plain prefix test, so entries at any depth are returned with their
				// remaining "/" or "." parts. From the root (base "") every binding is returned,
				// in the map's insertion order.
				if (entry.getKey().startsWith(base)) {
					result.add(new Binding(entry.getKey().substring(base.length()), entry.getValue()));
				}
			}
		}
		return result;
	}

	private Context lookupContext(String name) throws NamingException {
		Object obj = lookup(name);
		if (!(obj instanceof MemoryEventContext)) {
			throw new NamingException(full(name) + " is not a context");
		}
		return (Context) obj;
	}

	public void destroySubcontext(String name) throws NamingException {
		String key = full(name);
		synchronized (m_namespace) {
			// Drops every key under "name/" without firing events. The unbind below then removes,
			// and reports, only the subcontext binding itself.
			m_namespace.m_bindings.keySet().removeIf(k -> k.startsWith(key + "/"));
		}
		unbind(name);
	}

	public Context createSubcontext(String name) throws NamingException {
		// Example: createSubcontext("jdbc") on the root gives prefix "jdbc/". If the name is
		// already taken, bind throws and the new view is never bound.
		MemoryEventContext context = new MemoryEventContext(m_namespace, full(name) + "/", m_environment);
		bind(name, context);
		return context;
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(String name) {
		return m_parser;
	}

	public String composeName(String name, String prefix) {
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	public Object addToEnvironment(String propName, Object propVal) {
		return m_environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) {
		return m_environment.remove(propName);
	}

	public Hashtable<?, ?> getEnvironment() {
		return new Hashtable<Object, Object>(m_environment);
	}

	public void close() {
	}

	public String getNameInNamespace() {
		// "jdbc/" becomes "jdbc", and the root returns "".
		return m_prefix.endsWith("/") ? m_prefix.substring(0, m_prefix.length() - 1) : m_prefix;
	}

	/**
	 * Registers a listener for the named binding (OBJECT_SCOPE) or for the names below it, separated
	 * by "." or "/" (ONELEVEL_SCOPE and SUBTREE_SCOPE).
	 */
	public void addNamingListener(String target, int scope, NamingListener listener) {
		synchronized (m_namespace) {
			// The target is stored as a full name and need not be bound yet. Registrations are
			// appended, so dispatch follows registration order, and registering the same listener
			// twice delivers each event twice.
			m_namespace.m_listeners.add(new Registration(full(target), scope, listener));
		}
	}

	public void removeNamingListener(NamingListener listener) {
		synchronized (m_namespace) {
			// Compares by identity and removes every registration of that listener.
			m_namespace.m_listeners.removeIf(r -> r.m_listener == listener);
		}
	}

	public boolean targetMustExist() {
		return false;
	}

	private void fire(int type, String name, Object oldObj, Object newObj) {
		List<Registration> listeners;
		synchronized (m_namespace) {
			// The snapshot lets a listener add or remove registrations during dispatch without a
			// ConcurrentModificationException. Such changes take effect from the next event.
			listeners = new ArrayList<Registration>(m_namespace.m_listeners);
		}
		// An added event carries no old binding and a removed event no new one. Both carry the
		// full key, not a name relative to the listener's view.
		Binding oldBinding = type == NamingEvent.OBJECT_ADDED ? null : new Binding(name, oldObj);
		Binding newBinding = type == NamingEvent.OBJECT_REMOVED ? null : new Binding(name, newObj);
		for (Registration registration : listeners) {
			if (registration.matches(name)) {
				// Each matching registration gets its own event object, with this view as the
				// source.
				NamingEvent event = new NamingEvent(this, type, newBinding, oldBinding, null);
				NamingListener listener = registration.m_listener;
				// A listener that lacks the interface for this event type is skipped; for example,
				// an ObjectChangeListener alone never hears of additions.
				if (type == NamingEvent.OBJECT_CHANGED && listener instanceof ObjectChangeListener) {
					((ObjectChangeListener) listener).objectChanged(event);
				} else if (type == NamingEvent.OBJECT_ADDED && listener instanceof NamespaceChangeListener) {
					((NamespaceChangeListener) listener).objectAdded(event);
				} else if (type == NamingEvent.OBJECT_REMOVED && listener instanceof NamespaceChangeListener) {
					((NamespaceChangeListener) listener).objectRemoved(event);
				}
			}
		}
	}

	// The Name forms delegate to the String forms.

	public Object lookup(Name name) throws NamingException {
		// The Name's string form becomes the same flat key that the String methods use.
		return lookup(name.toString());
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		return list(name.toString());
	}

	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name.toString());
	}

	public Object lookupLink(Name name) throws NamingException {
		return lookup(name.toString());
	}

	public NameParser getNameParser(Name name) {
		return m_parser;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// Clones the prefix so the caller's Name is not modified by addAll.
		return ((Name) prefix.clone()).addAll(name);
	}

	public void addNamingListener(Name target, int scope, NamingListener listener) {
		addNamingListener(target.toString(), scope, listener);
	}

	/** The bindings and listeners shared by every view. */
	static final class Namespace {
		/**
		 * Insertion order fixes the order of listings. Putting to an existing key keeps its
		 * position, so a rebind does not move a name.
		 */
		final Map<String, Object> m_bindings = new LinkedHashMap<String, Object>();
		final List<Registration> m_listeners = new ArrayList<Registration>();

		/**
		 * Locks the Namespace itself, the same monitor as the synchronized (m_namespace) blocks in
		 * the views.
		 */
		synchronized void clear() {
			m_bindings.clear();
			m_listeners.clear();
		}
	}

	private static final class Registration {
		final String m_target;
		final int m_scope;
		final NamingListener m_listener;

		Registration(String target, int scope, NamingListener listener) {
			m_target = target;
			m_scope = scope;
			m_listener = listener;
		}

		/**
		 * Example: target "ServerConfiguration.Globals" at ONELEVEL_SCOPE matches
		 * "ServerConfiguration.Globals.Session" because the next char is '.' and no separator
		 * follows. "...Globals.Session.Timeout" matches only at SUBTREE_SCOPE, and
		 * "ServerConfiguration.GlobalsX" matches at neither.
		 */
		boolean matches(String name) {
			if (name.equals(m_target)) {
				return true;
			}
			if (m_scope == OBJECT_SCOPE || !name.startsWith(m_target) || name.length() == m_target.length()) {
				return false;
			}
			// A target that is empty or ends in "/" (a subcontext's own prefix) already ends at a
			// separator, so the next char is the first char of the child.
			boolean bare = m_target.length() == 0 || m_target.endsWith("/");
			int start = bare ? m_target.length() : m_target.length() + 1;
			char separator = name.charAt(m_target.length());
			if (!bare && separator != '.' && separator != '/') {
				return false;
			}
			// The && binds tighter than ||, so SUBTREE_SCOPE accepts any depth, while
			// ONELEVEL_SCOPE accepts only if no "." or "/" follows the start.
			return m_scope == SUBTREE_SCOPE || name.indexOf('.', start) < 0
				&& name.indexOf('/', start) < 0;
		}
	}

	private static final class Enumeration<T> implements NamingEnumeration<T> {
		private final Iterator<T> m_iterator;

		Enumeration(List<T> items) {
			// The unmodifiable wrapper makes the iterator's remove throw. The list is built fresh
			// for each call, so the enumeration does not follow later bindings.
			m_iterator = Collections.unmodifiableList(items).iterator();
		}

		public T next() {
			return m_iterator.next();
		}

		public boolean hasMore() {
			return m_iterator.hasNext();
		}

		public boolean hasMoreElements() {
			return m_iterator.hasNext();
		}

		public T nextElement() {
			if (!m_iterator.hasNext()) {
				throw new NoSuchElementException();
			}
			return m_iterator.next();
		}

		public void close() {
		}
	}
}
