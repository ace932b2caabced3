package com.drabenix.xquery.compile.types;

/**
 * An item type that may be named before it is known (e.g. a type from an imported schema); resolve
 * gives the type itself.
 */
public interface ResolvableItemType extends ItemType {

	ItemType resolve();
}
