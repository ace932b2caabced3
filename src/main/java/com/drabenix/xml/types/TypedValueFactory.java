package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;

/**
 * Creates the typed value class of a type id ({@link DataTypes}) or built-in type name. The untyped
 * kinds (ids below 10) and the string-derived types are string-like values keeping their id.
 */
public final class TypedValueFactory {

	/** A new empty value of type {@code typeId}; IllegalArgumentException for an unknown id. */
	public static TypedValue typedValueFor(int typeId) {
		switch (typeId) {
		case DataTypes.BOOLEAN: return new XSBoolean();
		case DataTypes.DECIMAL: return new XSDecimal();
		case DataTypes.FLOAT: return new XSFloat();
		case DataTypes.DOUBLE: return new XSDouble();
		case DataTypes.INTEGER: return new XSInteger();
		case DataTypes.LONG: return new XSLong();
		case DataTypes.INT: return new XSInt();
		case DataTypes.SHORT: return new XSShort();
		case DataTypes.BYTE: return new XSByte();
		case DataTypes.NON_NEGATIVE_INTEGER: return new XSNonNegativeInteger();
		case DataTypes.POSITIVE_INTEGER: return new XSPositiveInteger();
		case DataTypes.UNSIGNED_LONG: return new XSUnsignedLong();
		case DataTypes.UNSIGNED_INT: return new XSUnsignedInt();
		case DataTypes.UNSIGNED_SHORT: return new XSUnsignedShort();
		case DataTypes.NON_POSITIVE_INTEGER: case DataTypes.NEGATIVE_INTEGER: case DataTypes.UNSIGNED_BYTE:
			return XSInteger.ofType(typeId);
		case DataTypes.DATE_TIME: return new XSDateTime();
		case DataTypes.DATE: return new XSDate();
		case DataTypes.TIME: return new XSTime();
		case DataTypes.GYEAR_MONTH: return new XSGYearMonth();
		case DataTypes.GYEAR: return new XSGYear();
		case DataTypes.GMONTH_DAY: return new XSGMonthDay();
		case DataTypes.GDAY: return new XSGDay();
		case DataTypes.GMONTH: return new XSGMonth();
		case DataTypes.DURATION: return new XSDuration();
		case DataTypes.YEAR_MONTH_DURATION: return new XSYearMonthDuration();
		case DataTypes.DAY_TIME_DURATION: return new XSDayTimeDuration();
		case DataTypes.HEX_BINARY: return new XSHexBinary();
		case DataTypes.BASE64_BINARY: return new XSBase64Binary();
		case DataTypes.QNAME: return new XSQName();
		case DataTypes.UNTYPED_ATOMIC: return new XSUntypedAtomic();
		case DataTypes.ANY_URI: return new XSAnyURI();
		case DataTypes.LANGUAGE: return new XSLanguage();
		case DataTypes.STRING: return new XSString();
		default:
			if (typeId >= 0 && typeId < DataTypes.NAMES.length && DataTypes.NAMES[typeId] != null)
				return XSString.ofType(typeId);
			throw new IllegalArgumentException("unknown type id " + typeId);
		}
	}

	/** A new value of type {@code typeId} holding the lexical form {@code lexical} (null gives an empty value). */
	public static TypedValue typedValueFor(int typeId, CharSequence lexical) {
		TypedValue value = typedValueFor(typeId);
		value.attach(lexical);
		return value;
	}

	/** A new empty value of the built-in type named {@code typeName}, or null if it names none. */
	public static TypedValue typedValueFor(QName typeName) {
		SchemaType type = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(typeName);
		return type == null ? null : typedValueFor(type.getIntValue());
	}

	private TypedValueFactory() {
	}
}
