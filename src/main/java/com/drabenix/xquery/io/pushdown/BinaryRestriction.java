package com.drabenix.xquery.io.pushdown;

/**
 * Fields compared with other fields of the same sequence.
 */
public interface BinaryRestriction extends Restriction {
	FieldSet getLeftHandSide();

	FieldSet getRightHandSide();
}
