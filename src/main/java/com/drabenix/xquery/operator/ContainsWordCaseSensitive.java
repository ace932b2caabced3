/*
 * A singleton operator for the case-sensitive word test. It maps every type id to one store
 * feature, whatever type is compared.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;

/**
 * The case-sensitive word containment test.
 */
public final class ContainsWordCaseSensitive extends Operator {

	private static final ContainsWordCaseSensitive INSTANCE = new ContainsWordCaseSensitive();

	private ContainsWordCaseSensitive() {
		super("contains-word");
	}

	public static ContainsWordCaseSensitive getInstance() {
		return INSTANCE;
	}

	/**
	 * The flip is the operator itself, so operand order never changes it.
	 */
	public Operator flip() {
		return ContainsWordCaseSensitive.getInstance();
	}

	public QName getPhysicalFeature(int type) {
		return XQueryFeatures.CONTAINS_WORD_SENSITIVE;
	}
}
