/*
 * IErrorCode is a constants-only interface that implementing classes inherit for comparisons. It
 * holds handle sentinels and long status codes. JAccount checks native handles against
 * INVALID_HANDLE and uses STATUS_OK when resetting its error state. JByteBufferWrapper tags its
 * null-buffer exceptions with INVALID_INPUT. The status codes run upward from zero.
 */
package com.drabenix.server.jni;

public interface IErrorCode
{
    /**
     * Typed int while the rest are long; JAccount compares its long handle with it, and Java
     * widens the int to long for that comparison.
     */
    public static final int INVALID_HANDLE = 0;
    /**
     * Minus one, unlike INVALID_HANDLE, which is zero, so the two sentinels must not be mixed up.
     */
    public static final long INVALID_JNI_OBJECT = (long) -1;
    /**
     * Also the default value of an unset long field, so a fresh error code already reads as
     * STATUS_OK.
     */
    public static final long STATUS_OK = (long) 0;
    public static final long INVALID_DOMAIN = (long) 1;
    public static final long INVALID_ACCOUNT = (long) 2;
    public static final long DICT_LEVEL_OPENED_ERROR = (long) 3;
    public static final long GET_ALL_FILENAMES_IN_ACCOUNT_ERROR = (long) 4;
    public static final long DOMAIN_OPENED_ERROR = (long) 5;
    public static final long INVALID_ACCOUNT_NAME = (long) 6;
    public static final long DATA_LEVEL_OPENED_ERROR = (long) 7;
    public static final long OTHER_LEVEL_OPENED_ERROR = (long) 8;
    public static final long FILE_INDEX_CREATED_ERROR = (long) 9;
    public static final long FILE_INDEX_DELETED_ERROR = (long) 10;
    public static final long INVALID_FILE_REFERENCED = (long) 11;
    public static final long ITEM_ALREADY_EXISTS = (long) 12;
    public static final long CLIENT_ID_SET_ERROR = (long) 13;
    public static final long FIELD_READ_ERROR = (long) 14;
    public static final long FIELD_WRITTEN_ERROR = (long) 15;
    public static final long ITEM_READ_ERROR = (long) 16;
    public static final long ITEM_WRITTEN_ERROR = (long) 17;
    public static final long ITEM_DELETED_ERROR = (long) 18;
    public static final long ITEM_COUNTED_ERROR = (long) 19;
    public static final long FILE_CREATED_ERROR = (long) 20;
    public static final long DATA_FILE_CREATED_ERROR = (long) 21;
    public static final long FILE_DELETED_ERROR = (long) 22;
    public static final long ACCOUNT_CREATED_ERROR = (long) 23;
    public static final long ACCOUNT_DELETED_ERROR = (long) 24;
    public static final long GET_ALL_ACCOUNT_NAMES_ERROR = (long) 25;
    public static final long GET_ALL_FILENAMES_IN_DICT_ERROR = (long) 26;
    public static final long ITEMS_DELETED_ERROR = (long) 27;
    public static final long INVALID_INPUT = (long) 28;
    public static final long ITEM_ID_DOES_NOT_EXIST = (long) 29;
    public static final long CANNOT_UNLOCK_THE_LOCKED_ITEM = (long) 30;
    public static final long FAILED_TO_LOCK_AN_ITEM = (long) 31;
    public static final long READ_LOCK_FAILED = (long) 32;
    public static final long GET_ALL_ITEM_IDS_ERROR = (long) 33;
    /**
     * The numbering is not contiguous; values such as 34 to 37, 39 and 41 to 47 are not defined
     * here.
     */
    public static final long GET_ALL_ITEM_LOCKS_ERROR = (long) 38;
    public static final long ITEM_BEING_LOCKED = (long) 40;
    public static final long BAD_PATH_ALIAS_GIVEN = (long) 48;
    public static final long DISK_FULL = (long) 49;
    public static final long SET_COMPRESS_ERROR = (long) 50;
    public static final long GET_COMPRESS_ERROR = (long) 51;
    public static final long FILE_COMPRESSED_ERROR = (long) 52;
}
