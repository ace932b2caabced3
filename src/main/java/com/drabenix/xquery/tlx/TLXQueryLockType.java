package com.drabenix.xquery.tlx;

/**
 * The values are not contiguous: 5 to 8 are unused, so they must not be treated as an index range.
 */
public interface TLXQueryLockType {
	public final static int NOLOCK				= 0;	// The query shall not affect the XML document. 
	public final static int EXCLUSIVE			= 1;	// The query shall obtain an exclusive lock on the XML document.
	public final static int LONGTERM			= 2;
	public final static int READ_ONLY			= 3;	// The query shall obtain a shared (read-only) lock on the XML document.
	public final static int READ_COMMITTED		= 4;
	public final static int EXCLUSIVE_READTHROUGH	= 9;
	public final static int READTHROUGH			= 10;
}
