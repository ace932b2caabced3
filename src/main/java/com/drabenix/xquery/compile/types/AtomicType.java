package com.drabenix.xquery.compile.types;

/**
 * An atomic item type.
 */
public interface AtomicType extends ItemType {

	/** The type id (util.xml.DataTypes). */
	int getTypeId();

	/** Whether this type is the given one or, unless exact, derived from it. */
	boolean matches(AtomicType type, boolean exact);
}
