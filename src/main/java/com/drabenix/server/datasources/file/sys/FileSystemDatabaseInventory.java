/*
 * Scans three subfolders of URLRouter.ALL_COLLECTIONS_PATH once, at construction, and records how
 * adapter, datasource and collection descriptor files refer to one another. Each gather method
 * lists its folder through URLRouter.NOEXT_FILTER, unmarshals each listed file from an
 * AutoDetectionReader and fills one map keyed by file name. Problems are passed to
 * FileSytemDatabaseFailSafe with an error code and logged, and the scan moves on to the next file
 * instead of stopping. FileSystemDatabaseValidator then reads the three maps through the
 * package-private getters.
 */
package com.drabenix.server.datasources.file.sys;

import com.drabenix.server.URLRouter;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.util.Strings;
import com.drabenix.util.io.IO;
import com.drabenix.xml.parser.io.AutoDetectionReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

  class FileSystemDatabaseInventory
  {
    /**
     * Holds each adapter file's non-empty datasource ids. A listed adapter file gets an entry even
     * when it fails to parse, and then its list is empty or partial.
     */
    private final Map<String, List<String>> m_adapters; // Map[adapter_input_file,list[datasource_id]]
    /**
     * Holds each datasource file's collection names, each taken as the last '/' segment of a
     * collection URI. As with m_adapters, a file that fails to parse still gets an entry.
     */
    private final Map<String, List<String>> m_dataSources; // Map[datasource_input_file,list[collection_id]]
    /**
     * Holds the datasource id each collection file points back to. Unlike the other two maps, a
     * file gets an entry only when it parsed fully and its id is non-empty.
     */
    private final Map<String, String> m_collections; // Map[collection_input_file,datasource_id]
    private static final String TRACE_HEADER = "[DatabaseInventory]:";



    /**
     * Runs the whole scan eagerly, so a new instance already holds the final maps and the folders
     * are read again each time one is built.
     */
    FileSystemDatabaseInventory()
    {
      m_adapters = new HashMap<String, List<String>>();
      m_dataSources = new HashMap<String, List<String>>();
      m_collections = new HashMap<String, String>();
      doInventory();
    }



    /**
     * Returns the live map and not a copy, so callers see and can change the inventory's own
     * state; the other two getters behave the same way.
     */
    Map<String, List<String>> getAdapatersInfo()
    {
      return m_adapters;
    }



    Map<String, List<String>> getDataSourcesInfo()
    {
      return m_dataSources;
    }



    Map<String, String> getCollectionsInfo()
    {
      return m_collections;
    }



    /**
     * The three passes read separate folders and each writes only its own map, so their order
     * affects only the order in which errors are reported.
     */
    private void doInventory()
    {
      gatherAdapterInfo();
      gatherDataSourceInfo();
      gatherCollectionInfo();
    }



    private void gatherAdapterInfo()
    {
      File adapterFolder = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "adapters");
      // listFiles returns null when the folder is missing, is not a directory or cannot be read,
      // so that case leaves m_adapters empty.
      File[] adapterFiles = adapterFolder.listFiles(URLRouter.NOEXT_FILTER);
      if (adapterFiles == null)
        return;

      for (File adapterFile : adapterFiles)
      {
        AutoDetectionReader reader = null;
        FileInputStream in = null;
        // Declared outside the try so the catch can put the name in its report when parsing got
        // that far; it stays empty if the failure came earlier.
        String adapterName = "";

        try
        {
          List<String> dataSourceList = new ArrayList<String>();
          // Registered before the file is opened, so the validator still sees this adapter file if
          // opening or unmarshalling throws below.
          m_adapters.put(adapterFile.getName(), dataSourceList);
          in = new FileInputStream(adapterFile);
          reader = new AutoDetectionReader(in);
          AdapterDescriptor adapterDescriptor = AdapterDescriptor.unmarshalAdapterDescriptor(reader);
          adapterName = adapterDescriptor.getName();
          DataSourceDocument[] dataSources = adapterDescriptor.getDataSources().getDescriptor();

          if ((dataSources != null) && (dataSources.length > 0))
          {
            for (DataSourceDocument dataSource : dataSources)
            {
              // If getName() returns null, toString throws, and the whole file is then reported
              // through the catch instead of the per-entry error below.
              String datasourceId = dataSource.getName().toString();
              // An empty id is reported for that entry alone, and the loop goes on with the
              // remaining datasources.
              if (Strings.lengthOf(datasourceId) != 0)
                dataSourceList.add(datasourceId);
              else
              {
                FileSytemDatabaseFailSafe
                    .reportError(101,
                        new String[]
                        { adapterFile.getName(), adapterName });
                FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherAdapterInfo(): datasource id cannot be null or empty.");
              }
            }
          }
        }
        catch (Throwable t)
        {
          // Catching Throwable keeps one bad file from aborting the scan. The report carries the
          // file name and whatever adapter name was read before the failure.
          FileSytemDatabaseFailSafe.reportError(100, new String[]
          { adapterFile.getName(), adapterName });
          FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherAdapterInfo()", t);
        }
        finally
        {
          // Either value may still be null here if opening the stream or building the reader
          // failed before it was assigned.
          IO.close(reader);
          IO.close(in);
        }
      }
    }



    private void gatherDataSourceInfo()
    {
      // Follows the same pattern as gatherAdapterInfo, applied to the datasource folder and
      // m_dataSources.
      File datasourceFolder = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "datasource");
      File[] datasourceFiles = datasourceFolder.listFiles(URLRouter.NOEXT_FILTER);
      if (datasourceFiles == null)
        return;

      for (File datasourceFile : datasourceFiles)
      {
        AutoDetectionReader reader = null;
        FileInputStream in = null;
        String datasourceName = "";

        try
        {
          List<String> collectionList = new ArrayList<String>();
          m_dataSources.put(datasourceFile.getName(), collectionList);
          in = new FileInputStream(datasourceFile);
          reader = new AutoDetectionReader(in);
          DatasourceDescriptor datasourceDescriptor = DatasourceDescriptor.unmarshalDatasourceDescriptor(reader);
          datasourceName = datasourceDescriptor.getName();
          CollectionDocument[] collectionDocuments = datasourceDescriptor.getDependentCollections().getCollection();

          if ((collectionDocuments != null) && (collectionDocuments.length > 0))
          {
            for (CollectionDocument collectionDoc : collectionDocuments)
            {
              String collectionDocUri = collectionDoc.getUri();

              if (Strings.lengthOf(collectionDocUri) != 0)
              {
                // Only the text after the last '/' is kept, so "db/collection/orders" gives
                // "orders", the form the validator matches against collection file names.
                int nIndex = collectionDocUri.lastIndexOf('/');
                // A URI with no '/' is reported and skipped, not stored whole.
                if (nIndex != -1)
                  collectionList.add(collectionDocUri.substring(nIndex + 1));
                else
                {
                  FileSytemDatabaseFailSafe.reportError(201, new String[]
                  { datasourceFile.getName(), datasourceName, collectionDocUri });
                  FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherDataSourceInfo(): Invalid collection docunent uri:"
                      + collectionDocUri);
                }
              }
              else
              {
                FileSytemDatabaseFailSafe.reportError(202, new String[]
                { datasourceFile.getName(), datasourceName });
                FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherDataSourceInfo(): collection document cannot be null or empty.");
              }
            }
          }
        }
        catch (Throwable t)
        {
          FileSytemDatabaseFailSafe.reportError(200, new String[]
          { datasourceFile.getName(), datasourceName });
          FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherDataSourceInfo()", t);
        }
        finally
        {
          IO.close(reader);
          IO.close(in);
        }
      }
    }



    private void gatherCollectionInfo()
    {
      File collectionFolder = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "collection");
      // Follows the same listing pattern; a null listing leaves m_collections empty.
      File[] collectionFiles = collectionFolder.listFiles(URLRouter.NOEXT_FILTER);
      if (collectionFiles == null)
        return;

      for (File collectionFile : collectionFiles)
      {
        AutoDetectionReader reader = null;
        FileInputStream in = null;
        // Like databaseName below, filled only to enrich the catch's error report, so both stay
        // empty when the failure comes before they are read.
        String collectionName = "";
        String databaseName = "";

        try
        {
          in = new FileInputStream(collectionFile);
          reader = new AutoDetectionReader(in);
          CollectionDescriptor collectionDescriptor = CollectionDescriptor.unmarshalCollectionDescriptor(reader);
          collectionName = collectionDescriptor.getName();
          databaseName = collectionDescriptor.getParentDatabase().toString();
          String datasoucreid = collectionDescriptor.getDatasource().getName().toString();
          if (Strings.lengthOf(datasoucreid) != 0)
            m_collections.put(collectionFile.getName(), datasoucreid);
          else
          {
            FileSytemDatabaseFailSafe.reportError(301, new String[]
            { collectionFile.getName(), databaseName, collectionName });
            FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherCollectionInfo(): datasource id cannot be null or empty.");
          }
        }
        catch (Throwable t)
        {
          FileSytemDatabaseFailSafe.reportError(300, new String[]
          { collectionFile.getName(), databaseName, collectionName });
          FileSytemDatabaseFailSafe.logInfo("[DatabaseInventory]:gatherCollectionInfo()", t);
        }
        finally
        {
          IO.close(reader);
          IO.close(in);
        }
      }
    }
  }
