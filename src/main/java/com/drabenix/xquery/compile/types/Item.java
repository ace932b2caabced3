package com.drabenix.xquery.compile.types;

/**
 * The type item(), which every item matches.
 */
public interface Item extends ItemType {

	ItemType ITEM = new KindType(KindType.ANY_ITEM, null);
}
