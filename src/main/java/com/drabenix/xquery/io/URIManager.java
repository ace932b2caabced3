package com.drabenix.xquery.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URI map of the server: URI prefixes standing for others (defined from the map document),
 * applied to the URIs queries name. refresh() forgets the map when its document changes, so it is
 * defined again.
 */
public final class URIManager {
	private static final Map<String, String> m_map = new ConcurrentHashMap<String, String>();

	private URIManager() {}

	/** Maps URIs starting with from to the same URIs starting with to. */
	public static void define(String from, String to) {
		m_map.put(from, to);
	}

	/** The URI with its longest mapped prefix replaced; the URI itself when none applies. */
	public static String resolve(CharSequence uri) {
		final String s = uri.toString();
		String prefix = null;
		String target = null;
		for (Map.Entry<String, String> e : m_map.entrySet())
			if (s.startsWith(e.getKey()) && (prefix == null || e.getKey().length() > prefix.length())) {
				prefix = e.getKey();
				target = e.getValue();
			}
		return prefix == null ? s : target + s.substring(prefix.length());
	}

	public static void refresh() {
		m_map.clear();
	}
}
