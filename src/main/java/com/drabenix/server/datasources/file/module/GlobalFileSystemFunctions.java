/*
 * Static functions exposed to queries as a built-in module under the filesystem namespace, with
 * their declarations read from an XML resource beside the class. Most take XSString names, resolve
 * them through the database, collection and data source name factories, and answer empty input or
 * a failed lookup with XSBoolean.FALSE instead of an error. The rest count files through
 * JniFileSystemUtility, prune a collection's directory down to its newest files, switch file
 * system tracing, and unpack zip archives.
 */
package com.drabenix.server.datasources.file.module;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.file.io.FileSystemTracing;
import com.drabenix.server.datasources.file.io.ZipExtractor;
import com.drabenix.server.datasources.file.jni.JniFileSystemUtility;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionName;
import com.drabenix.server.names.CollectionNameInstanceFactory;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseName;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInt;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.module.BuiltInModule;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Built-in module implementing the file system extension functions.
 */

public class GlobalFileSystemFunctions extends BuiltInModule {

	public static final String GLOBAL_FILESYSTEM_TARGET_NAMESPACE = "xdms:modules:filesystem";
	public static final String GLOBAL_FILESYSTEM_FUNCTION_FILE = "global-filesystem-functions.xml";
	
	/**
	 * Shared instance built when the class loads, which also reads the function declaration
	 * resource.
	 */
	private static GlobalFileSystemFunctions INSTANCE = new GlobalFileSystemFunctions();
	// limit the number of file to keep in the file system
	private static int MAX_DOCUMENTS_TO_KEEP = 50;
	
	public static GlobalFileSystemFunctions getInstance() {
		return INSTANCE;
	}	
	
	public GlobalFileSystemFunctions() {
		super(GLOBAL_FILESYSTEM_TARGET_NAMESPACE, GlobalFileSystemFunctions.class.getResourceAsStream(GLOBAL_FILESYSTEM_FUNCTION_FILE));
	}	
	
    /**
     * Hands the query runtime back unchanged as an Object; documentExists casts its Object
     * argument back to QueryRuntime.
     */
    public Object begin(final QueryRuntime runtime, final String prefix, final QName name) throws TLException {
    	return runtime;
    }
    
    /**
     * A data source exists when its name resolves to an id; getAssociatedId throws
     * IdLookupException otherwise, which maps to FALSE.
     */
    public static XSBoolean dataSourceExists(final XSString source) {
    	XSBoolean isTrue;
    	if(!source.isEmpty()) {    		
    		final DataSourceName name = DataSourceNameInstanceFactory.getInstance().getName(source.toString());
    		try {    			
    			name.getAssociatedId();
    			isTrue = XSBoolean.TRUE;
    		} catch(IdLookupException ile) {
    			isTrue = XSBoolean.FALSE;
    		}    		
    	} else {
    		isTrue = XSBoolean.FALSE;
    	}
    	return isTrue;
    }
    
    public static XSBoolean databaseExists(final XSString database) {
    	XSBoolean isTrue;
    	if(!database.isEmpty()) {    		
    		final DatabaseName name = DatabaseNameInstanceFactory.getInstance().getName(database.toString());
    		try {    			
    			name.getAssociatedId();
    			isTrue = XSBoolean.TRUE;
    		} catch(IdLookupException ile) {
    			isTrue = XSBoolean.FALSE;
    		}    		
    	} else {
    		isTrue = XSBoolean.FALSE;
    	}
    	return isTrue;
    }
    
    /**
     * Unlike the data source and database checks, any TLException from building the collection
     * name or resolving its id counts as absent.
     */
    public static XSBoolean collectionExists(final XSString database, final XSString collection) {
    	XSBoolean isTrue;
    	if(!database.isEmpty() && !collection.isEmpty()) {    		
    		final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(database.toString());
    		try {
    			CollectionNameInstanceFactory.getName(dbName, collection.toString()).getAssociatedId();
    			isTrue = XSBoolean.TRUE;
    		} catch(TLException tle) {
    			isTrue = XSBoolean.FALSE;
    		}    		
    	} else {
    		isTrue = XSBoolean.FALSE;
    	}
    	return isTrue;
    }
    
    /**
     * Attaches the collection's id to the XSString passed in and returns that same object; with an
     * empty database or collection, or when the lookup fails, the argument comes back unchanged.
     */
    public static XSString directory(final XSString directory, final XSString database, final XSString collection) {
    	XSString dir = directory;
    	if(!database.isEmpty() && !collection.isEmpty()) {    		
    		final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(database.toString());
    		try {
    			dir.attach(CollectionNameInstanceFactory.getName(dbName, collection.toString()).getAssociatedId().getId());
    		} catch(TLException tle) {}    		
    	}
    	return dir;
    }
    
    public static XSBoolean documentExists(final Object runtime, final XSString database, final XSString collection, final XSString document) {
    	XSBoolean isTrue;
    	if(!database.isEmpty() && !collection.isEmpty() && !document.isEmpty()) {    		
    		final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(database.toString());
    		try {
    			// The collection id is resolved once for the collection lookup and again for the
    			// DocumentId, which pairs it with the document name.
    			final CollectionName colName = CollectionNameInstanceFactory.getName(dbName, collection.toString());
    			if(CollectionInstanceFactory.getCollection(colName.getAssociatedId())
    											.documentExists((QueryRuntime)runtime, new DocumentId(colName.getAssociatedId(), document.toString()))) {
    				isTrue = XSBoolean.TRUE;
    			} else {
    				isTrue = XSBoolean.FALSE;
    			}
    		} catch(TLException tle) {
    			isTrue = XSBoolean.FALSE;
    		}    		
    	} else {
    		isTrue = XSBoolean.FALSE;
    	}
    	return isTrue;
    }
    
    public static XSBoolean deleteOldDocuments(final XSString database, final XSString collection, final XSInt keep) {
    	XSBoolean isTrue;
    	if(!database.isEmpty() && !collection.isEmpty()) {
    		// The keep count is capped at the class limit of 50, and a negative count means the
    		// limit itself: keep -1 gives 50, keep 100 gives 50, keep 10 gives 10, and keep 0
    		// leaves no files.
    		final int maxDocsKeep = keep.getIntegerValue();
    		final int maxDocumentsToKeep;
    		if(maxDocsKeep < 0) {
    			maxDocumentsToKeep = MAX_DOCUMENTS_TO_KEEP;
    		} else {
    			maxDocumentsToKeep = Math.min(MAX_DOCUMENTS_TO_KEEP, maxDocsKeep);
    		}
    		try {
    			final DatabaseName dbName = DatabaseNameInstanceFactory.getInstance().getName(database.toString());
    			final CollectionName colName = CollectionNameInstanceFactory.getName(dbName, collection.toString());
    			// The collection's directory is found by routing its internal entry id URL and
    			// taking the path part; listFiles yields null when that path is not a directory or
    			// cannot be listed, which counts as zero files.
    			final URL url = URLRouter.translate(new InternalEntryId(colName.getAssociatedId()).toUrl());
    			final File dir = new File(url.getPath());
    			final File[] files = dir.listFiles();
    			final int size = files == null ? 0 : files.length;
    			// With keep 10 and 30 files, the files are sorted newest first and indexes 10 to
    			// 29 are deleted, returning TRUE; when there are no more files than the limit
    			// nothing is touched and FALSE comes back.
    			if(size > maxDocumentsToKeep) { 
    				Arrays.sort(files, new LastModifiedFileComparator());
    				for(int i = maxDocumentsToKeep; i < size; i++) {
    					files[i].delete();
    				}
    				isTrue = XSBoolean.TRUE;
    			} else {
    				isTrue = XSBoolean.FALSE;
    			}
    		} catch(TLException tle) {
    			isTrue = XSBoolean.FALSE;
    		}    		
    	} else {
    		isTrue = XSBoolean.FALSE;
    	}
    	return isTrue;
    }
    
    public static XSInt countFiles(final XSInt count, final XSString directory, final XSBoolean recursive) {
    	// The result is the XSInt passed in, emptied and then given the count from
    	// JniFileSystemUtility: 0 for a missing path, 1 for a plain file, -1 on error.
    	XSInt countFiles = count;
    	countFiles.makeEmpty();
    	if(directory.isEmpty()) {
    		countFiles.attach(0);
    	}
    	countFiles.attach(JniFileSystemUtility.countFiles(new File(directory.toString()), recursive.getBooleanValue()));
    	return countFiles;
    }
    
    public static XSBoolean enableFileSystemTracing() {
    	return FileSystemTracing.getInstance().enableTracing() ? XSBoolean.TRUE : XSBoolean.FALSE;
    }
    
    /**
     * Tracing is switched off by deleting through FileSystemTracing; both tracing functions return
     * that call's boolean as an XSBoolean.
     */
    public static XSBoolean disableFileSystemTracing() {
    	return FileSystemTracing.getInstance().delete() ? XSBoolean.TRUE : XSBoolean.FALSE;
    }
    
    public static XSBoolean extractZip(final XSString zip, final XSString directory) throws TLException {
    	// An empty zip path or target directory yields XSBoolean.EMPTY rather than FALSE.
    	if(zip.isEmpty() || directory.isEmpty()) {
    		return XSBoolean.EMPTY;
    	}
    	try {
    		ZipExtractor.doExtract(zip.toString(), directory.toString(), false);
    	} catch(IOException ioe) {
    		// An IOException during extraction becomes a file-create failure naming the zip path.
    		throw QueryIOException.fileCreateFailure(zip.toString());
    	}
    	return XSBoolean.TRUE;
    }
    
    /**
     * Orders files by descending modification time, so after sorting the lowest indexes hold the
     * newest files; equal times compare as equal.
     */
    static class LastModifiedFileComparator implements Comparator<File> {

		@Override
		public int compare(final File file1, final File file2) {
			// newest first, so the oldest files come last and get deleted
			return (Long.valueOf(file2.lastModified())).compareTo(Long.valueOf(file1.lastModified()));
		}
    }
    
}
