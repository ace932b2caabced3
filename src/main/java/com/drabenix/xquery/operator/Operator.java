package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.codegen.MethodInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A comparison operator as pushed-down restrictions carry it. Each operator is a singleton; a
 * store layer may attach its own values to it in numbered property slots (see
 * {@link #getPropertyIdentifier()}).
 */
public abstract class Operator {

	private static final AtomicInteger m_nextProperty = new AtomicInteger();

	private final String m_name;
	private volatile Object[] m_properties = new Object[0];

	protected Operator(String name) {
		m_name = name;
	}

	/** Allocates a new property slot, valid on every operator. */
	public static int getPropertyIdentifier() {
		return m_nextProperty.getAndIncrement();
	}

	public synchronized void set(int property, Object value) {
		Object[] grown = new Object[Math.max(property + 1, m_properties.length)];
		System.arraycopy(m_properties, 0, grown, 0, m_properties.length);
		grown[property] = value;
		m_properties = grown;
	}

	/** The value in the slot, or null. */
	public Object get(int property) {
		Object[] properties = m_properties;
		return property < properties.length ? properties[property] : null;
	}

	/** The store feature needed to evaluate the operator on values of the type id, or null. */
	public abstract QName getPhysicalFeature(int type);

	/** The operator with its operands swapped (a &lt; b is b &gt; a). */
	public abstract Operator flip();

	/** The Java method of a compiled comparison; this engine interprets comparisons and has none. */
	public MethodInfo dispatch(int swapped, boolean overridden) {
		return null;
	}

	public String getName() {
		return m_name;
	}

	public String toString() {
		return m_name;
	}
}
