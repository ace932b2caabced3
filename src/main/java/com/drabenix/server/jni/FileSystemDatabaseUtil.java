/*
 * FileSystemDatabaseUtil offers a process-wide singleton that answers string lookups from a
 * Properties table. The table is filled once, when the singleton is built, with directory paths
 * derived from a single system property. Lookups join a section and a name with a slash to form
 * the key. Nothing in the shown code changes the table after construction.
 */
package com.drabenix.server.jni;

import java.util.Properties;

public class FileSystemDatabaseUtil
{
    /**
     * Created eagerly during class initialization, so the private constructor, and initRegistry
     * with it, runs exactly once.
     */
    private static final FileSystemDatabaseUtil INSTANCE = new FileSystemDatabaseUtil();

    private final Properties m_props = new Properties();

    // Name and path defintions.
    private static final String FSI_REGISTRY_SKEY_VAR = "Variables";
    /**
     * Every key sits in the "Variables" section, so lookups pass "Variables" as key and the suffix
     * after the slash as name.
     */
    private static final String FSI_REGISTRY_SKEY_XDMS_DIR = FSI_REGISTRY_SKEY_VAR + "/XDMS_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_DB = FSI_REGISTRY_SKEY_VAR + "/XDMS_DATABASE_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_LOG = FSI_REGISTRY_SKEY_VAR + "/XDMS_LOGS_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_BU = FSI_REGISTRY_SKEY_VAR + "/XDMS_BACKUPS_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_CONFIG = FSI_REGISTRY_SKEY_VAR + "/XDMS_CONFIG_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_PROG = FSI_REGISTRY_SKEY_VAR + "/XDMS_PROGRAMS_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_LIB = FSI_REGISTRY_SKEY_VAR + "/XDMS_LIB_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_JRE_LIB = FSI_REGISTRY_SKEY_VAR + "/JRE_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_LIB3 = FSI_REGISTRY_SKEY_VAR + "/LIB_3RDPARTY_DIR";
    private static final String FSI_REGISTRY_SKEY_XDMS_PATH = FSI_REGISTRY_SKEY_VAR + "/PATH";

    public static FileSystemDatabaseUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Get the value of a Registry entry
     *
     * @param key
     *         - registry section/sub-key where the key is located
     * @param name
     *         - registry sub-key name (key is case-sensitive)
     *
     * @return - value of the key.
     */
    public String getTLXProperty(String key, String name)
    {
        // For example, key "Variables" and name "XDMS_DIR" form "Variables/XDMS_DIR". An unknown
        // key returns null.
        return m_props.getProperty(key + '/' + name);
    }

    /**
     * Fill the registry entries with paths below the tigerlogic.home directory
     */
    private void initRegistry()
    {
        // If the property is unset, instdir is null; Properties rejects null values, so the first
        // put throws NullPointerException and class initialization fails.
        String instdir = System.getProperty("tigerlogic.home");

        m_props.put(FSI_REGISTRY_SKEY_XDMS_DIR, instdir);
        m_props.put(FSI_REGISTRY_SKEY_XDMS_DB, instdir + "/database");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_LOG, instdir + "/logs");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_BU, instdir + "/backups");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_CONFIG, instdir + "/config");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_LIB, instdir + "/libs/server");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_PROG, instdir + "/programs");
        // Resolved relative to the install directory by climbing two levels up; the path is not
        // normalized here.
        m_props.put(FSI_REGISTRY_SKEY_XDMS_JRE_LIB, instdir + "/../../commons/jre");
        m_props.put(FSI_REGISTRY_SKEY_XDMS_LIB3, instdir + "/libs/server/3rdparty");
        // Joins two directories with a semicolon into a single value.
        m_props.put(FSI_REGISTRY_SKEY_XDMS_PATH, instdir + "/programs;" + instdir + "/../../commons/jre/bin/server");
    }


    /**
     * Private, so getInstance is the only way to reach the table.
     */
    private FileSystemDatabaseUtil()
    {
        initRegistry();
    }
}
