package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Atomizer;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.error.TypeException;

import java.util.ArrayList;
import java.util.List;

/**
 * The function conversion rules (XQuery 1.0, 3.1.5): a value passed where a sequence type is
 * expected is atomized when the type is atomic, untyped values are cast to it, numbers promoted
 * and URIs taken as strings; then the value must match the type.
 */
public final class Conversion {

	private Conversion() {
	}

	/** The value converted to the type; a type error naming what when it does not match. */
	public static List<Object> convert(List<Object> items, SequenceType type, String what) throws TLException {
		ItemType itemType = type.getItemType();
		List<Object> result = items;
		if (itemType instanceof AtomicType) {
			int target = ((AtomicType) itemType).getTypeId();
			result = new ArrayList<Object>(items.size());
			for (Object item : items)
				result.add(promote(Atomizer.toAtomic(item), target));
		}
		check(result, type, what);
		return result;
	}

	/** An atomic value converted towards the target type by casting untyped values and promotion. */
	public static Atomic promote(Atomic value, int target) throws TLException {
		if (value.isType(target) || target == DataTypes.ANY_ATOMIC_TYPE || target == DataTypes.ANY_SIMPLE_TYPE)
			return value;
		if (value.isUntyped())
			return Casting.cast(value, target);
		if ((target == DataTypes.DOUBLE || target == DataTypes.FLOAT) && value.isNumeric()
			&& !(target == DataTypes.FLOAT && value.getType() == DataTypes.DOUBLE))
			return Casting.cast(value, target);
		if (target == DataTypes.DECIMAL && value.isType(DataTypes.DECIMAL))
			return value;
		if (target == DataTypes.STRING && value.getType() == DataTypes.ANY_URI)
			return Casting.cast(value, target);
		return value;
	}

	/** Checks that the value matches the type. */
	public static void check(List<Object> items, SequenceType type, String what) throws TLException {
		if (!type.allows(items.size()))
			throw TypeException.mismatch(items.size() + " items", type + " for " + what);
		if (type.getItemType() != null)
			for (Object item : items)
				if (!type.getItemType().matches(item))
					throw TypeException.mismatch(describe(item), type + " for " + what);
	}

	private static String describe(Object item) {
		return item instanceof Atomic ? com.drabenix.xquery.compile.types.BaseAtomicType.getBaseAtomicType(
			((Atomic) item).getType()).toString() : item.toString();
	}
}
