/*
 * Holds one SchemaType for each DataTypes id that has a name, carrying that id and its QName in
 * the XML Schema namespace. Instances are made lazily by get under a lock on the shared array. The
 * public constants fetch theirs while the class initializes, so code comparing types with == sees
 * one object per id.
 */
package com.drabenix.util.xml;

/**
 * An XML Schema built-in type: its type id ({@link DataTypes}) and its name in the XML Schema
 * namespace. One instance per type; {@link SchemaTypeFactory} looks them up by id and name.
 */
public final class SchemaType {

	/** The XML Schema namespace. */
	public static final String SCHEMA_URI = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Indexed by type id and sized to DataTypes.NAMES, so every named id has a slot. It must stay
	 * declared before the constants below: static fields initialize in order, and get reads this
	 * array.
	 */
	private static final SchemaType[] m_types = new SchemaType[DataTypes.NAMES.length];

	public static final SchemaType NONE_SCHEMA_TYPE = get(DataTypes.NONE);
	public static final SchemaType ANY_TYPE = get(DataTypes.ANY_TYPE);
	public static final SchemaType ANY_SIMPLE_TYPE = get(DataTypes.ANY_SIMPLE_TYPE);
	public static final SchemaType UNTYPED_ATOMIC = get(DataTypes.UNTYPED_ATOMIC);
	public static final SchemaType STRING = get(DataTypes.STRING);
	public static final SchemaType BOOLEAN = get(DataTypes.BOOLEAN);
	public static final SchemaType DECIMAL = get(DataTypes.DECIMAL);
	public static final SchemaType FLOAT = get(DataTypes.FLOAT);
	public static final SchemaType DOUBLE = get(DataTypes.DOUBLE);
	public static final SchemaType DURATION = get(DataTypes.DURATION);
	public static final SchemaType DATE_TIME = get(DataTypes.DATE_TIME);
	public static final SchemaType TIME = get(DataTypes.TIME);
	public static final SchemaType DATE = get(DataTypes.DATE);
	public static final SchemaType GYEAR_MONTH = get(DataTypes.GYEAR_MONTH);
	public static final SchemaType GYEAR = get(DataTypes.GYEAR);
	public static final SchemaType GMONTH_DAY = get(DataTypes.GMONTH_DAY);
	public static final SchemaType GDAY = get(DataTypes.GDAY);
	public static final SchemaType GMONTH = get(DataTypes.GMONTH);
	public static final SchemaType HEX_BINARY = get(DataTypes.HEX_BINARY);
	public static final SchemaType BASE_64_BINARY = get(DataTypes.BASE64_BINARY);
	public static final SchemaType ANY_URI = get(DataTypes.ANY_URI);
	public static final SchemaType QNAME = get(DataTypes.QNAME);
	public static final SchemaType NOTATION = get(DataTypes.NOTATION);
	public static final SchemaType INTEGER = get(DataTypes.INTEGER);
	public static final SchemaType NON_POSITIVE_INTEGER = get(DataTypes.NON_POSITIVE_INTEGER);
	public static final SchemaType NEGATIVE_INTEGER = get(DataTypes.NEGATIVE_INTEGER);
	public static final SchemaType LONG = get(DataTypes.LONG);
	public static final SchemaType INT = get(DataTypes.INT);
	public static final SchemaType SHORT = get(DataTypes.SHORT);
	public static final SchemaType BYTE = get(DataTypes.BYTE);
	public static final SchemaType NON_NEGATIVE_INTEGER = get(DataTypes.NON_NEGATIVE_INTEGER);
	public static final SchemaType UNSIGNED_LONG = get(DataTypes.UNSIGNED_LONG);
	public static final SchemaType UNSIGNED_INT = get(DataTypes.UNSIGNED_INT);
	public static final SchemaType UNSIGNED_SHORT = get(DataTypes.UNSIGNED_SHORT);
	public static final SchemaType UNSIGNED_BYTE = get(DataTypes.UNSIGNED_BYTE);
	public static final SchemaType POSITIVE_INTEGER = get(DataTypes.POSITIVE_INTEGER);
	public static final SchemaType YEAR_MONTH_DURATION = get(DataTypes.YEAR_MONTH_DURATION);
	public static final SchemaType DAY_TIME_DURATION = get(DataTypes.DAY_TIME_DURATION);
	public static final SchemaType NORMALIZED_STRING = get(DataTypes.NORMALIZED_STRING);
	public static final SchemaType TOKEN = get(DataTypes.TOKEN);
	public static final SchemaType LANGUAGE = get(DataTypes.LANGUAGE);
	public static final SchemaType NM_TOKEN = get(DataTypes.NMTOKEN);
	public static final SchemaType NM_TOKENS = get(DataTypes.NMTOKENS);
	/**
	 * A second name for the same instance as NM_TOKENS, so the two compare equal with ==.
	 */
	public static final SchemaType NMTOKENS = NM_TOKENS;
	public static final SchemaType NAME = get(DataTypes.NAME);
	public static final SchemaType NCNAME = get(DataTypes.NCNAME);
	public static final SchemaType ID = get(DataTypes.ID);
	public static final SchemaType IDREF = get(DataTypes.IDREF);
	public static final SchemaType ID_REFS = get(DataTypes.IDREFS);
	public static final SchemaType ENTITY = get(DataTypes.ENTITY);
	public static final SchemaType ENTITIES = get(DataTypes.ENTITIES);

	private final int m_id;
	private final QName m_name;

	private SchemaType(int id) {
		m_id = id;
		// The QName constructor interns the name, so it gets the same unique id as the same XML
		// Schema name taken from any QNameTable and compares equal to it.
		m_name = new QName(SCHEMA_URI, DataTypes.NAMES[id]);
	}

	/** The instance of a used type id, or null. */
	static SchemaType get(int id) {
		// Range and name are checked before taking the lock. Id 7 has no name and id 56 is past
		// the 56 slots, so both give null.
		if (id < 0 || id >= m_types.length || DataTypes.NAMES[id] == null)
			return null;
		synchronized (m_types) {
			// Ids without a constant, such as ANY_ATOMIC_TYPE (3) or UNTYPED (5), get their
			// instance here on first use; the lock keeps two threads from making two instances.
			if (m_types[id] == null)
				m_types[id] = new SchemaType(id);
			return m_types[id];
		}
	}

	/** The type id ({@link DataTypes}). */
	public int getIntValue() {
		return m_id;
	}

	public QName getQName() {
		return m_name;
	}

	/** The prefixed name, e.g. {@code xs:string}. */
	public String toString() {
		// The prefix is fixed rather than looked up; id 48 gives xs:string.
		return "xs:" + m_name.getLocalName();
	}
}
