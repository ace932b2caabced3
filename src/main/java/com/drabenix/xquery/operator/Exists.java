package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;

/**
 * The existence test of a node (a path used as a condition).
 */
public final class Exists extends Operator {

	private static final Exists INSTANCE = new Exists();

	private Exists() {
		super("exists");
	}

	public static Exists getInstance() {
		return INSTANCE;
	}

	public Operator flip() {
		return Exists.getInstance();
	}

	public QName getPhysicalFeature(int type) {
		return XQueryFeatures.EXISTS_RESTRICTION;
	}
}
