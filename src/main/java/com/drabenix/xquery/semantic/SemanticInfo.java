package com.drabenix.xquery.semantic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of meaning a document part can carry (a title, a hyperlink, plain text...): a name in a
 * namespace with a description and the class of the values reported with it. Instances are unique
 * per name and compared by identity.
 */
public interface SemanticInfo {
	String getNamespaceURI();

	String getLocalName();

	String getDescription();

	/** The class of the values consumers receive with this information. */
	Class<?> getValueClass();

	/** The information of that name, created on first use. */
	static SemanticInfo getInstance(final String namespaceURI, final String localName, final String description,
		final Class<?> valueClass) {
		return Registry.m_infos.computeIfAbsent(namespaceURI + ' ' + localName, key -> new SemanticInfo() {
			public String getNamespaceURI() { return namespaceURI; }
			public String getLocalName() { return localName; }
			public String getDescription() { return description; }
			public Class<?> getValueClass() { return valueClass; }
			@Override
			public String toString() { return '{' + namespaceURI + '}' + localName; }
		});
	}

	/** The instances by name. */
	final class Registry {
		static final Map<String, SemanticInfo> m_infos = new ConcurrentHashMap<String, SemanticInfo>();

		private Registry() {}
	}
}
