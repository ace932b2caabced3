package com.drabenix.xquery.optimizer.pushdown;

import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.functions.Property;

/**
 * A comparison that may be pushed down: its left operand and, for a property comparison, the
 * property.
 */
public interface PushdownRestriction {
	Refinable getLeftHandSide();

	/** The compared property, or null. */
	Property getProperty();
}
