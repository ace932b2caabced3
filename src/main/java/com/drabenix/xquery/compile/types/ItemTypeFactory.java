package com.drabenix.xquery.compile.types;

import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;

/**
 * Makes the item type of a stored node or value from its node kind, data type and name.
 */
public final class ItemTypeFactory {

	private ItemTypeFactory() {
	}

	/**
	 * @param nodeType the node kind (util.xml.NodeTypes); a typed value (or a negative kind) stands
	 *            for an atomic value
	 * @param dataType the type id (util.xml.DataTypes) of the node's or value's typed value
	 * @param name the node's name, or null
	 */
	public static ItemType getItemType(int nodeType, int dataType, QName name) {
		if (nodeType < 0 || nodeType == NodeTypes.TYPED_VALUE) {
			ItemType atomic = BaseAtomicType.getBaseAtomicType(dataType);
			return atomic != null ? atomic : Item.ITEM;
		}
		return new KindType(nodeType, name, dataType);
	}
}
