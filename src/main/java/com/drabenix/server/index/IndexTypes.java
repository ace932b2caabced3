package com.drabenix.server.index;

import com.drabenix.util.xml.SchemaType;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility calls containg names of index types.
 */
public final class IndexTypes {
	/**  The schema type datatype indicator */
	public final static String UNSIGNED_ELEMENT = "U";

	/** A utiltiy variable to represent the string "B" */
	public final static String BINARY_TYPE = "B";

	/** A utiltiy variable to represent the string "S" */
	public final static String UNICODE_TYPE = "S";

	/** A utiltiy variable to represent the string "A" */
	public final static String ANSI_TYPE = "A";

	/** Represents the string "B" */
	public final static String IX_BYTE				= IndexTypes.BINARY_TYPE;	

	/** Represents the string "S" */
	public final static String IX_SHORT				= IndexTypes.UNICODE_TYPE;

	/** Represents the string "I" */
	public final static String IX_INTEGER			= "I";	

	/** Represents the string "L" */
	public final static String IX_LONG				= "L";

	/** Represents the string "F" */
	public final static String IX_FLOAT				= "F";

	/** Represents the string "D" */
	public final static String IX_DOUBLE			= "D";

	/** Represents the string "X" */
	public final static String IX_STRING			= "X";


	/** Represents the string "TA" */
	public final static String TX_TIME				= "TA";	

	/** Represents the string "TB" */
	public final static String TX_GYEAR				= "TB";	

	/** Represents the string "TC" */
	public final static String TX_GYEARMONTH		= "TC";	

	/** Represents the string "TD" */
	public final static String TX_GDAY				= "TD";	

	/** Represents the string "TE" */
	public final static String TX_GMONTH			= "TE";

	/** Represents the string "TF" */
	public final static String TX_DURATION			= "TF";

	/** Represents the string "TG" */
	public final static String TX_DATE				= "TG";	

	/** Represents the string "TH" */
	public final static String TX_DAYTIMEDURATION	= "TH";	

	/** Represents the string "TI" */
	public final static String TX_YEARMONTHDURATION = "TI";	

	/** Represents the string "TJ" */
	public final static String TX_GMONTHDAY			= "TJ";	

	/** Represents the string "TK" */
	public final static String TX_DATETIME			= "TK";	

	/** Represents the string "TL" */
	public final static String TX_BYTE				= "TL";	

	/** Represents the string "TM" */
	public final static String TX_SHORT				= "TM";

	/** Represents the string "TN" */
	public final static String TX_INTEGER			= "TN";	

	/** Represents the string "TO" */
	public final static String TX_LONG				= "TO";

	/** Represents the string "TP" */
	public final static String TX_FLOAT				= "TP";

	/** Represents the string "TQ" */
	public final static String TX_DOUBLE			= "TQ";

	/** Represents the string "TR" */
	public final static String TX_STRING			= "TR";	


	/** The generic string for all wordlist indices. */
	public final static String TX_WORDLIST			= "TW,DATA,";


	/** Used to determine the index key field type for a given schema type/index type. */
	public final static Map INDEX_TYPED_MAP			= new HashMap();
	/**
	 * Filled only here. AbstractTLXIndex reads the map to choose key types, so a later put would
	 * change results for every index. Schema types absent from the map are treated as untyped.
	 */
	static 
	{
//		The following datatype have no mapping
//		SchemaType.ANY_SIMPLE_TYPE
//		SchemaType.ANY_URI
//		SchemaType.BASE_64_BINARY
//		SchemaType.HEX_BINARY
//		SchemaType.ID
//		SchemaType.IDREF
//		SchemaType.LANGUAGE
//		SchemaType.NAME
//		SchemaType.NCNAME
//		SchemaType.NM_TOKEN
//		SchemaType.NM_TOKENS
//		SchemaType.NOTATION
//		SchemaType.QNAME
//		SchemaType.STRING
//		SchemaType.UNTYPED_ATOMIC

		INDEX_TYPED_MAP.put(SchemaType.TIME,  				IndexTypes.TX_TIME);
		INDEX_TYPED_MAP.put(SchemaType.GYEAR,				IndexTypes.TX_GYEAR);
		INDEX_TYPED_MAP.put(SchemaType.GYEAR_MONTH,			IndexTypes.TX_GYEARMONTH);
		INDEX_TYPED_MAP.put(SchemaType.GDAY,				IndexTypes.TX_GDAY);
		INDEX_TYPED_MAP.put(SchemaType.GMONTH,				IndexTypes.TX_GMONTH);
		INDEX_TYPED_MAP.put(SchemaType.DURATION,			IndexTypes.TX_DURATION);
		INDEX_TYPED_MAP.put(SchemaType.DATE,				IndexTypes.TX_DATE);
		INDEX_TYPED_MAP.put(SchemaType.DAY_TIME_DURATION,	IndexTypes.TX_DAYTIMEDURATION);
		INDEX_TYPED_MAP.put(SchemaType.YEAR_MONTH_DURATION, IndexTypes.TX_YEARMONTHDURATION);
		INDEX_TYPED_MAP.put(SchemaType.GMONTH_DAY,			IndexTypes.TX_GMONTHDAY);
		INDEX_TYPED_MAP.put(SchemaType.DATE_TIME,			IndexTypes.TX_DATETIME);

		INDEX_TYPED_MAP.put(SchemaType.BYTE,				IndexTypes.TX_BYTE);
		// Unsigned variants share the signed type's key code. For example, BYTE and UNSIGNED_BYTE
		// both map to "TL".
		INDEX_TYPED_MAP.put(SchemaType.UNSIGNED_BYTE,		IndexTypes.TX_BYTE);
		INDEX_TYPED_MAP.put(SchemaType.SHORT,				IndexTypes.TX_SHORT);
		INDEX_TYPED_MAP.put(SchemaType.UNSIGNED_SHORT,		IndexTypes.TX_SHORT);
		INDEX_TYPED_MAP.put(SchemaType.INT,					IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.UNSIGNED_INT,		IndexTypes.TX_INTEGER);
		// Every integer-derived schema type maps to TX_INTEGER ("TN").
		INDEX_TYPED_MAP.put(SchemaType.INTEGER,				IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.NEGATIVE_INTEGER,	IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.NON_NEGATIVE_INTEGER,IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.NON_POSITIVE_INTEGER,IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.POSITIVE_INTEGER,	IndexTypes.TX_INTEGER);
		INDEX_TYPED_MAP.put(SchemaType.LONG,				IndexTypes.TX_LONG);
		INDEX_TYPED_MAP.put(SchemaType.UNSIGNED_LONG,		IndexTypes.TX_LONG);

		INDEX_TYPED_MAP.put(SchemaType.FLOAT,				IndexTypes.TX_FLOAT);
		// A declared DECIMAL maps to TX_INTEGER ("TN"), while an untyped decimal value falls back
		// to TX_FLOAT.
		INDEX_TYPED_MAP.put(SchemaType.DECIMAL,				IndexTypes.TX_INTEGER);

		INDEX_TYPED_MAP.put(SchemaType.DOUBLE,				IndexTypes.TX_DOUBLE);

		// BOOLEAN shares BYTE's key code, "TL".
		INDEX_TYPED_MAP.put(SchemaType.BOOLEAN,				IndexTypes.TX_BYTE);
	}

	public IndexTypes() {
		super();
	}

}
