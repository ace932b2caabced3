/*
 * Part of the stand-in for the native store (JNI libraries tljs and tlasync): a condition the Java
 * side added to an XML-layer query (com.drabenix.xquery.tlx.predicate.BasicPredicateSet): a field
 * number, an operator (com.drabenix.xquery.tlx.TLXOperator) and a value. A document passes it when
 * one of its nodes of that field has a value that compares so with the value, as strings.
 */
package nativestore;

import nativestore.StoreDocument.StoreNode;

/**
 * A field compared with a value.
 */
public final class StoreCondition {
	/** The comparison operators of TLXOperator this condition evaluates (EQUAL to GREATER_THAN_EQUAL). */
	private static final int EQUAL = 0, NOT_EQUAL = 1, LESS_THAN = 2, LESS_THAN_EQUAL = 3, GREATER_THAN = 4;
	private final int m_field;
	private final int m_operator;
	private final String m_value;

	public StoreCondition(int field, int operator, String value) {
		m_field = field;
		m_operator = operator;
		m_value = value;
	}

	/** Whether a node of the document passes the condition. */
	public boolean holds(StoreDocument document) {
		for (StoreNode node : document.getNodes())
			if (node.m_field == m_field && test(node.m_value.compareTo(m_value)))
				return true;
		return false;
	}

	private boolean test(int c) {
		switch (m_operator) {
		case EQUAL: return c == 0;
		case NOT_EQUAL: return c != 0;
		case LESS_THAN: return c < 0;
		case LESS_THAN_EQUAL: return c <= 0;
		case GREATER_THAN: return c > 0;
		default: return c >= 0;
		}
	}
}
