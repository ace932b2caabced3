/*
 * Constants for the tlx storage layer: data model version numbers, the size limit for node data,
 * the host byte order, the numbers that address document fields, and two index name strings.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.util.io.NativeIO;

public interface TLXConstants {
	public static final int DATA_MODEL_V2                       = 2;
	public static final int DATA_MODEL_V3                       = 3;
	public static final int MAX_NODE_DATA_SIZE                  = 65532; // the tlx data block size (64KB) - the tlx data block meta data (4B)
	/**
	 * Computed once, when the interface is initialized, by asking NativeIO for the host byte
	 * order.
	 */
	public static final boolean IS_LITTLE_ENDIAN                = NativeIO.isLittleEndian();
	/**
	 * TLXDefaultPropertyHandler.ensureDocumentMetaData reads this field and takes the validating
	 * version from its first two bytes.
	 */
	public static final int DOCUMENT_LEVEL_META_DATA_FIELD_NUMBER = 1;
	public static final int DOCUMENT_CONTENT_META_DATA_FIELD_NUMBER = 2;
	public static final int JUNK_DATA_FIELD_NUMBER              = 3;
	public static final int OFFSET_TABLE_FIELD_NUMBER           = 4;
	public static final int PREFIX_TABLE_FIELD_NUMBER           = 5;
	public static final int FIRST_DATA_FIELD_NUMBER             = 6;
	/**
	 * These two field numbers are negative, which keeps them apart from the positive numbers 1
	 * through 6 above.
	 */
	public static final int CREATE_TIME_FIELD_NUMBER            = -22;
	public static final int UPDATE_TIME_FIELD_NUMBER            = -23;
	public static final String TLX_FULL_TEXT_INDEX              = "A:T2STR:*";
	public static final String TLX_IN_MEMORY_FULL_TEXT_INDEX    = "A:TM2STR:*";
	
}
