package com.drabenix.util.xml;

/**
 * Type ids of the XML Schema built-in types, shared by {@code TypedValue.getTypeId()},
 * {@link SchemaType#getIntValue()}, the marshalling protocol and stored data. Ids below 10 are the
 * untyped kinds; from 10 the built-in types follow in alphabetical order. {@link #NAMES} gives the
 * local name of each id, null where an id is unused.
 */
public final class DataTypes {

	public static final int NONE = 0;
	public static final int ANY_TYPE = 1;
	public static final int ANY_SIMPLE_TYPE = 2;
	public static final int ANY_ATOMIC_TYPE = 3;
	public static final int UNTYPED_ATOMIC = 4;
	public static final int UNTYPED = 5;
	public static final int BOOLEAN = 12;
	public static final int ANY_URI = 10;
	public static final int QNAME = 46;
	public static final int NOTATION = 44;
	public static final int BASE64_BINARY = 11;
	public static final int HEX_BINARY = 28;
	public static final int DECIMAL = 17;
	public static final int FLOAT = 22;
	public static final int DOUBLE = 18;
	public static final int INTEGER = 33;
	public static final int NON_POSITIVE_INTEGER = 42;
	public static final int NEGATIVE_INTEGER = 38;
	public static final int LONG = 35;
	public static final int INT = 32;
	public static final int SHORT = 47;
	public static final int BYTE = 13;
	public static final int NON_NEGATIVE_INTEGER = 41;
	public static final int UNSIGNED_LONG = 53;
	public static final int UNSIGNED_INT = 52;
	public static final int UNSIGNED_SHORT = 54;
	public static final int UNSIGNED_BYTE = 51;
	public static final int POSITIVE_INTEGER = 45;
	public static final int DURATION = 19;
	public static final int YEAR_MONTH_DURATION = 55;
	public static final int DAY_TIME_DURATION = 16;
	public static final int DATE_TIME = 15;
	public static final int TIME = 49;
	public static final int DATE = 14;
	public static final int GYEAR_MONTH = 27;
	public static final int GYEAR = 26;
	public static final int GMONTH_DAY = 25;
	public static final int GDAY = 23;
	public static final int GMONTH = 24;
	public static final int STRING = 48;
	public static final int NORMALIZED_STRING = 43;
	public static final int TOKEN = 50;
	public static final int LANGUAGE = 34;
	public static final int NMTOKEN = 39;
	public static final int NMTOKENS = 40;
	public static final int NAME = 36;
	public static final int NCNAME = 37;
	public static final int ID = 29;
	public static final int IDREF = 30;
	public static final int IDREFS = 31;
	public static final int ENTITY = 21;
	public static final int ENTITIES = 20;

	/** Local name (in the XML Schema namespace) of each type id; null for unused ids. */
	public static final String[] NAMES = new String[YEAR_MONTH_DURATION + 1];

	static {
		String[] names = { "none", "anyType", "anySimpleType", "anyAtomicType", "untypedAtomic", "untyped", null, null,
			null, null, "anyURI", "base64Binary", "boolean", "byte", "date", "dateTime", "dayTimeDuration", "decimal",
			"double", "duration", "ENTITIES", "ENTITY", "float", "gDay", "gMonth", "gMonthDay", "gYear", "gYearMonth",
			"hexBinary", "ID", "IDREF", "IDREFS", "int", "integer", "language", "long", "Name", "NCName",
			"negativeInteger", "NMTOKEN", "NMTOKENS", "nonNegativeInteger", "nonPositiveInteger", "normalizedString",
			"NOTATION", "positiveInteger", "QName", "short", "string", "time", "token", "unsignedByte", "unsignedInt",
			"unsignedLong", "unsignedShort", "yearMonthDuration" };
		System.arraycopy(names, 0, NAMES, 0, names.length);
	}

	/** The type from which {@code typeId} is derived by restriction (anyType for the roots). */
	public static int getBaseType(int typeId) {
		switch (typeId) {
		case NONE: case ANY_TYPE: return ANY_TYPE;
		case ANY_SIMPLE_TYPE: case UNTYPED: return ANY_TYPE;
		case ANY_ATOMIC_TYPE: case NMTOKENS: case IDREFS: case ENTITIES: return ANY_SIMPLE_TYPE;
		case INTEGER: return DECIMAL;
		case NON_POSITIVE_INTEGER: case LONG: case NON_NEGATIVE_INTEGER: return INTEGER;
		case NEGATIVE_INTEGER: return NON_POSITIVE_INTEGER;
		case INT: return LONG;
		case SHORT: return INT;
		case BYTE: return SHORT;
		case UNSIGNED_LONG: case POSITIVE_INTEGER: return NON_NEGATIVE_INTEGER;
		case UNSIGNED_INT: return UNSIGNED_LONG;
		case UNSIGNED_SHORT: return UNSIGNED_INT;
		case UNSIGNED_BYTE: return UNSIGNED_SHORT;
		case YEAR_MONTH_DURATION: case DAY_TIME_DURATION: return DURATION;
		case NORMALIZED_STRING: return STRING;
		case TOKEN: return NORMALIZED_STRING;
		case LANGUAGE: case NMTOKEN: case NAME: return TOKEN;
		case NCNAME: return NAME;
		case ID: case IDREF: case ENTITY: return NCNAME;
		default: return ANY_ATOMIC_TYPE;
		}
	}

	/** Whether {@code typeId} is {@code ancestorId} or derived from it. */
	public static boolean isDerivedFrom(int typeId, int ancestorId) {
		for (int t = typeId; ; t = getBaseType(t)) {
			if (t == ancestorId)
				return true;
			if (t == ANY_TYPE)
				return false;
		}
	}

	/** The type id of the local name in the XML Schema namespace, or -1. */
	public static int getIdByName(CharSequence localName) {
		String s = localName.toString();
		for (int i = 0; i < NAMES.length; i++)
			if (s.equals(NAMES[i]))
				return i;
		return -1;
	}

	private DataTypes() {
	}
}
