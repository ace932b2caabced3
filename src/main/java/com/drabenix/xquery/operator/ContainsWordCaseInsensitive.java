/*
 * A stateless singleton operator for the case-insensitive word test. It maps every type id to the
 * same store feature.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;

/**
 * The case-insensitive word containment test.
 */
public final class ContainsWordCaseInsensitive extends Operator {

	private static final ContainsWordCaseInsensitive INSTANCE = new ContainsWordCaseInsensitive();

	private ContainsWordCaseInsensitive() {
		super("contains-word-case-insensitive");
	}

	public static ContainsWordCaseInsensitive getInstance() {
		return INSTANCE;
	}

	/**
	 * Flipping returns this same instance, so swapping the operands leaves the test unchanged.
	 */
	public Operator flip() {
		return ContainsWordCaseInsensitive.getInstance();
	}

	public QName getPhysicalFeature(int type) {
		return XQueryFeatures.CONTAINS_WORD_INSENSITIVE;
	}
}
