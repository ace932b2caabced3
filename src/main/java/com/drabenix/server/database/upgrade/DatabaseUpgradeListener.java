/*
 * Receives the upgrade's start, running progress as a count against a total, and final success
 * flag.
 */
package com.drabenix.server.database.upgrade;

public interface DatabaseUpgradeListener {
    void begin(String upgradeVersion);

    void end(boolean upgradeSuccess);

    void onProgressUpdate(int current, int total);

    boolean areGraphicalInteractionsPermitted();

    String getUpgradeVersion();

    boolean areInteractionsPermitted();
}
