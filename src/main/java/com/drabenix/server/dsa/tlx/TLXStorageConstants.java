/*
 * Fixed field numbers and size limits for TLX storage: fields 1 to 5 are the five reserved meta
 * fields, user data starts at field 6, and node size limits combine a content maximum with a
 * per-node header size.
 */
package com.drabenix.server.dsa.tlx;

public class TLXStorageConstants
{
    public static final int NUMBER_OF_META_FIELDS = 5;
	
	public static final int DOCUMENT_META_DATA_FIELD = 1;
	public static final int META_DATA_FIELD = 2;
	public static final int JUNK_FIELD = 3;
    public static final int OFFSET_TABLE_FIELD = 4;
	public static final int PREFIX_TABLE_FIELD = 5;
	
	public static final int FIRST_USER_DATA_FIELD = 6;
	
	public static final int XML_NODE_HEADER_SIZE = 8;
	public static final int MAX_CONTENT_DATA = 65532;
	/**
	 * 65532 + 8 gives 65540.
	 */
	public static final int MAX_XML_NODE_SIZE = MAX_CONTENT_DATA + XML_NODE_HEADER_SIZE;
	public static final int MULTI_ENTRY_DATA = 0xffff;
	public static final int META_DATA_ENTRY_SIZE = 12;

    public static final int NO_EXTRA_FLAG = 0x00000000;
    
    public static final int FIRST_INSTANCE_NUMBER = 1;
    
    public static final int NO_PREFIX = 0xffff;
    
}
