package com.drabenix.xquery.fulltext.model;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.QueryRuntime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes the full-text models of one custom model id; factories are registered by id (a
 * collection's semantic model) and found by it.
 */
public abstract class FullTextModelFactory {
	private static final Map<String, FullTextModelFactory> m_factories = new ConcurrentHashMap<String, FullTextModelFactory>();

	protected FullTextModelFactory() {}

	public static void register(String id, FullTextModelFactory factory) {
		m_factories.put(id, factory);
	}

	public static void deregister(String id) {
		m_factories.remove(id);
	}

	/** The factory registered under the id, or else one compatible with it; null when none is. */
	public static FullTextModelFactory getInstance(CharSequence id) {
		final FullTextModelFactory factory = m_factories.get(id.toString());
		if (factory != null)
			return factory;
		final CharArrayReference name = new CharString(id.toString());
		for (FullTextModelFactory candidate : m_factories.values())
			if (candidate.isCompatibleWith(name))
				return candidate;
		return null;
	}

	/** The id the factory is known by. */
	public abstract String getPublicId();

	/** Whether the factory's models serve documents of that model id or namespace. */
	public abstract boolean isCompatibleWith(CharArrayReference id);

	protected abstract FullTextModel generate(QueryRuntime runtime) throws TLException;
}
