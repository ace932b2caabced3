/*
 * Defines the integer keys of a device record's attribute map and the code tables its setters
 * index into. These keys reuse numbers from BackupConstants, for example TYPE is 31 here and 26
 * there, so a key has meaning only within one record type.
 */
package com.drabenix.server.backup.tlx;

/**
 * Constants used for devices records attributes.
 */
public interface DevicesConstants
{
    // Internal attribute identifiers
    static final int SERVER        = 25;
    static final int STATE         = 26; // Current state (A - active; I - Inactive)
    static final int DESCRIPTION   = 27;
    static final int CHAIN_ID      = 28;
    static final int CAPACITY      = 29;
    static final int CLASS         = 30;
    static final int TYPE          = 31;
    static final int OPTION        = 32;
    static final int MIN_BLOCK_SIZE     = 33;
    static final int MAX_BLOCK_SIZE     = 34;
    static final int FULL_BACKUP_PATH   = 35;
    static final int OS            = 36;
    static final int INC_BACKUP_PATH    = 37;

    // Internal values
    static final String DEV_STATES[] = {"A", "I"};
    /**
     * TLDevicesRecord picks entries by index: 0 gives "M" from DEV_CLASS, and 3 gives "P" from
     * DEV_TYPE.
     */
    static final String DEV_CLASS[] = {"M", "D", "S"};
    static final String DEV_TYPE[] = {"N", "D", "8", "P", "A", "W"};
    static final String DEV_OPTIONS[] = {"1", "2", "4"};

}
