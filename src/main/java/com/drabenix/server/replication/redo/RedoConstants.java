/*
 * Holds the shared codes of the redo log: level bytes, operation bytes grouped by level, bit flags
 * for item types and log destinations, file names and extensions, the redo directory, and short
 * markers with their byte forms. DESCRIPTIONS maps many of these byte codes to readable names in
 * one int key space, filled once in the static initializer. The primitive and String literal
 * constants are compile-time constants that callers inline. REDO_DIR, DESCRIPTIONS and the byte
 * arrays are set during class initialization, so first use of any of them runs
 * ReplicationImpl.getInstance() before anything else.
 */
package com.drabenix.server.replication.redo;

import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.jni.NativeShort;

public class RedoConstants {
    public static final int MAX_ENTRIES_ON_TREE = 128;

    

    // /////////////////////////////////////////////////////////////////////////////////
    // Level Constants
    //

    public static final byte NON_INITIALIZED = (byte) 0xFF;
    /**
     * Level codes run from 0 to 17 with 9 unassigned; they share DESCRIPTIONS keys with operation
     * codes, which start at 20, so the two ranges never collide.
     */
    public static final byte DATASOURCE_LEVEL = 0;
    public static final byte DATABASE_LEVEL = 1;
    public static final byte COLLECTION_LEVEL = 2;
    public static final byte DOCUMENT_LEVEL = 3;
    public static final byte LONG_TERM_LOCK_LEVEL = 4;
    public static final byte INDEX_LEVEL = 5;
    public static final byte USER_LEVEL = 6;
    public static final byte GROUP_LEVEL = 7;
    public static final byte PATHALIAS_LEVEL = 8;
    public static final byte BACKUP_LEVEL = 10;
    public static final byte PERMISSION_LEVEL = 11;
    public static final byte FULL_TEXT_INDEX_LEVEL = 12;
    public static final byte ADAPTER_LEVEL = 13;
    public static final byte TRANSACTION_LEVEL = 14;
    public static final byte GEO_SPATIAL_INDEX_LEVEL = 15;
    public static final byte PARTIAL_UPDATE_LEVEL = 16;
    public static final byte INDEX_PATTERN_LEVEL = 17;
    
    

    // /////////////////////////////////////////////////////////////////////////////////
    // Types
    //

    public static final byte SPILL_NEXT_ITEM = 0x01;

    /**
     * The type flags 0x01, 0x02 and 0x04 each take a separate bit, so they can be OR-ed into one
     * byte and tested with a mask.
     */
    public static final byte NILL = 0x02;

    public static final byte SINGLE_QUOTE_TYPE = 0x04;

    // //////////////////////////////////////////////////////////////////////////////
    // Datasource Level
    //

    public static final byte CREATE = 20;
    /**
     * BEGIN and COMMIT, unlike the other datasource operations, have no DESCRIPTIONS entry.
     */
    public static final byte UPDATE = 21;
    public static final byte DELETE = 22;
    public static final byte CLEAR = 23;
    public static final byte BEGIN = 24;
    public static final byte COMMIT = 25;
    

    // //////////////////////////////////////////////////////////////////////////////
    // Database Level
    //

    public static final byte COLLECTION_PREFIX = 29;

    // //////////////////////////////////////////////////////////////////////////////
    // Collection Level
    //

    public static final byte CREATE_BY_SCHEMA = 30;
    public static final byte CREATE_BY_DTD = 31;
    public static final byte CREATE_BY_SAMPLE = 32;
    public static final byte SET_VALIDATION_BY_SCHEMA = 33;
    public static final byte SET_VALIDATION_BY_DTD = 34;
    public static final byte ENABLE_VALIDATION = 35;
    public static final byte DISABLE_VALIDATION = 36;
    public static final byte COPY_COLLECTION = 37;
    public static final byte ALTER_NODETYPE = 38;

    /**
     * 0x27 is 39, the value between ALTER_NODETYPE (38) and CREATE_BY_PATH (40).
     */
    public static final byte DYNAMIC_NODE_ALLOCATION = 0x27;

    public static final byte CREATE_BY_PATH = 40;
    public static final byte CREATE_BY_NODE_NUMBER = 41;
    public static final byte DELETE_BY_PATH = 42;
    public static final byte DELETE_BY_NODE_NUMBER = 43;

    // //////////////////////////////////////////////////////////////////////////
    // Full text Level
    //
    public static final byte CREATE_FULL_TEXT = 46;
    public static final byte DROP_FULL_TEXT = 47;
    public static final byte ADD_FULL_TEXT_PATTERN = 48;

    // //////////////////////////////////////////////////////////////////////////
    // Adapter Level
    //
    public static final byte DEPLOY_ADAPTER = 48;
    /**
     * DEPLOY_ADAPTER above has the same value as ADD_FULL_TEXT_PATTERN, 48, so a byte of 48 alone
     * does not say which one is meant; 49 is used only here.
     */
    public static final byte UNDEPLOY_ADAPTER = 49;    

    // //////////////////////////////////////////////////////////////////////////////
    // User Level
    //

    public static final byte ADD_GROUP_TO_USER = 50;
    public static final byte REMOVE_GROUP_FROM_USER = 51;
    

    // //////////////////////////////////////////////////////////////////////////////
    // Datasource Logging Level(s)
    //

    public static final byte ALTER_DATASOURCE_LOGGING = 60;
    

    // //////////////////////////////////////////////////////////////////////////////
    // Long term locks Level
    //

    public static final byte LONGTERM_LOCK = 70;
    public static final byte LONGTERM_UNLOCK = 71;
    public static final byte LONGTERM_LOCK_FOR_OWNER = 72;
    

    // //////////////////////////////////////////////////////////////////////////////
    // Backup level
    //

    public static final byte BACKUP_START = 80;
    /**
     * Only start, freeze and completion have DESCRIPTIONS entries; create, drop and alter do not.
     */
    public static final byte BACKUP_FREEZE = 81;
    public static final byte BACKUP_COMPLETION = 82;
    public static final byte BACKUP_CREATE = 83;
    public static final byte BACKUP_DROP = 84;
    public static final byte BACKUP_ALTER = 85;
    

    // //////////////////////////////////////////////////////////////////////////////
    // Permission level
    //

    public static final byte PERMISSION_GRANT = 90;
    public static final byte PERMISSION_REVOKE = 91;
    public static final byte PERMISSION_SET = 92;

    // //////////////////////////////////////////////////////////////////////////////
    // Geo-Spatial Indexing
    //
     
    public static final byte CREATE_SPATIAL_INDEX = 93;
    /**
     * Spatial (93 to 95) and index-pattern (96 to 99) operations continue directly after the
     * permission codes and have no DESCRIPTIONS entries.
     */
    public static final byte DROP_SPATIAL_INDEX = 94;
    public static final byte VACUUM_SPATIAL_INDEX = 95;
    
    
    // //////////////////////////////////////////////////////////////////////////////
    //  Index pattern
    //
    public static final byte CREATE_INDEX_PATTERN_OPERATION = 96;
    public static final byte DROP_INDEX_PATTERN_BY_ID_OPERATION = 97;
    public static final byte DROP_INDEXES_OPERATION = 98;
    public static final byte APPLY_INDEX_PATTERNS_OPERATION = 99;
    
    /**
     * 127 is Byte.MAX_VALUE, the highest positive byte code.
     */
    public static final byte NOTIFICATION = 127;

    // //////////////////////////////////////////////////////////////////////////////
    // Boolean Definition
    //

    public static final byte TRUE = 1;
    public static final byte FALSE = 0;
    
    public static final String FILE_PROTOCOL = "file:";

    /**
     * 256 * 1024 = 262144.
     */
    public static final int MAX_CHUNK_SIZE = 256 * 1024;

    public static final String ENTRY_FILE_EXT = ".prd";

    public static final String CHUNK_FILE_EXT = ".con";

    public static final String ACTIVE_REDOLOG_NAME = "tlredo.log";

    
    /**
     * LOGTO_ALL is its own bit, 4, not 1 | 2 = 3, so OR-ing the first two destinations does not
     * produce it.
     */
    public static final byte LOGTO_REDOFILE = 1;
    public static final byte LOGTO_JMSTOPIC = 2;
    public static final byte LOGTO_ALL = 4;

    // /////////////////////////////////////////////////////////////////////////////////////
    // Redo log location
    //
    public static final String REDO_DIR = ReplicationImpl.getInstance().getRedoLocation();

    /**
     * REDO_DIR above is read once from the ReplicationImpl singleton during class initialization,
     * so a later change of the redo location is not seen; an exception there fails class
     * initialization (ExceptionInInitializerError, then NoClassDefFoundError on later use).
     */
    public static final String REDO_TEMP_DIR = "temp";

    // /////////////////////////////////////////////////////////////////////////////////
    // Descriptions
    //

    public static final IntObjectMap DESCRIPTIONS = new IntObjectMap();    

    static {
        // The byte 0xFF widens to the int -1, so this key is -1, not 255.
        DESCRIPTIONS.put(NON_INITIALIZED, "not-intialize");
        DESCRIPTIONS.put(DATASOURCE_LEVEL, "datasource");
        DESCRIPTIONS.put(DATABASE_LEVEL, "database");
        DESCRIPTIONS.put(COLLECTION_LEVEL, "collection");
        DESCRIPTIONS.put(DOCUMENT_LEVEL, "document");
        DESCRIPTIONS.put(LONG_TERM_LOCK_LEVEL, "longtermlock");
        DESCRIPTIONS.put(INDEX_LEVEL, "index");
        DESCRIPTIONS.put(USER_LEVEL, "user");
        DESCRIPTIONS.put(GROUP_LEVEL, "group");
        DESCRIPTIONS.put(PATHALIAS_LEVEL, "pathalias");
        DESCRIPTIONS.put(BACKUP_LEVEL, "backup");
        DESCRIPTIONS.put(PERMISSION_LEVEL, "permission");
        // Operation entries begin here, keyed by the same widened byte values as the levels above.
        DESCRIPTIONS.put(CREATE, "create");
        DESCRIPTIONS.put(UPDATE, "update");
        DESCRIPTIONS.put(DELETE, "delete");
        DESCRIPTIONS.put(CLEAR, "clear");
        DESCRIPTIONS.put(CREATE_BY_SCHEMA, "create-by-schema");
        DESCRIPTIONS.put(CREATE_BY_DTD, "create-by-dtd");
        DESCRIPTIONS.put(CREATE_BY_SAMPLE, "create-by-sample");
        DESCRIPTIONS.put(SET_VALIDATION_BY_SCHEMA,"set-validation-by-schema");
        DESCRIPTIONS.put(SET_VALIDATION_BY_DTD, "set-validation-by-dtd");
        DESCRIPTIONS.put(ENABLE_VALIDATION, "enable-validation");
        DESCRIPTIONS.put(DISABLE_VALIDATION, "disable-validation");
        DESCRIPTIONS.put(COPY_COLLECTION, "copy-collection");
        DESCRIPTIONS.put(ALTER_NODETYPE, "alter-node-type");
        DESCRIPTIONS.put(CREATE_BY_PATH, "create-by-path");
        DESCRIPTIONS.put(CREATE_BY_NODE_NUMBER, "create-by-node-number");
        DESCRIPTIONS.put(DELETE_BY_PATH, "delete-by-path");
        DESCRIPTIONS.put(DELETE_BY_NODE_NUMBER, "delete-by-node-numnber");
        DESCRIPTIONS.put(ADD_GROUP_TO_USER, "add-group-to-user");
        DESCRIPTIONS.put(REMOVE_GROUP_FROM_USER, "remove-group-from-user");
        DESCRIPTIONS.put(ALTER_DATASOURCE_LOGGING, "alter-datasource-logging");
        DESCRIPTIONS.put(LONGTERM_LOCK, "longterm-lock");
        DESCRIPTIONS.put(LONGTERM_UNLOCK, "longterm-unlock");
        DESCRIPTIONS.put(LONGTERM_LOCK_FOR_OWNER, "longterm-lock-for-owner");
        DESCRIPTIONS.put(BACKUP_START, "backup-start");
        DESCRIPTIONS.put(BACKUP_FREEZE, "backup-freeze");
        DESCRIPTIONS.put(BACKUP_COMPLETION, "backup-completion");
        DESCRIPTIONS.put(PERMISSION_GRANT, "permission-grant");
        DESCRIPTIONS.put(PERMISSION_REVOKE, "permission-revoke");
        DESCRIPTIONS.put(PERMISSION_SET, "permission-set");
        // Codes without an entry include FULL_TEXT_INDEX_LEVEL and the levels above it,
        // COLLECTION_PREFIX, DYNAMIC_NODE_ALLOCATION, and the full-text, adapter, spatial and
        // index-pattern operations.
        DESCRIPTIONS.put(NOTIFICATION, "notification");
    }
    
    /**
     * Markers 0 to 6 form a separate short code space from the byte codes above and are not in
     * DESCRIPTIONS.
     */
    public static final short START_REPLICATION = 0;

    public static final short REDO_STARTWRITE = 1;
    public static final short REDO_ENDWRITE = 2;

    public static final short JMSBEGIN = 3;
    public static final short JMS_STARTSEND = 4;
    public static final short JMS_ENDSEND = 5;
    public static final short JMSCOMMIT = 6;

    /**
     * Each byte form is computed once at class initialization from the matching short by
     * NativeShort.shortToByte, which decides its length and byte order.
     */
    public static final byte[] START_REPLICATION_PROCESS = NativeShort.shortToByte(START_REPLICATION);

    public static final byte[] REDO_START_WRITE = NativeShort.shortToByte(REDO_STARTWRITE);
    public static final byte[] REDO_END_WRITE = NativeShort.shortToByte(REDO_ENDWRITE);

    public static final byte[] JMS_BEGIN = NativeShort.shortToByte(JMSBEGIN);
    public static final byte[] JMS_START_SEND = NativeShort.shortToByte(JMS_STARTSEND);
    public static final byte[] JMS_END_SEND = NativeShort.shortToByte(JMS_ENDSEND);
    public static final byte[] JMS_COMMIT = NativeShort.shortToByte(JMSCOMMIT);

}
