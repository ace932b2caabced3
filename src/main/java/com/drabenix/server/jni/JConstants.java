package com.drabenix.server.jni;

/**
 * Built-in Java constants.
 */
public class JConstants
{
	/**
	 * The comparison ignores case, so "utf-8" also passes. A null encoding returns false instead
	 * of throwing, because equalsIgnoreCase accepts null. Only these two names are accepted.
	 */
	static public final boolean isSupportedEncoding(String p_encoding) {
		return "UTF-8".equalsIgnoreCase(p_encoding) ||
			   "UTF-16".equalsIgnoreCase(p_encoding);
	}

	// The following lock mode/unit of acquisition corresponding to the commitment scope indicate the client side lock mode value.
	static public final int EILockUndefined       = -1;

	/**
	 * The private constructor keeps this holder from being instantiated. Every member is static.
	 */
	private JConstants()
	{
	}

	static public final int EILockNoLock          = 0;   // {no commitment scope}
	static public final int EILockExclusive       = 1;   // {start of transaction to end of transaction} commit or rollback
	static public final int EILockLongTerm        = 2;   // {longer than local variable scope - globally lasting beyond the enclosing routine - but not longer than the transaction scope}
	static public final int EILockRead            = 3;   // {revalidate the read lock in a transaction}
	static public final int EILockReadCommitted   = 4;   // {same as isolation level Read Committed}
	public final static int EILockWriteUnlock     = 5;   // for read immediate after write purpose only

	/**
	 * The value 255 also appears as READ_NO_TRANSACTION_LOCK and WRITE_NO_TRANSACTION below. Keep
	 * the three in step.
	 */
	public static final int EILockNoTransaction   = 255; // This lock mode value indicates that upon a read/write,
														   // there is no transaction context i.e. the client session is in nontransaction mode.

	static public final String SYM_AM    ="\uFDFE";
	/**
	 * This value mark and the sub-value mark below hold the same characters as WIDE_VAL_MARK and
	 * WIDE_SUB_VAL_MARK in JFsiServiceControl. SYM_AM above matches WIDE_ATTRIB_MARK. Change them
	 * together.
	 */
	static public final String SYM_VM    = "\uFDFD";
	static public final String SYM_SVM   ="\uFDFC";

	static public final String NULL_TERM = "\0";

	static public final int DICT_LEVEL=-1;
	/**
	 * JFile.getAllItemIds() uses FIRST_LEVEL (0) as the default file level.
	 */
	static public final int FIRST_LEVEL=0;

	static public final int READ_NOLOCK = 0;
	static public final int READ_LOCK = 1;
	static public final int READ_NO_TRANSACTION_LOCK = 255;
	static public final int WRITE_NO_UNLOCK = 0;
	/**
	 * WRITE_UNLOCK has the same value as EILockWriteUnlock (5), and READ_LOCK has the same value
	 * as READ_TRANSIENT_LOCK (1).
	 */
	static public final int WRITE_UNLOCK = 5;
	static public final int WRITE_NO_TRANSACTION = 255;

	// API lock definitions
	static public final int READ_TRANSIENT_LOCK = 1;
	static public final int READ_LONG_TERM_LOCK = 2;

	static public final String SLASH          = "/";
	/**
	 * 5 × 60 × 1000 = 300000, which matches five minutes when counted in milliseconds.
	 */
	static public final long LIFE_TIME        = 300000L; // Five minutes

	// start of controlled, non-instantiatable constants

	//starbase type levels
	public  static final int JACCOUNT             = 1;
	public  static final int JFILE                = 2;
	/**
	 * The one-argument JXNodeQuery constructor uses JDOCUMENT as its level.
	 */
	public  static final int JDOCUMENT            = 3;

	// Cache states
	static final public int DIRTY = 1;
	static final public int CLEAN = 0;

	// Administration proxy values
	static final public String OTHER = "Other";
	static final public String DEFAULT_DATABASE = "TigerLogicDB";
	/**
	 * The ENTRY_* strings below spell out "//admin" rather than using ADMIN_COLLECTION, so
	 * changing one does not change the other. For example, ENTRY_USER is "//admin/user".
	 */
	static final public String ADMIN_COLLECTION = "admin";
	static final public String CONVERT_NAMES = "_ConvertName";

	//administration data entry headers
	static final public String ENTRY_BACKUP        = "//admin" + "/" + "backup";
	static final public String ENTRY_COLLECTION    = "//admin" + "/" + "collection";
	static final public String ENTRY_DATABASE      = "//admin" + "/" + "database";
	static final public String ENTRY_DOCUMENTTYPE  = "//admin" + "/" + "documenttype";
	static final public String ENTRY_GROUP         = "//admin" + "/" + "group";
	static final public String ENTRY_PATH          = "//admin" + "/" + "path";
	static final public String ENTRY_RESTORE       = "//admin" + "/" + "restore";
	static final public String ENTRY_SQLCONNECTION     = "//admin" + "/" + "sqlconnection";
	static final public String ENTRY_TRANSFORMATION    = "//admin" + "/" + "transformation";
	static final public String ENTRY_USER              = "//admin" + "/" + "user";
	static final public String ENTRY_VALIDATION        = "//admin" + "/" + "validation";
	static final public String ENTRY_VERIFICATION      = "//admin" + "/" + "verification";
	static final public String ENTRY_WORDLIST          = "//admin" + "/" + "wordlist";

	// Connection control
	static final public String POOL_ACQUIRED_ERROR   = "08100";
	/**
	 * These codes are strings, not ints, so compare them with equals().
	 */
	static final public String POOL_RELEASE_ERROR    = "08101";

	/** Timeout value meaning no timeout. A value of <CODE>JConstants.UNLIMITED</CODE>
	 *  indicates the timeout will not occur.
	 */
	static public final long UNLIMITED = 0L;
	/**
	 * 16384 = 16 × 1024.
	 */
	static public final int  DEFAULT_BUFFER_SZ = 16384;
}
