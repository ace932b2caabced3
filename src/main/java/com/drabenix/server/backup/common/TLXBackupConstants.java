package com.drabenix.server.backup.common;

/**
 * Description: A set of constants that will be applied in backup processing
 */
public class TLXBackupConstants
{
    /** NOW when the repetition type defines when will be repeated*/
    public static final String NOW = "runNow";
    
    /** When the repetition type defines that it has weekly repetition, here is the values that define the day in week when will be executed*/
    public static final String SUN = "sunday";
    public static final String MON = "monday";
    public static final String TUE = "tuesday";
    public static final String WED = "wednesday";
    public static final String THU = "thursday";
    public static final String FRI = "friday";
    public static final String SAT = "saturday";

    /** This is the DM_DATABASE that will be used in the settings */
    public static final String DM_DATABASE = "dm";
    
    /** XDS Property - backup collection */
    public static final String BACKUP_COLLECTION = "backup";
    
    /** XDS Property - tasks collection*/
    public static final String TASKS_COLLECTION = "tasks";
    
    /** XDS Property - backup container*/
    public static final String BACKUP_CONTAINER_TYPE = "backup";
    
    /** XDS Property - devices container*/
    public static final String DEVICES_CONTAINER_TYPE = "devices";
    
    /** XDS Property - tasks container*/
    public static final String TASKS_CONTAINER_TYPE = "tasks";

    /** XDS Property - tlx backup device postfix */
    public static final String TLX_BACKUP_DEVICE_POSTFIX = "_device";

    /** XDS Property - tlx restore postfix */
    public static final String TLX_RESTORE_POSTFIX = "_restore";

    /** XDS Property - backup device id */
    public static final String TLX_BACKUP_DEVICE_ID = "backup_device";
    
    /**
     * Backup type codes. INCREMENTAL_BACKUP and INACTIVE are both "I", so only context tells them
     * apart.
     */
    public static final String FULL_BACKUP = "F";

    public static final String INCREMENTAL_BACKUP = "I";

    public static final String BACKUP_EXTENSION = ".TLT";

    public static final String DECOR_FULL_BACKUP = "_F001";

    public static final String DECOR_INCR_BACKUP = "_I001001";

    /**
     * Must equal DECOR_FULL_BACKUP + BACKUP_EXTENSION: "_F001" + ".TLT" = "_F001.TLT". Change them
     * together.
     */
    public static final String DECOR_FULL_BACKUP_EXTENSION = "_F001.TLT";

    /**
     * Must equal DECOR_INCR_BACKUP + BACKUP_EXTENSION: "_I001001" + ".TLT" = "_I001001.TLT".
     */
    public static final String DECOR_INCR_BACKUP_EXTENSION = "_I001001.TLT";

    /** Active status for a task*/
    public static final String ACTIVE = "A";
    
    /** Inactive status for a task*/
    public static final String INACTIVE = "I";
	
    /**
     * Date pattern with the month first and a 24-hour clock.
     */
    public static final String BACKUP_STATUS_DATE_TIME_FORMAT = "MM-dd-yyyy HH:mm:ss";
    
    /**
     * Three characters long, so split on the whole string, not on a single '%'.
     */
    public static final String BACKUP_METADATA_TAPE_LABEL_INFO_DELIM = "%%%";

    public final static String TAPE_LABEL_VERSION = "_V01_";

    /**
     * Zero means success; every failure code is negative.
     */
    public static final int GERR_SUCCESS = 0;
    public static final int GERR_CANCELLED = -380;
    public static final int GERR_NOT_CANCELLABLE = -381;
    public static final int GERR_NOT_RESUMABLE   = -382;
    public static final int GERR_INVALID_TAPE_OBJECT = -9999; 
}
