/*
 * Turns a Java object bound to an external variable into a flat list of query items. toItems first
 * picks the type to convert to, then hands the value to add, which recurses through arrays and
 * collections. add appends atomics, the items of input sequences and the documents of queriables.
 * Numbers are cast to the declared atomic type, or to a default numeric type when none is
 * declared. Any other object is cast from its string form.
 */
package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.compile.types.AtomicType;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Execution;
import com.drabenix.xquery.dynamic.Values;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The items of a value a query context binds to an external variable: strings and numbers (cast
 * to the declared atomic type), typed values, input sequences, queriables (their documents) and
 * arrays or collections of these.
 */
final class ExternalValues {

	private ExternalValues() {
	}

	/**
	 * @param type the declared type, or null
	 * @param boundType the type the context gives the binding (e.g. "xs:string"), used when none is declared
	 */
	static List<Object> toItems(Execution execution, Object value, SequenceType type, String boundType) throws TLException {
		SequenceType effective = type;
		if (effective == null && boundType != null) {
			// The local name is the text after the first ':', so "xs:string" gives "string". With
			// no colon, indexOf returns -1 and the whole name is used. If forName finds no type,
			// effective stays null.
			BaseAtomicType atomic = BaseAtomicType.forName(boundType.substring(boundType.indexOf(':') + 1).trim());
			if (atomic != null)
				effective = new SequenceType((ItemType) atomic, SequenceType.ZERO_OR_MORE);
		}
		List<Object> items = new ArrayList<Object>();
		add(execution, value, effective, items);
		return items;
	}

	private static void add(Execution execution, Object value, SequenceType type, List<Object> items) throws TLException {
		// A type that is absent or not atomic gives UNTYPED_ATOMIC. The number branches then use
		// their own default instead: INTEGER for an Integer, DOUBLE for a Float, DECIMAL for a
		// BigDecimal.
		int target = type != null && type.getItemType() instanceof AtomicType
			? ((AtomicType) type.getItemType()).getTypeId() : DataTypes.UNTYPED_ATOMIC;
		if (value == null)
			return;
		// Elements are added with the same type, so nested arrays and collections flatten in
		// order. A null element adds nothing.
		if (value instanceof Object[])
			for (Object element : (Object[]) value)
				add(execution, element, type, items);
		else if (value instanceof Collection)
			for (Object element : (Collection<?>) value)
				add(execution, element, type, items);
		else if (value instanceof TypedValue) {
			Atomic atomic = Values.toAtomic((TypedValue) value);
			// Values.toAtomic may return null; that value then adds no item.
			if (atomic != null)
				items.add(atomic);
		} else if (value instanceof InputSequence)
			items.addAll(Values.toItems((InputSequence) value, null));
		else if (value instanceof Queriable) {
			Queriable queriable = (Queriable) value;
			// A queriable that is a collection gives all its documents; otherwise it gives its
			// single document.
			items.addAll(Values.toItems(queriable.isCollection(execution) ? queriable.loadCollection(execution, LoadOptions.DEFAULT)
				: queriable.loadDocument(execution, LoadOptions.DEFAULT), null));
		} else if (value instanceof Boolean)
			items.add(Atomic.of(((Boolean) value).booleanValue()));
		else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof BigInteger)
			items.add(Casting.cast(Atomic.of(new BigInteger(value.toString())), target == DataTypes.UNTYPED_ATOMIC
				? DataTypes.INTEGER : target));
		else if (value instanceof Double || value instanceof Float)
			items.add(Casting.cast(Atomic.of(((Number) value).doubleValue()), target == DataTypes.UNTYPED_ATOMIC
				? DataTypes.DOUBLE : target));
		else if (value instanceof BigDecimal)
			items.add(Casting.cast(new Atomic(DataTypes.DECIMAL, value), target == DataTypes.UNTYPED_ATOMIC
				? DataTypes.DECIMAL : target));
		else
			items.add(Casting.cast(Atomic.untyped(value.toString()), target));
	}
}
