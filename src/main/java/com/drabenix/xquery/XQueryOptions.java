package com.drabenix.xquery;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the options a query may declare ("declare option") or the host may set. Each option
 * is registered once under its name with the kind of value it takes; reads fall back from the
 * query context to the engine's execution context and then to the caller's default.
 */
public final class XQueryOptions {
	/** Kinds of option values. */
	public static final int STRING = 0;
	public static final int BOOLEAN = 1;
	public static final int POSITIVE_INTEGER = 2;

	private static final Map<String, QName> m_options = new ConcurrentHashMap<String, QName>();
	private static final Map<QName, Integer> m_kinds = new ConcurrentHashMap<QName, Integer>();

	/** Host options answered by ExecutionContext.getOption. */
	public static final QName PRODUCT_NAME = addOption(Namespaces.TIG_URI.toString(), "product-name");
	public static final QName PRODUCT_VERSION = addOption(Namespaces.TIG_URI.toString(), "product-version");
	public static final QName DATABASE_VERSION = addOption(Namespaces.TIG_URI.toString(), "database-version");
	/** The dialect of queries that do not say ("Nov2003", "Nov2005", "Jan2007", "1.0"). */
	public static final QName DEFAULT_XQUERY_VERSION = addOption(Namespaces.TIG_URI.toString(), "default-xquery-version");
	public static final QName VALIDATION_VERSION = addOption(Namespaces.TIG_URI.toString(), "validation-version");

	private XQueryOptions() {}

	public static QName addOption(String namespace, String name) {
		return add(namespace, name, STRING);
	}

	public static QName addBooleanOption(String namespace, String name) {
		return add(namespace, name, BOOLEAN);
	}

	public static QName addPositiveIntegerOption(String namespace, String name) {
		return add(namespace, name, POSITIVE_INTEGER);
	}

	private static synchronized QName add(String namespace, String name, int kind) {
		final String key = key(namespace, name);
		QName qname = m_options.get(key);
		if (qname == null) {
			qname = new QName(namespace, name);
			m_options.put(key, qname);
		}
		m_kinds.put(qname, Integer.valueOf(kind));
		return qname;
	}

	private static String key(CharSequence namespace, CharSequence name) {
		return (namespace == null ? "" : namespace.toString()) + '}' + name;
	}

	/** The registered option of that name (the very QName addOption returned), or null. */
	public static QName getOption(String namespace, String name) {
		return m_options.get(key(namespace, name));
	}

	/** The kind of a registered option (STRING, BOOLEAN, POSITIVE_INTEGER), or -1. */
	public static int getKind(QName option) {
		final Integer kind = option == null ? null : m_kinds.get(option);
		return kind == null ? -1 : kind.intValue();
	}

	/** Whether the value is acceptable for the option's kind. */
	public static boolean isValid(QName option, CharSequence value) {
		switch (getKind(option)) {
			case BOOLEAN:
				return parseBoolean(value) != null;
			case POSITIVE_INTEGER:
				return parseInt(value, -1) > 0;
			default:
				return true;
		}
	}

	public static boolean getBooleanOption(QueryContext context, QName option, boolean defaultValue) {
		final Boolean value = parseBoolean(context == null ? null : context.getOption(option));
		return value == null ? defaultValue : value.booleanValue();
	}

	public static boolean getBooleanOption(XQueryEngine engine, QName option, boolean defaultValue) {
		final Boolean value = parseBoolean(engineOption(engine, option));
		return value == null ? defaultValue : value.booleanValue();
	}

	public static int getIntOption(QueryContext context, QName option, int defaultValue) {
		return parseInt(context == null ? null : context.getOption(option), defaultValue);
	}

	public static int getIntOption(XQueryEngine engine, QName option, int defaultValue) {
		return parseInt(engineOption(engine, option), defaultValue);
	}

	private static CharArrayReference engineOption(XQueryEngine engine, QName option) {
		return engine == null || engine.getExecutionContext() == null ? null : engine.getExecutionContext().getOption(option);
	}

	private static Boolean parseBoolean(CharSequence value) {
		if (value == null)
			return null;
		final String s = value.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"))
			return Boolean.FALSE;
		return null;
	}

	private static int parseInt(CharSequence value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
