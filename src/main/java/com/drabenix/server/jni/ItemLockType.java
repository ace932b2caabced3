package com.drabenix.server.jni;

/**
 * Package-private, so only code in com.drabenix.server.jni can use these values.
 */
interface ItemLockType
        //--------------------
{
    /**
     * This ItemLock is not defined.
     */
    public static final long UNDEFINED = (long) -1;

    /**
     * Item Lock Type is Exklusive.
     */
    public static final long EXCLUSIVE = (long) 1;

    /**
     * Item Lock Type is Exklusive and the timeout is to be ignored.
     */
    public static final long LONG_TERM = (long) 2;

    /**
     * Item Lock Type is Shared (i.e. Read Lock).
     */
    public static final long READ = (long) 3;

    /**
     * Item Lock Type is Shared (i.e. Read Lock) and is used
     * uniquely to determine in the 'Read' is an optim lock or a shared lock.
     */
    public static final long READ_COMMIT = (long) 4;
}
