package com.drabenix.xquery.compile;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.QueryRuntime;

/**
 * Static type tests on type ids (util.xml.DataTypes) used when deciding how a comparison can be
 * evaluated or pushed to a store.
 */
public class AnalysisTools {

	/** Whether the type is untyped (xs:untypedAtomic, xs:anyType and the other ids below 10). */
	public static boolean isUntyped(int type) {
		return type < DataTypes.ANY_URI;
	}

	/** Whether the type is numeric (xs:decimal, xs:float, xs:double and their subtypes). */
	public static boolean isNumeric(int type, QueryRuntime runtime) {
		return DataTypes.isDerivedFrom(type, DataTypes.DECIMAL) || type == DataTypes.FLOAT || type == DataTypes.DOUBLE;
	}

	/** Whether the type is the other or derived from it. */
	public static boolean subClassOf(int type, int other, QueryRuntime runtime) {
		return DataTypes.isDerivedFrom(type, other);
	}

	/**
	 * Whether values of the first type compare with values of the second by the rules of value
	 * comparison: same primitive type, both numeric, or either untyped.
	 */
	public static boolean conformDataType(int type, int other, QueryRuntime runtime) {
		if (isUntyped(type) || isUntyped(other))
			return true;
		if (isNumeric(type, runtime) && isNumeric(other, runtime))
			return true;
		return primitive(type) == primitive(other);
	}

	private static int primitive(int type) {
		int t = type;
		while (DataTypes.getBaseType(t) != DataTypes.ANY_ATOMIC_TYPE && DataTypes.getBaseType(t) != DataTypes.ANY_TYPE
			&& DataTypes.getBaseType(t) != DataTypes.ANY_SIMPLE_TYPE)
			t = DataTypes.getBaseType(t);
		return t == DataTypes.DAY_TIME_DURATION || t == DataTypes.YEAR_MONTH_DURATION ? DataTypes.DURATION : t;
	}
}
