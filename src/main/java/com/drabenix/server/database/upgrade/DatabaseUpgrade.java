/*
 * Runs an upgrade to the given version and reports through the listener.
 */
package com.drabenix.server.database.upgrade;

public interface DatabaseUpgrade {
    void upgrade(String upgradeVersion, DatabaseUpgradeListener listener);
}
