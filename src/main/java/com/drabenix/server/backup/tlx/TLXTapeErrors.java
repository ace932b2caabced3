/*
 * Integer constants naming the result codes of native tape backup and restore calls, so Java code
 * can compare a returned int against a named value. Zero means success and each failure code is
 * negative. The values run without gaps from -1 down to -54, split into groups for local,
 * environment, extended local and XDS errors, and each group continues the count where the
 * previous one stopped, so no two names share a value.
 */
package com.drabenix.server.backup.tlx;

/**
 * Java representation of the native tape backup/restore error codes.
 */

public class TLXTapeErrors {

	/* Local errors */

	public static final int CBR_SUCCESS = 0;
	/**
	 * Local failure codes start at -1 and drop by one per constant through -46.
	 */
	public static final int CBR_DEVICE_MISSING = -1;
	public static final int CBR_IO_ERROR = -2;
	public static final int CBR_END_OF_REEL = -3;
	public static final int CBR_END_OF_FILE = -4;
	public static final int CBR_INVALID_STATE = -5;
	public static final int CBR_INVALID_BLKSIZE = -6;
	public static final int CBR_DEVICE_NOT_READY = -7;
	public static final int CBR_END_OF_LIST = -8;
	public static final int CBR_IO_PENDING = -9;
	public static final int CBR_NO_IO = -10;
	public static final int CBR_WRITE_PROTECTED = -11;
	public static final int CBR_BLOCK_ERROR = -12;
	public static final int CBR_BLOCK_TRUNCATED = -13;
	public static final int CBR_NOT_SUPPORTED = -14;
	public static final int CBR_TIMEOUT = -15;
	public static final int CBR_MISSING_TRANS_SAFE_OPT = -16;
	public static final int CBR_CREATE_THREAD_FAILED = -17;
	public static final int CBR_SET_EVENT_FAILED = -18;
	public static final int CBR_WAIT_EVENT_FAILED = -19;
	public static final int CBR_DEVICE_INACTIVE = -20;
	public static final int CBR_SYSTEM_ERROR = -21;
	public static final int CBR_INVALID_ERR_ACTION_OPT = -22;
	public static final int CBR_FILE_IO_DONE = -23;
	public static final int CBR_THREAD_BUSY = -24;
	public static final int CBR_NO_THREAD_RUNNING = -25;
	public static final int CBR_INITIAL_BUFFER_STATE = -26;
	public static final int CBR_INVALID_FORMAT_VERSION = -27;
	public static final int CBR_ITEM_NOT_FOUND = -28;
	public static final int CBR_FILENO_NOT_FOUND = -29;
	public static final int CBR_MULTIPLE_TAPES_RUNNING = -30;
	public static final int CBR_TAPE_NOT_IN_TAPESET = -31;
	public static final int CBR_INVALID_BR_TYPE = -32;
	public static final int CBR_INCORRECT_TAPE_SEQUENCE = -33;
	public static final int CBR_NO_DATA = -34;
	public static final int CBR_RESTORE_TYPE_MISMATCH = -35;
	public static final int CBR_TAPE_OPEN_FAILED = -36;
	public static final int CBR_FULL_SAVE_REQUIRED = -37;
	public static final int CBR_FULL_RESTORE_REQUIRED = -38;
	public static final int CBR_DESCRIPTOR_OPEN_FAILED = -39;
	public static final int CBR_CATALOGUE_CREATE_FAILED = -40;
	public static final int CBR_MISSING_REGISTRY_TAPESET_PATH = -41;
	public static final int CBR_DFA_IO_ERROR = -42;
	public static final int CBR_BAD_DATA = -43;
	public static final int CBR_DUP_FILE_HANDLE_ERROR = -44;
	public static final int CRB_INCONSISTENT_FILE_SEQNO = -45;
	public static final int CBR_SELREST_FILE_NOT_FOUND = -46;

	/* Environment errors */

	public static final int CBR_MISSING_ENV_VALUE = -47;
	/**
	 * Environment errors take -47 and -48, directly after the last local code.
	 */
	public static final int CBR_MISSING_ENV_TYPE = -48;

	/* More extended local errors. */
	public static final int CBR_INVALID_AUTOTHREADING_OPT = -49;
	/**
	 * Extended local errors follow at -49 to -51, after the environment codes, so they sit apart
	 * from the first local block.
	 */
	public static final int CBR_INVALID_DEVICE_CLASS = -50;
	public static final int CBR_INVALID_THREAD_OPERATION = -51;

	/* XDS related error. */
	public static final int CBR_INVALID_SAVEID = -52;
	/**
	 * XDS errors take -52 to -54; -54 is the lowest code defined, so a new code would need -55 to
	 * stay unique.
	 */
	public static final int CBR_BEING_SAVED = -53;
	public static final int CBR_NOT_INCREMENTAL_BACKUP = -54;
}
