/*
 * Walks every collection of every database listed under the database collection and runs
 * JFile.upgrade on each one, reporting to the listener. It first totals the collection counts to
 * use as the progress denominator, then, per collection, opens a new account and file, upgrades,
 * and releases both in a finally block. Failures are logged and counted instead of thrown, so one
 * bad database or collection does not stop the others, and end reports success only when no error
 * was counted.
 */
package com.drabenix.server.database.upgrade;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.IErrorCode;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

public class DocumentIDUpgrade implements DatabaseUpgrade, IErrorCode {

    public void upgrade(String upgradeVersion, DatabaseUpgradeListener listener) {
        // Starts empty so that if fetching the databases throws, the main loop below runs zero
        // times.
        Id[] databases = new Id[0];
        // One entry id is reused for all databases; only its database id is reset for each.
        InternalEntryId importInternalEntryId = new InternalEntryId();
        String strDatabaseId = null;
        TLXAccount account = null;
        JFile jFile = null;
        String collectionName = null;
        int collectionCounter = 0;
        int errorCounter = 0;
        int temorayCounter = 0;

        listener.begin(upgradeVersion);

        try {
            databases = CollectionInstanceFactory.getCollection(CollectionId.DATABASE_COLLECTION).getChildren();

            for (int i = 0; i < databases.length; i++) {
                // If counting throws partway, the total stays lower than the number of collections
                // later processed.
                collectionCounter += DatabaseInstanceFactory.getDatabase(new DatabaseId(databases[i].getId()))
                        .getCollectionCount(ServerRuntime.getInstance());
            }
        } catch (TLException e) {
            TraceLogMessage.error(
                    "Upgrade procedure while counting collections encountered error: " + e.getMessage(),
                    e);
            errorCounter++;
        }

        for (int i = 0; i < databases.length; i++) {
            try {
                List collectionIds = DatabaseInstanceFactory.getDatabase(new DatabaseId(databases[i].getId()))
                        .retrieveChildrenCollectionId(ServerRuntime.getInstance());
                int numberOfColl = collectionIds.size();
                importInternalEntryId.setDatabaseId(new DatabaseId(databases[i].getId()));
                strDatabaseId = importInternalEntryId.getDatabaseId().getId();
                for (int j = 0; j < numberOfColl; j++) {
                    try {
                        collectionName = ((CollectionId) collectionIds.get(j)).getId();
                        account = TLXResourceManager.getInstance().acquireTLXAccount(importInternalEntryId);
                        if (account != null) {
                            // Skipped collections still advance the counter but send no update;
                            // with three collections where the first is a dm system one, the
                            // listener sees (2,3) and (3,3).
                            if (isUpgradableFile(strDatabaseId, collectionName)) {
                                jFile = new JFile(account, ((CollectionId) collectionIds.get(j)).getId());
                                if (jFile != null) {
                                    jFile.upgrade();
                                    // A nonzero error code counts as an error, yet the collection
                                    // still counts toward progress.
                                    if (jFile.getErrorCode() != 0) {
                                        errorCounter++;
                                    }

                                    temorayCounter++;
                                    listener.onProgressUpdate(temorayCounter, collectionCounter);
                                } else {
                                    errorCounter++;
                                }
                            } else {
                                temorayCounter++;
                            }
                        }
                    } catch (TLException e) {
                        TraceLogMessage.error("Upgrade procedure while processing collection encountered error, database: " + strDatabaseId + " collection: " + collectionName + " error: " + e.getMessage(), e);
                        errorCounter++;
                    } finally {

                        // Resetting to null keeps a later iteration's finally from releasing the
                        // same object twice when acquiring the next account throws.
                        if (jFile != null) {
                            jFile.release();
                            jFile = null;
                        }

                        if (account != null) {
                            account.release();
                            account = null;
                        }
                    }
                }
            } catch (TLException e) {
                TraceLogMessage.error("Upgrade procedure while processing database encountered error, database index: " + i + " error: " + e.getMessage(), e);
                errorCounter++;
            }
        }

        // Passes true only when no error of any kind was counted.
        listener.end(errorCounter == 0);
    }

    /**
     * This method determines if there is a need to upgrade a certain file or not.
     * System collections of the "dm" database are skipped.
     * 
     * @param databaseId
     * @param collectionName
     * @return true if the file should be upgraded
     */
    private static boolean isUpgradableFile(String databaseId, String collectionName) {
        boolean isUpgradableFile = true;

        // For example "system,users" in database "dm" is skipped, while "system" without the
        // comma, or the same name in another database, is upgraded.
        if (databaseId.equals("dm") && collectionName.startsWith("system,")) {
            isUpgradableFile = false; 
        }
        
        return isUpgradableFile;
    }
}
