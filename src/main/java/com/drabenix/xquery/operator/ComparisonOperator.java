/*
 * Finds the store feature a value comparison needs for a given atomic type id. The concrete
 * comparison singletons share this one lookup and differ only in their name and their flip.
 */
package com.drabenix.xquery.operator;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryFeatures;
import com.drabenix.xquery.compile.types.BaseAtomicType;

/**
 * A value comparison operator (eq, ne, lt, le, gt, ge): its store feature is the comparison
 * feature of the compared type.
 */
public abstract class ComparisonOperator extends Operator {

	protected ComparisonOperator(String name) {
		super(name);
	}

	public QName getPhysicalFeature(int type) {
		BaseAtomicType atomic = BaseAtomicType.getBaseAtomicType(type);
		// A type id with no base atomic type gives the empty name. That name matches no case, and
		// because atomic is null it also falls through to a null result.
		String name = atomic == null ? "" : atomic.getTypeName().getLocalName().toString();
		switch (name) {
		case "string": case "normalizedString": case "token": case "language": case "NMTOKEN": case "Name":
		case "NCName": case "ID": case "IDREF": case "ENTITY": return XQueryFeatures.STRING_COMPARISON;
		case "untypedAtomic": case "anySimpleType": case "anyAtomicType": return XQueryFeatures.UNTYPED_COMPARISON;
		case "boolean": return XQueryFeatures.BOOLEAN_COMPARISON;
		case "decimal": return XQueryFeatures.DECIMAL_COMPARISON;
		case "double": return XQueryFeatures.DOUBLE_COMPARISON;
		case "float": return XQueryFeatures.FLOAT_COMPARISON;
		case "dateTime": return XQueryFeatures.DATETIME_COMPARISON;
		case "date": return XQueryFeatures.DATE_COMPARISON;
		case "time": return XQueryFeatures.TIME_COMPARISON;
		case "duration": case "dayTimeDuration": case "yearMonthDuration": return XQueryFeatures.DURATION_COMPARISON;
		case "gDay": return XQueryFeatures.GDAY_COMPARISON;
		case "gMonth": return XQueryFeatures.GMONTH_COMPARISON;
		case "gMonthDay": return XQueryFeatures.GMONTHDAY_COMPARISON;
		case "gYear": return XQueryFeatures.GYEAR_COMPARISON;
		case "gYearMonth": return XQueryFeatures.GYEARMONTH_COMPARISON;
		case "anyURI": return XQueryFeatures.ANYURI_COMPARISON;
		case "hexBinary": return XQueryFeatures.HEXBINARY_COMPARISON;
		// Any name not listed above gives the integer feature only when the type reports itself as
		// an integer type, so integer types share one feature. Every other unlisted type gives
		// null.
		default: return atomic != null && atomic.isInteger() ? XQueryFeatures.INTEGER_COMPARISON : null;
		}
	}
}
