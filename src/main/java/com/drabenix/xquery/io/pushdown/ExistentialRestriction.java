package com.drabenix.xquery.io.pushdown;

/**
 * The existence (or absence) of fields.
 */
public interface ExistentialRestriction {
	FieldSet getFieldSet();

	int getGlobalConditionSet();

	int getInputMode();

	int getAxis();

	boolean isGeneral();

	boolean isMarkedForPartialPushdown();
}
