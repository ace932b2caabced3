/*
 * Checks, once at construction, that the adapter, datasource and collection descriptors found by
 * FileSystemDatabaseInventory refer to one another consistently. referenceCheckup walks down from
 * each adapter to the datasources it lists and then to their collections. At each collection it
 * compares the recorded datasource id with the datasource it was reached from. Broken or
 * mismatched links are reported to FileSytemDatabaseFailSafe with error codes and logged; nothing
 * is returned or thrown.
 */
package com.drabenix.server.datasources.file.sys;

import com.drabenix.util.Strings;

import java.util.List;
import java.util.Map;

  class FileSystemDatabaseValidator
  {
    /**
     * Filled at construction and never rebuilt, so repeated referenceCheckup calls validate the
     * same snapshot of the folders.
     */
    private final FileSystemDatabaseInventory m_inventory;
    private static final String TRACE_HEADER = "[DatabaseValidator]:";



    FileSystemDatabaseValidator()
    {
      m_inventory = new FileSystemDatabaseInventory();

      referenceCheckup();
    }



    /**
     * Datasource ids from adapter files serve directly as keys into the datasource map, which is
     * keyed by file name. A link resolves only when the id equals a datasource file name, and
     * collection names are matched against collection file names the same way.
     */
    void referenceCheckup()
    {
      Map<String, List<String>> adapterInfo = m_inventory.getAdapatersInfo();
      Map<String, List<String>> datasourceInfo = m_inventory.getDataSourcesInfo();
      Map<String, String> collectionInfo = m_inventory.getCollectionsInfo();

      // ------------------------------------------------------------------
      // reference check
      // ------------------------------------------------------------------
      // adapter
      //    \_ datasoruce
      //         \_ collections
      // ------------------------------------------------------------------
      // 1. iterating the adapter level fist.
      // 2. from adapter level, we will have the datasoruce in a list form.
      // 3. adapter -> denormalize datasouce -> collections
      // 4. from datasoruce level, we will have the collections in on list.
      // 5. from collections, we will have the datasource based.
      // 6. all the same type of datasource(above/below) should be the same.
      // ------------------------------------------------------------------
      for (String adapterFileName : adapterInfo.keySet())
      {
        List<String> datasourceList = adapterInfo.get(adapterFileName);

        // Doing ref check from the adapter level:
        // (1) check if the reference datasource exists. (have the datasource info memory).
        // (2) check if the reference id matches.
        for (String datasourceId : datasourceList)
        {
          // For example, if an adapter lists "ds1" and a file named ds1 was scanned, its
          // collections are checked below; otherwise the else branch decides which missing piece
          // to report.
          if (datasourceInfo.containsKey(datasourceId))
          {
            List<String> collectionList = datasourceInfo.get(datasourceId);

            for (String collectionName : collectionList)
            {
              // get returns null for a collection with no entry, which is the case when its file
              // was absent or failed to parse in the inventory.
              String collectionDatasourceId = collectionInfo.get(collectionName);
              if (Strings.lengthOf(collectionDatasourceId) != 0)
              {
                // A collection reached through ds1 but pointing back to ds2 is reported with both
                // ids.
                if (!datasourceId.equals(collectionDatasourceId))
                {
                  FileSytemDatabaseFailSafe
                      .reportError(302, new String[]
                      { collectionName, datasourceId, collectionDatasourceId });
                  FileSytemDatabaseFailSafe.logInfo("[DatabaseValidator]:referenceCheckup(): invalid back reference datasouce id from collection."
                      + collectionName + "Expected: " + datasourceId + " , but found: " + collectionDatasourceId);
                }
              }
              else
              {
                // With no usable back reference, the result of FileSytemDatabaseFailSafe.exists
                // for this collection decides which of the two reports is made.
                if (FileSytemDatabaseFailSafe.exists(FileSytemDatabaseFailSafe.ItemType.collection, collectionName))
                {
                  FileSytemDatabaseFailSafe.reportError(204, new String[]
                  { datasourceId, collectionName });
                  FileSytemDatabaseFailSafe.logInfo("[DatabaseValidator]:referenceCheckup(): reference collection id from data source cannot be found."
                      + datasourceId);
                }
                else
                {
                  FileSytemDatabaseFailSafe.reportError(300, new String[]
                  { collectionName, "" });
                }
              }
            }
          }
          else
          {
            // The adapter names a datasource id that has no datasource file entry. Scanning the
            // datasource ids recorded by collections shows whether any collection also points at
            // it.
            boolean bFound = false;

            for (String collectionName : collectionInfo.values())
            {
              if (collectionName.equals(datasourceId))
              {
                bFound = true;
                break;
              }
            }

            // If some collection also names the id, the datasource file is reported missing.
            // Otherwise only the adapter's reference is reported as unresolved.
            if (bFound)
            {
              FileSytemDatabaseFailSafe.reportError(200, new String[]
              { datasourceId, "" });
              FileSytemDatabaseFailSafe.logInfo("[DatabaseValidator]:referenceCheckup(): Missing datasource file:" + datasourceId);
            }
            else
            {
              FileSytemDatabaseFailSafe
                  .reportError(102, new String[]
                  { adapterFileName, datasourceId });
              FileSytemDatabaseFailSafe.logInfo("[DatabaseValidator]:referenceCheckup(): reference datasource id cannot be found."
                  + adapterFileName);
            }
          }
        }
      }
    }
  }
