/*
 * Maps between the ids and names of stored server objects by reading XML descriptor files under
 * URLRouter.ALL_COLLECTIONS_PATH. Each kind of object has its own subdirectory, and a descriptor's
 * file name is its id. Id-to-name methods open that single file; name-to-id methods and the
 * collection-URI lookup scan every file NOEXT_FILTER accepts in the kind's directory, unmarshal it
 * and compare. Files are read on every call with nothing cached, and failures are logged through
 * TraceLogMessage, so a null result means either not found or unreadable.
 */
package com.drabenix.server;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.util.io.IO;
import com.drabenix.xml.parser.io.AutoDetectionReader;

import java.io.File;
import java.io.FileInputStream;

public final class NameIdResolver {
	
	/**
	 * Only the three scanned directories are built once at class load; single-file lookups build
	 * their paths per call with the same layout, also for the adapters, user, group and pathalias
	 * directories.
	 */
	private static final File COLLECTION_DIR = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "collection");
	private static final File DATABASE_DIR = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "database");
	private static final File DATASOURCE_DIR = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "datasource");
	
	/**
	 * @param aCollectionPath Absolute or collection name based collection path.
	 */
	public static String getDataSourceNameFromAssociatedCollectionURI(String aCollectionPath){
		// Each datasource descriptor is read in turn. The first whose dependent collections
		// contain an entry with a URI exactly equal to the argument gives its name, so the
		// caller's path must be in the same form as the stored URI.
		for (File file : DATASOURCE_DIR.listFiles(URLRouter.NOEXT_FILTER)) {
    		AutoDetectionReader autoReader = null;
    		try {
    			autoReader = new AutoDetectionReader(new FileInputStream(file));
    			DatasourceDescriptor theDesc = DatasourceDescriptor.unmarshalDatasourceDescriptor(autoReader);
    			CollectionDocument[] docs = theDesc.getDependentCollections().getCollection();
    			if(docs != null && docs.length > 0){
    				for (CollectionDocument collectionDocument : docs) {
    					if(collectionDocument.getUri().equals(aCollectionPath))
    						return theDesc.getName();
    				}
    				
    			}
    		} catch (Throwable t) {
    			// Caught per file, so a descriptor that fails to open or parse, or that has no
    			// dependent collections, is logged and the scan moves on to the next file.
    			TraceLogMessage.error(t);
    		} finally {
    			// Closes the reader whether the loop returned a match or failed.
    			IO.close(autoReader);
    		}
		}
		// Reached when no file matches or every file failed to read.
		return null;
	}
	
	
	
	public static String getAdapterName(String anAdapterId) {
	    // The adapter id is used directly as the file name, so an unknown id fails to open, is
	    // logged, and yields null.
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "adapters" + File.separator + anAdapterId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			AdapterDescriptor theDesc = AdapterDescriptor.unmarshalAdapterDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Single-file lookup: the collection id argument names a file in the datasource directory.
	 */
	public static String getDataSourceName(String aCollectionId) {
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "datasource" + File.separator + aCollectionId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			DatasourceDescriptor theDesc = DatasourceDescriptor.unmarshalDatasourceDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}	
	
	
	
	public static String getDataSourceId(String theDataSourceName) {
		for (File file : DATASOURCE_DIR.listFiles(URLRouter.NOEXT_FILTER)) {
    		AutoDetectionReader autoReader = null;
    		try {
    			autoReader = new AutoDetectionReader(new FileInputStream(file));
    			DatasourceDescriptor theDesc = DatasourceDescriptor.unmarshalDatasourceDescriptor(autoReader);
    			// equals is called on the argument, so a null name throws inside the try for each
    			// file; each failure is logged and the result is null.
    			if (theDataSourceName.equals(theDesc.getName())) {
    				// The file name is the id. The first match in listFiles order wins, and that
    				// order is not specified, so duplicate names may resolve to any one of the
    				// files.
    				return file.getName();
    			}
    		} catch (Throwable t) {
    			TraceLogMessage.error(t);
    		} finally {
    			IO.close(autoReader);
    		}
		}
		return null;
	}
	
	
	
	
	public static String getDatabaseId(String theDatabaseName) {
		// Same scan as getDataSourceId, over database descriptors.
		for (File file : DATABASE_DIR.listFiles(URLRouter.NOEXT_FILTER)) {
    		AutoDetectionReader autoReader = null;
    		try {
    			autoReader = new AutoDetectionReader(new FileInputStream(file));
    			DatabaseDescriptor theDesc = DatabaseDescriptor.unmarshalDatabaseDescriptor(autoReader);
    			if (theDatabaseName.equals(theDesc.getName())) {
    				return file.getName();
    			}
    		} catch (Throwable t) {
    			TraceLogMessage.error(t);
    		} finally {
    			IO.close(autoReader);
    		}
		}
		return null;
	}
	
	
	
	
	public static String getDatabaseName(String theDatabaseId) {
		File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "database" + File.separator + theDatabaseId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			DatabaseDescriptor theDesc = DatabaseDescriptor.unmarshalDatabaseDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}
	
	
	
	
	public static String getCollectionId(String theCollectionName) {
		// Same scan as getDataSourceId, over collection descriptors.
		for (File file : COLLECTION_DIR.listFiles(URLRouter.NOEXT_FILTER)) {
    		AutoDetectionReader autoReader = null;
    		try {
    			autoReader = new AutoDetectionReader(new FileInputStream(file));
    			CollectionDescriptor theDesc = CollectionDescriptor.unmarshalCollectionDescriptor(autoReader);
    			if (theCollectionName.equals(theDesc.getName())) {
    				return file.getName();
    			}
    		} catch (Throwable t) {
    			TraceLogMessage.error(t);
    		} finally {
    			IO.close(autoReader);
    		}
		}
		return null;
	}
	
	
	
	
	public static String getCollectionName(String theCollectionId) {
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "collection" + File.separator + theCollectionId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			CollectionDescriptor theDesc = CollectionDescriptor.unmarshalCollectionDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}
	
	
	
	
	public static String getCollectionPath(String theCollectionPath) {
	    // theCollectionPath is used as the collection's file name, that is, as its id.
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "collection" + File.separator + theCollectionPath);
            AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			CollectionDescriptor theDesc = CollectionDescriptor.unmarshalCollectionDescriptor(autoReader);
			// Built as the parent database's associated name, a slash, then the collection name; a
			// database named sales and a collection named orders give sales/orders. A descriptor
			// without a parent database throws, is logged, and yields null.
			return theDesc.getParentDatabase().getAssociatedName().toString() + "/" + theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}
	
	
	
	
	public static String getUserName(String theUserId) {
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "user" + File.separator + theUserId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			UserDescriptor theDesc = UserDescriptor.unmarshalUserDescriptor(autoReader);
			// For users the login is returned, not a separate name field.
			return theDesc.getLogin();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}	
	
	
	
	
	public static String getGroupName(String theGroupId) {
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "group" + File.separator + theGroupId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			GroupDescriptor theDesc = GroupDescriptor.unmarshalGroupDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}
	
	
	
	
	public static String getPathaliasName(String thePathaliasId) {
	    // Same single-file pattern as the other id-to-name lookups, reading the pathalias
	    // directory.
	    File file = new File(URLRouter.ALL_COLLECTIONS_PATH + File.separator + "pathalias" + File.separator + thePathaliasId);
		AutoDetectionReader autoReader = null;
		try {
			autoReader = new AutoDetectionReader(new FileInputStream(file));
			PathaliasDescriptor theDesc = PathaliasDescriptor.unmarshalPathaliasDescriptor(autoReader);
			return theDesc.getName();
		} catch (Throwable t) {
			TraceLogMessage.error(t);
		} finally {
			IO.close(autoReader);
		}
		return null;
	}	
}
