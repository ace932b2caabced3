package com.drabenix.xquery.io.pushdown;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.operator.Operator;

/**
 * Fields compared with a value.
 */
public interface SimpleRestriction extends Restriction {
	FieldSet getLeftHandSide();

	TypedValue getRightHandSide();

	void setRightHandSide(TypedValue value);

	void setOperator(Operator operator);

	int getInputMode();

	int getAxis();

	/** Whether only part of the predicate is pushed down (the rest is evaluated afterwards). */
	boolean isMarkedForPartialPushdown();
}
