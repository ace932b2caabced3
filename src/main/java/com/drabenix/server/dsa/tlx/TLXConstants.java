package com.drabenix.server.dsa.tlx;

/**
 * APPENDING_OFFSET_FIELD and SIGNAL_UPDATE_OFFSET are negative, so they never clash with
 * DEFAULT_STARTING_OFFSET or a real offset.
 */
public interface TLXConstants
{

	//=================================================================
	// Interface Fields
	public static final int DATA_MODEL_V2 = 2;
	public static final int DATA_MODEL_V3 = 3;

	/**
	 * Read once, when the class loads, from the os.name system property.
	 */
	public static final boolean	IS_WINDOWS =
		System.getProperty("os.name").startsWith("Windows");
	/**
	 * Fully qualified because that interface has the same simple name as this one.
	 */
	public static final String UTF16_OS_BASE_ENCODING = 	
			com.drabenix.xquery.tlx.TLXConstants.IS_LITTLE_ENDIAN ? "UTF-16LE" : "UTF-16BE";

	//-----------------------------------------------------------------
	// Constants for id encodings for storage in the native database file (primarily for names)
	// This is the amount of space reserved per value
	public static final int ID_BUFFER_LENGTH = 128;
	// This is what indicates that we have a database ptr
	public static final String DATABASE_PTR_CODE = "S";
	// This is the file system portion of the database pointer record
	public static final String DATABASE_DEF_PATH = "$(collections)/";



	// This is constant refers to updates. it means the field is APPENDING at the end of the line
	public static final int APPENDING_OFFSET_FIELD = -1;
	// This is the default value for the starting offset
	public static final int DEFAULT_STARTING_OFFSET = 0;
	// This is used to update the offset on the namespace only
	public static final int SIGNAL_UPDATE_OFFSET = -2;
	// System account
	public static final String DM_ACCOUNT = "DM";

} // TLXConstants
