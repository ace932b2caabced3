/*
 * Maps each index-type name to a fixed singleton that carries an integer code, in the type-safe
 * enumeration style. Each constant is built by the private constructor with its code and name;
 * init() registers it under that same name, and valueOf looks names up in that table. Codes run
 * from 0 to 51 with no gaps or repeats, and for every constant valueOf(c.toString()) returns c
 * itself. The table is filled once during class initialization and is only read afterwards. Names
 * keep their XML Schema spelling and case, so matching is exact.
 */
package com.drabenix.server.dataobjects.tlx.types;

import java.util.Hashtable;

/**
 * Kind of value index on a node: the schema type its keys are typed as (codes 40 to 43 are the
 * unsigned types, 50 and 51 the duration types of the XQuery data model), none, or a word index
 * (44 and 45).
 */
public class IndexTypeType implements java.io.Serializable {

    /**
     * Code 0 is the most general type, anyType; valueOf("anyType") returns this constant and its
     * getType() gives 0.
     */
    public static final int ANYTYPE_TYPE = 0;
    public static final IndexTypeType ANYTYPE = new IndexTypeType(ANYTYPE_TYPE, "anyType");
    /**
     * Codes 1 to 5 are the primitive string, boolean and numeric types; for example,
     * valueOf("double") returns DOUBLE, whose getType() is 5.
     */
    public static final int STRING_TYPE = 1;
    public static final IndexTypeType STRING = new IndexTypeType(STRING_TYPE, "string");
    public static final int BOOLEAN_TYPE = 2;
    public static final IndexTypeType BOOLEAN = new IndexTypeType(BOOLEAN_TYPE, "boolean");
    public static final int DECIMAL_TYPE = 3;
    public static final IndexTypeType DECIMAL = new IndexTypeType(DECIMAL_TYPE, "decimal");
    public static final int FLOAT_TYPE = 4;
    public static final IndexTypeType FLOAT = new IndexTypeType(FLOAT_TYPE, "float");
    public static final int DOUBLE_TYPE = 5;
    public static final IndexTypeType DOUBLE = new IndexTypeType(DOUBLE_TYPE, "double");
    /**
     * Codes 6 to 14 cover duration and the date and time types, including the partial forms;
     * gMonth (14) comes after gDay (13), not next to gYearMonth.
     */
    public static final int DURATION_TYPE = 6;
    public static final IndexTypeType DURATION = new IndexTypeType(DURATION_TYPE, "duration");
    public static final int DATETIME_TYPE = 7;
    public static final IndexTypeType DATETIME = new IndexTypeType(DATETIME_TYPE, "dateTime");
    public static final int TIME_TYPE = 8;
    public static final IndexTypeType TIME = new IndexTypeType(TIME_TYPE, "time");
    public static final int DATE_TYPE = 9;
    public static final IndexTypeType DATE = new IndexTypeType(DATE_TYPE, "date");
    public static final int GYEARMONTH_TYPE = 10;
    public static final IndexTypeType GYEARMONTH = new IndexTypeType(GYEARMONTH_TYPE, "gYearMonth");
    public static final int GYEAR_TYPE = 11;
    public static final IndexTypeType GYEAR = new IndexTypeType(GYEAR_TYPE, "gYear");
    public static final int GMONTHDAY_TYPE = 12;
    public static final IndexTypeType GMONTHDAY = new IndexTypeType(GMONTHDAY_TYPE, "gMonthDay");
    public static final int GDAY_TYPE = 13;
    public static final IndexTypeType GDAY = new IndexTypeType(GDAY_TYPE, "gDay");
    public static final int GMONTH_TYPE = 14;
    public static final IndexTypeType GMONTH = new IndexTypeType(GMONTH_TYPE, "gMonth");
    /**
     * Codes 15 and 16 are the two binary encodings. Codes 17 to 19 follow with anyURI, QName and
     * NOTATION, whose names keep their mixed or upper case.
     */
    public static final int HEXBINARY_TYPE = 15;
    public static final IndexTypeType HEXBINARY = new IndexTypeType(HEXBINARY_TYPE, "hexBinary");
    public static final int BASE64BINARY_TYPE = 16;
    public static final IndexTypeType BASE64BINARY = new IndexTypeType(BASE64BINARY_TYPE, "base64Binary");
    public static final int ANYURI_TYPE = 17;
    public static final IndexTypeType ANYURI = new IndexTypeType(ANYURI_TYPE, "anyURI");
    public static final int QNAME_TYPE = 18;
    public static final IndexTypeType QNAME = new IndexTypeType(QNAME_TYPE, "QName");
    public static final int NOTATION_TYPE = 19;
    public static final IndexTypeType NOTATION = new IndexTypeType(NOTATION_TYPE, "NOTATION");
    /**
     * Codes 20 to 31 are the string-derived and name-derived types. Lookups are case-sensitive, so
     * "Name" (25) and "NCName" (26) resolve, but "name" throws IllegalArgumentException.
     */
    public static final int NORMALIZEDSTRING_TYPE = 20;
    public static final IndexTypeType NORMALIZEDSTRING = new IndexTypeType(NORMALIZEDSTRING_TYPE, "normalizedString");
    public static final int TOKEN_TYPE = 21;
    public static final IndexTypeType TOKEN = new IndexTypeType(TOKEN_TYPE, "token");
    public static final int LANGUAGE_TYPE = 22;
    public static final IndexTypeType LANGUAGE = new IndexTypeType(LANGUAGE_TYPE, "language");
    public static final int NMTOKEN_TYPE = 23;
    public static final IndexTypeType NMTOKEN = new IndexTypeType(NMTOKEN_TYPE, "NMTOKEN");
    public static final int NMTOKENS_TYPE = 24;
    public static final IndexTypeType NMTOKENS = new IndexTypeType(NMTOKENS_TYPE, "NMTOKENS");
    public static final int NAME_TYPE = 25;
    public static final IndexTypeType NAME = new IndexTypeType(NAME_TYPE, "Name");
    public static final int NCNAME_TYPE = 26;
    public static final IndexTypeType NCNAME = new IndexTypeType(NCNAME_TYPE, "NCName");
    public static final int ID_TYPE = 27;
    public static final IndexTypeType ID = new IndexTypeType(ID_TYPE, "ID");
    public static final int IDREF_TYPE = 28;
    public static final IndexTypeType IDREF = new IndexTypeType(IDREF_TYPE, "IDREF");
    public static final int IDREFS_TYPE = 29;
    public static final IndexTypeType IDREFS = new IndexTypeType(IDREFS_TYPE, "IDREFS");
    public static final int ENTITY_TYPE = 30;
    public static final IndexTypeType ENTITY = new IndexTypeType(ENTITY_TYPE, "ENTITY");
    public static final int ENTITIES_TYPE = 31;
    public static final IndexTypeType ENTITIES = new IndexTypeType(ENTITIES_TYPE, "ENTITIES");
    /**
     * Codes 32 to 39 run from integer down through the signed widths to byte, then
     * nonNegativeInteger. positiveInteger sits apart at 46, so a range test over codes 32 to 43
     * would not include it.
     */
    public static final int INTEGER_TYPE = 32;
    public static final IndexTypeType INTEGER = new IndexTypeType(INTEGER_TYPE, "integer");
    public static final int NONPOSITIVEINTEGER_TYPE = 33;
    public static final IndexTypeType NONPOSITIVEINTEGER = new IndexTypeType(NONPOSITIVEINTEGER_TYPE, "nonPositiveInteger");
    public static final int NEGATIVEINTEGER_TYPE = 34;
    public static final IndexTypeType NEGATIVEINTEGER = new IndexTypeType(NEGATIVEINTEGER_TYPE, "negativeInteger");
    public static final int LONG_TYPE = 35;
    public static final IndexTypeType LONG = new IndexTypeType(LONG_TYPE, "long");
    public static final int INT_TYPE = 36;
    public static final IndexTypeType INT = new IndexTypeType(INT_TYPE, "int");
    public static final int SHORT_TYPE = 37;
    public static final IndexTypeType SHORT = new IndexTypeType(SHORT_TYPE, "short");
    public static final int BYTE_TYPE = 38;
    public static final IndexTypeType BYTE = new IndexTypeType(BYTE_TYPE, "byte");
    public static final int NONNEGATIVEINTEGER_TYPE = 39;
    public static final IndexTypeType NONNEGATIVEINTEGER = new IndexTypeType(NONNEGATIVEINTEGER_TYPE, "nonNegativeInteger");
    /**
     * The unsigned run keeps the order of the signed run 35 to 38, from the widest (unsignedLong,
     * 40) to the narrowest (unsignedByte, 43).
     */
    public static final int UNSIGNEDLONG_TYPE = 40;
    public static final IndexTypeType UNSIGNEDLONG = new IndexTypeType(UNSIGNEDLONG_TYPE, "unsignedLong");
    public static final int UNSIGNEDINT_TYPE = 41;
    public static final IndexTypeType UNSIGNEDINT = new IndexTypeType(UNSIGNEDINT_TYPE, "unsignedInt");
    public static final int UNSIGNEDSHORT_TYPE = 42;
    public static final IndexTypeType UNSIGNEDSHORT = new IndexTypeType(UNSIGNEDSHORT_TYPE, "unsignedShort");
    public static final int UNSIGNEDBYTE_TYPE = 43;
    public static final IndexTypeType UNSIGNEDBYTE = new IndexTypeType(UNSIGNEDBYTE_TYPE, "unsignedByte");
    /**
     * Both non-schema names are lower case like many schema names, so the spelling alone does not
     * show which kind an entry is.
     */
    public static final int NONE_TYPE = 44;
    public static final IndexTypeType NONE = new IndexTypeType(NONE_TYPE, "none");
    public static final int WORD_TYPE = 45;
    public static final IndexTypeType WORD = new IndexTypeType(WORD_TYPE, "word");
    /**
     * positiveInteger takes code 46, after the two non-schema entries, rather than sitting among
     * the other integer codes.
     */
    public static final int POSITIVEINTEGER_TYPE = 46;
    public static final IndexTypeType POSITIVEINTEGER = new IndexTypeType(POSITIVEINTEGER_TYPE, "positiveInteger");
    /**
     * Codes 47 to 49 are the general base types anySimpleType, untypedAtomic and anyAtomicType.
     */
    public static final int ANYSIMPLETYPE_TYPE = 47;
    public static final IndexTypeType ANYSIMPLETYPE = new IndexTypeType(ANYSIMPLETYPE_TYPE, "anySimpleType");
    public static final int UNTYPEDATOMIC_TYPE = 48;
    public static final IndexTypeType UNTYPEDATOMIC = new IndexTypeType(UNTYPEDATOMIC_TYPE, "untypedAtomic");
    public static final int ANYATOMICTYPE_TYPE = 49;
    public static final IndexTypeType ANYATOMICTYPE = new IndexTypeType(ANYATOMICTYPE_TYPE, "anyAtomicType");
    /**
     * yearMonthDuration at 51 is the highest code, so the 52 codes fit an array indexed 0 to 51.
     */
    public static final int DAYTIMEDURATION_TYPE = 50;
    public static final IndexTypeType DAYTIMEDURATION = new IndexTypeType(DAYTIMEDURATION_TYPE, "dayTimeDuration");
    public static final int YEARMONTHDURATION_TYPE = 51;
    public static final IndexTypeType YEARMONTHDURATION = new IndexTypeType(YEARMONTHDURATION_TYPE, "yearMonthDuration");

    /**
     * Both fields are set once by the constructor; every constant passes both values, so the -1
     * and null initializers never survive.
     */
    private int type = -1;
    private String stringValue = null;

    /**
     * Must stay below the constants, which init() reads.
     */
    private static Hashtable _memberTable = init();

    /**
     * Being private, the constructor cannot be called from outside this class. It stores its
     * arguments unchecked, so codes and names must be kept unique by hand, and each new constant
     * needs its own entry in init().
     */
    private IndexTypeType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Returns the int value of this type.
     */
    public int getType() {
        // Returns the fixed code, for example 7 for DATETIME and 51 for YEARMONTHDURATION.
        return type;
    }

    /**
     * Builds the name-to-constant table. Each key is the same string passed to that constant's
     * constructor, so a constant added without a matching put here cannot be found by valueOf.
     */
    private static Hashtable init() {
        Hashtable result = new Hashtable();
        result.put("anyType", ANYTYPE);
        result.put("string", STRING);
        result.put("boolean", BOOLEAN);
        result.put("decimal", DECIMAL);
        result.put("float", FLOAT);
        result.put("double", DOUBLE);
        result.put("duration", DURATION);
        result.put("dateTime", DATETIME);
        result.put("time", TIME);
        result.put("date", DATE);
        result.put("gYearMonth", GYEARMONTH);
        result.put("gYear", GYEAR);
        result.put("gMonthDay", GMONTHDAY);
        result.put("gDay", GDAY);
        result.put("gMonth", GMONTH);
        result.put("hexBinary", HEXBINARY);
        result.put("base64Binary", BASE64BINARY);
        result.put("anyURI", ANYURI);
        result.put("QName", QNAME);
        result.put("NOTATION", NOTATION);
        result.put("normalizedString", NORMALIZEDSTRING);
        result.put("token", TOKEN);
        result.put("language", LANGUAGE);
        result.put("NMTOKEN", NMTOKEN);
        result.put("NMTOKENS", NMTOKENS);
        result.put("Name", NAME);
        result.put("NCName", NCNAME);
        result.put("ID", ID);
        result.put("IDREF", IDREF);
        result.put("IDREFS", IDREFS);
        result.put("ENTITY", ENTITY);
        result.put("ENTITIES", ENTITIES);
        result.put("integer", INTEGER);
        result.put("nonPositiveInteger", NONPOSITIVEINTEGER);
        result.put("negativeInteger", NEGATIVEINTEGER);
        result.put("long", LONG);
        result.put("int", INT);
        result.put("short", SHORT);
        result.put("byte", BYTE);
        result.put("nonNegativeInteger", NONNEGATIVEINTEGER);
        result.put("unsignedLong", UNSIGNEDLONG);
        result.put("unsignedInt", UNSIGNEDINT);
        result.put("unsignedShort", UNSIGNEDSHORT);
        result.put("unsignedByte", UNSIGNEDBYTE);
        // The two non-schema entries are registered like the others, so valueOf("none") and
        // valueOf("word") resolve to codes 44 and 45.
        result.put("none", NONE);
        result.put("word", WORD);
        result.put("positiveInteger", POSITIVEINTEGER);
        result.put("anySimpleType", ANYSIMPLETYPE);
        result.put("untypedAtomic", UNTYPEDATOMIC);
        result.put("anyAtomicType", ANYATOMICTYPE);
        result.put("dayTimeDuration", DAYTIMEDURATION);
        result.put("yearMonthDuration", YEARMONTHDURATION);
        return result;
    }

    public String toString() {
        // Returns the XML name, for example "gYearMonth" for GYEARMONTH, not the Java constant
        // name.
        return stringValue;
    }

    /**
     * Returns the IndexTypeType named by the given string, which must match exactly.
     * @exception IllegalArgumentException if the string names no member
     */
    public static IndexTypeType valueOf(String arg) {
        Object member = null;
        // A null name skips the lookup, which Hashtable would reject, and falls through to the
        // exception with 'null' in its message.
        if (arg != null) {
            member = _memberTable.get(arg);
        }
        if (member == null) {
            // An unknown or wrongly cased name ends here; for example, "DateTime" gives the
            // message 'DateTime' is not a valid IndexTypeType.
            throw new IllegalArgumentException("\'" + arg + "\' is not a valid " + "IndexTypeType");
        }
        // The cast cannot fail, because init() stores only IndexTypeType values.
        return (IndexTypeType) member;
    }
}
