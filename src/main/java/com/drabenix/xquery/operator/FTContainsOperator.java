/*
 * A singleton operator for full-text containment. getPhysicalFeature ignores the type id and
 * answers the same feature for every type.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;

/**
 * The full-text containment operator (ftcontains).
 */
public final class FTContainsOperator extends Operator {

	private static final FTContainsOperator INSTANCE = new FTContainsOperator();

	private FTContainsOperator() {
		super("ftcontains");
	}

	public static FTContainsOperator getInstance() {
		return INSTANCE;
	}

	/**
	 * Swapping the operands returns this same instance.
	 */
	public Operator flip() {
		return FTContainsOperator.getInstance();
	}

	public QName getPhysicalFeature(int type) {
		return XQueryFeatures.FTCONTAINS;
	}
}
