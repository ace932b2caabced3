package com.drabenix.xquery.io.pushdown;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

/**
 * A document property compared with a value.
 */
public interface PropertyRestriction extends Restriction {
	QName getPropertyName();

	TypedValue getRightHandSide();

	int getInputMode();

	int getAxis();
}
